/*
 * Bound service that installs and deletes packages, sets package state and lists running processes
 * for callers resolved by InstallerServiceBinder. onCreate builds two caller filters and fetches
 * the shared InstallerComponents. Its installation manager, APK storage, trust checker and package
 * installer drive installPackage and deletePackage. Permission and trust denials come back as
 * integer codes so the binder can put them in a Bundle, while other failures propagate as
 * exceptions.
 */
package com.facebook.oxygen.installer.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.contract.ErrorCodes;
import com.facebook.oxygen.installer.core.FeatureFlags;
import com.facebook.oxygen.installer.core.InstallationManager;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.core.LegacyPackageInstaller;
import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.storage.ApkStorage;
import com.facebook.oxygen.installer.trust.AccessResult;
import com.facebook.oxygen.installer.trust.CallerRoles;
import com.facebook.oxygen.installer.trust.SignatureSpec;
import com.facebook.oxygen.installer.trust.TrustedApkChecker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class InstallerService extends Service {

  private static final String TAG = InstallerService.class.getSimpleName();

  protected BasicPackageFilter basicFilter;
  protected FullPackageFilter fullFilter;
  protected PackageManager packageManager;
  protected ActivityManager activityManager;
  protected InstallerComponents components;

  /**
   * Only ExecutionException is unwrapped, and only one level, so the caller sees the task's own
   * failure. Any other throwable, or one with no cause, is returned unchanged.
   */
  Throwable unwrapException(Throwable throwable) {
    if (throwable instanceof ExecutionException) {
      Throwable cause = throwable.getCause();
      if (cause != null) {
        throwable = cause;
      }
    }
    return throwable;
  }

  void checkKillSwitch(CallerInfo callerInfo) {
    // Only callers that CallerRoles.isOculus accepts are blocked by the kill switch; other callers
    // pass even when it is enabled.
    if (CallerRoles.isOculus(callerInfo) && FeatureFlags.isOculusKillSwitchEnabled(this)) {
      throw new SecurityException("Access denied (kill switch).");
    }
  }

  int installPackage(CallerInfo callerInfo, File apkFile, String installerPackage)
      throws IOException, IllegalAccessException, InterruptedException, NoSuchMethodException,
          InvocationTargetException, ExecutionException, TimeoutException {
    Logger.info(
        TAG,
        "install(): " + apkFile + ", installerPackageName = " + installerPackage);
    InstallationManager installationManager = components.getInstallationManager();
    LegacyPackageInstaller packageInstaller = components.getPackageInstaller();
    ApkStorage storage = components.getApkStorage();
    TrustedApkChecker apkChecker = components.getTrustedApkChecker();
    int result;
    if (!installationManager.hasInstallPermission()) {
      Logger.warn(TAG, "Install permission is not granted.");
      result = ErrorCodes.PERMISSION_NOT_GRANTED_ERROR;
    } else if (apkFile.canWrite()) {
      Logger.warn(TAG, "Apk file is writable.");
      result = ErrorCodes.APK_FILE_IS_WRITABLE;
    } else {
      File installerFile = storage.copyApk(callerInfo.uid, apkFile);
      // The first call clears write for everyone and the second restores it for the owner, leaving
      // the copy owner-writable and readable by all.
      installerFile.setWritable(false, false);
      installerFile.setWritable(true, true);
      installerFile.setReadable(true, false);
      try {
        // The trust check runs on the private copy, which is the same file later given to the
        // installer, not on the caller's path.
        AccessResult accessResult =
            apkChecker.shouldInstallApk(callerInfo, installerFile, SignatureSpec.ofNone());
        if (accessResult.isDenied()) {
          Logger.error(TAG, "Cannot install untrusted apk: %s", accessResult.describe());
          result = ErrorCodes.UNTRUSTED_APK_ERROR;
          // Returning here still runs the finally that deletes the copy, but it skips the result
          // log and storage.cleanup.
          return result;
        } else {
          result = packageInstaller.install(installerFile, installerPackage);
        }
      } finally {
        installerFile.delete();
      }
      Logger.info(
          TAG,
          "Install result = %s, file = %s",
          ErrorCodes.stringifyInstallErrorCode(result),
          apkFile);
      // Reached only after an install attempt passed the trust check; early returns and thrown
      // exceptions skip it.
      storage.cleanup(false);
    }
    return result;
  }

  int deletePackage(CallerInfo callerInfo, String packageName)
      throws IllegalAccessException, InterruptedException, NoSuchMethodException,
          InvocationTargetException, ExecutionException, TimeoutException {
    Logger.info(TAG, "delete(): " + packageName);
    InstallationManager installationManager = components.getInstallationManager();
    LegacyPackageInstaller packageInstaller = components.getPackageInstaller();
    TrustedApkChecker apkChecker = components.getTrustedApkChecker();
    int result;
    // Codes match installPackage: -10002 for a missing permission and -10006 for a trust denial,
    // both returned rather than thrown.
    if (!installationManager.hasDeletePermission()) {
      Logger.warn(TAG, "Delete permission is not granted.");
      result = ErrorCodes.PERMISSION_NOT_GRANTED_ERROR;
    } else {
      AccessResult accessResult = apkChecker.shouldDeletePackage(callerInfo, packageName);
      if (accessResult.isDenied()) {
        Logger.error(TAG, "Cannot delete untrusted apk: %s", accessResult.describe());
        result = ErrorCodes.UNTRUSTED_APK_ERROR;
      } else {
        result = packageInstaller.delete(packageName);
        Logger.info(TAG, "Deletion result: %s", ErrorCodes.stringifyDeleteErrorCode(result));
      }
    }
    return result;
  }

  List listRunningProcesses() {
    return activityManager.getRunningAppProcesses();
  }

  void setPackageFlags(CallerInfo callerInfo, String packageName, int state) {
    // Unlike install and delete, a denial here throws, and the binder turns it into a -10003
    // result carrying the exception.
    if (!callerInfo.trusted) {
      throw new SecurityException("Access denied.");
    }
    components.getPackageStateManager().setPackageState(callerInfo, packageName, state);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new InstallerServiceBinder(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    packageManager = getPackageManager();
    activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    basicFilter = new BasicPackageFilter(this, packageManager);
    fullFilter = new FullPackageFilter(this, packageManager);
    components = InstallerComponents.getInstance(this);
  }
}
