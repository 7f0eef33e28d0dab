/*
 * Writes installer results into Bundles and Intent extras under fixed keys: result code, soft
 * error category and message, a thrown exception, and a list of running apps. Each Intent variant
 * builds a fresh Bundle with the Bundle variant and merges it into the intent's extras. An
 * exception is stored twice, once serialized inside a nested Bundle and once as a truncated stack
 * trace string, so a reader still has the text when the object could not be stored.
 */
package com.facebook.oxygen.installer.contract;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.facebook.oxygen.installer.config.BuildInfo;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Defines result representation for Oxygen AppManager. */
public class InstallerResults {

  private static String logTag = InstallerResults.class.getSimpleName();

  /**
   * Chosen once at class load from BuildInfo.isDebug; ApiAuthorities builds all its authorities
   * from this value.
   */
  public static final String systemPackageName =
      BuildInfo.isDebug() ? "com.facebook.system.dev" : "com.facebook.system";

  public static void putInstallerException(Intent intent, Throwable error) {
    Bundle b = new Bundle();
    putException(b, error);
    intent.putExtras(b);
  }

  public static void putResultCode(Bundle bundle, int resultCode) {
    Preconditions.checkNotNull(bundle);
    bundle.putInt("installer_result_code", resultCode);
  }

  public static void putSoftErrorCategory(Intent intent, String softErrorCategory) {
    Bundle b = new Bundle();
    putSoftErrorCategory(b, softErrorCategory);
    intent.putExtras(b);
  }

  public static void putSoftErrorCategory(Bundle bundle, String softErrorCategory) {
    bundle.putString("soft_error_category", softErrorCategory);
  }

  public static void putSoftErrorMessage(Bundle bundle, String softErrorMessage) {
    bundle.putString("soft_error_message", softErrorMessage);
  }

  public static void putSoftErrorMessage(Intent intent, String softErrorMessage) {
    Bundle b = new Bundle();
    putSoftErrorMessage(b, softErrorMessage);
    intent.putExtras(b);
  }

  public static void putException(Bundle bundle, Throwable error) {
    Preconditions.checkNotNull(bundle);
    // A null error writes nothing and leaves the bundle unchanged.
    if (error != null) {
      {
        final Parcel parcel = Parcel.obtain();
        try {
          Bundle exBundle = new Bundle();
          exBundle.putSerializable("installer_exception", error);
          // Writing into a throwaway Parcel makes a Throwable that cannot be serialized fail here,
          // before the nested Bundle is put into the result.
          exBundle.writeToParcel(parcel, 0);
          bundle.putParcelable("installer_exception", exBundle);
        } catch (Throwable e) {
          Log.e(logTag, "Failed to serialize exception: " + error.getClass(), e);
          // Removes the key so the bundle carries no exception object after a failure; the string
          // form below is still written.
          bundle.remove("installer_exception");
        }
        parcel.recycle();
      }
      try {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(baos);
        error.printStackTrace(ps);
        ps.close();
        final String stackTraceStr = new String(baos.toByteArray());
        // Keeps at most the first 2048 characters: a 5000-character trace is cut to 2048, while a
        // 300-character one is kept whole.
        final String firstPart =
            stackTraceStr.substring(0, Math.min(stackTraceStr.length(), 2 * 1024));
        bundle.putString("installer_exception_string", firstPart);
      } catch (Throwable e) {
        Log.e(logTag, "Failed to stringify exception: " + error.getClass(), e);
        // Falls back to toString when the stack trace cannot be printed.
        bundle.putString("installer_exception_string", error.toString());
      }
    }
  }

  public static void putRunningApps(Bundle bundle, List names) {
    if (names != null) {
      // An ArrayList is stored as given, and any other List is first copied into a new ArrayList;
      // a null list writes nothing.
      bundle.putParcelableArrayList(
          "installer_running_apps",
          names instanceof ArrayList ? (ArrayList) names : new ArrayList<>(names));
    }
  }
}
