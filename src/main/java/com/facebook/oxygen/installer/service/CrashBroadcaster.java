package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.InstallerResults;

public class CrashBroadcaster {
  private static final String TAG = CrashBroadcaster.class.getSimpleName();

  /**
   * Broadcast the crash to the AppManager using the custom permission.
   */
  public static void broadcastCrash(Context context, Throwable error) {
    // Any failure while building or sending the broadcast is logged and swallowed, so reporting a
    // crash never throws.
    try {
      Intent intent = new Intent("com.facebook.oxygen.installer.CRASH");
      // Delivered only to AppManager, and receivers must hold its permission.
      intent.setPackage(InstallerPackageNames.appManagerPackageName);
      InstallerResults.putInstallerException(intent, error);
      context.sendBroadcast(intent, InstallerPackageNames.appManagerPermission);
    } catch (Throwable t) {
      Log.e(TAG, "Failed to broadcast exception.", t);
    }
  }
}
