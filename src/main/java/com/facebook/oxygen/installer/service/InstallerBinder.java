package com.facebook.oxygen.installer.service;

import android.os.Binder;
import android.os.Bundle;

import com.facebook.oxygen.installer.api.BundleUtils;
import com.facebook.oxygen.installer.api.ServiceStubBase;
import com.facebook.oxygen.installer.caller.ApkInfo;

import java.io.File;

/**
 * Each call returns a Bundle holding a result code. When the work throws, it holds -10003 plus the
 * unwrapped exception instead.
 */
class InstallerBinder extends ServiceStubBase {

  final InstallerService service;

  InstallerBinder(InstallerService service) {
    this.service = service;
  }

  @Override
  public Bundle getRunningProcesses() {
    // Caller check only; the caller info itself is not needed here.
    service.appManagerPolicy.getCallerInfo();
    // Cleared only after the caller check, which needs the binder caller's identity. The caller
    // check runs outside the try, so its failure reaches the caller instead of the Bundle.
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      BundleUtils.put(bundle, service.getRunningProcesses());
      BundleUtils.put(bundle, 1);
    } catch (Throwable t) {
      BundleUtils.put(bundle, -10003);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle deletePackage(String packageName) {
    // Caller check only; the caller info itself is not needed here.
    service.appManagerPolicy.getCallerInfo();
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      BundleUtils.put(bundle, service.deleteApk(packageName));
    } catch (Throwable t) {
      BundleUtils.put(bundle, -10003);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle setPackageEnabled(String packageName, int enabledState) {
    // The caller info is passed on because setPackageEnabled applies per-type rules.
    ApkInfo callerInfo = service.allPackagesPolicy.getCallerInfo();
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      service.setPackageEnabled(callerInfo, packageName, enabledState);
      BundleUtils.put(bundle, 1);
    } catch (Throwable t) {
      BundleUtils.put(bundle, -10003);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle installPackage(
      String file,
      boolean dontLaunch,
      String installerPackageName) {
    ApkInfo callerInfo = service.appManagerPolicy.getCallerInfo();
    Binder.clearCallingIdentity();

    // This runs before the try, so the exception goes to the caller and not into the Bundle.
    if (dontLaunch) {
      throw new IllegalArgumentException("Deprecated boolean parameter must be false.");
    }

    Bundle bundle = new Bundle();
    try {
      BundleUtils.put(bundle, service.installApk(
          callerInfo,
          new File(file),
          installerPackageName));
    } catch (Throwable t) {
      BundleUtils.put(bundle, -10003);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }
}
