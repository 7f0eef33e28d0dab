/*
 * Binder entry points that check the caller through one of the service's filters, drop the
 * caller's IPC identity, run the matching InstallerService operation and report the outcome in a
 * Bundle. Any Throwable from the operation is caught and written into the bundle as
 * UNEXPECTED_EXCEPTION_ERROR plus the unwrapped exception, so the failure comes back to the caller
 * as data rather than as a thrown exception. setPackageEnabled uses fullFilter, and the other
 * three methods use basicFilter.
 */
package com.facebook.oxygen.installer.service;

import android.os.Binder;
import android.os.Bundle;

import com.facebook.oxygen.installer.api.BundleUtils;
import com.facebook.oxygen.installer.api.ServiceStubBase;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.contract.ErrorCodes;

import java.io.File;

class InstallerBinder extends ServiceStubBase {

  final InstallerService service;

  InstallerBinder(InstallerService service) {
    this.service = service;
  }

  @Override
  public Bundle getRunningProcesses() {
    // Caller check only; the caller info itself is not needed here.
    service.basicFilter.resolveCaller();
    // Clearing the calling identity lets the service calls below run with this process's identity
    // rather than the remote caller's.
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      BundleUtils.put(bundle, service.listRunningProcesses());
      BundleUtils.put(bundle, ErrorCodes.SUCCESS);
    } catch (Throwable t) {
      BundleUtils.put(bundle, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle deletePackage(String packageName) {
    CallerInfo callerInfo = service.basicFilter.resolveCaller();
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      // No SUCCESS code is added here, so the bundle carries only what the service's delete result
      // writes.
      BundleUtils.put(bundle, service.deletePackage(callerInfo, packageName));
    } catch (Throwable t) {
      BundleUtils.put(bundle, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle setPackageEnabled(String packageName, int enabledState) {
    // The caller info is passed on because setPackageFlags applies per-type rules.
    CallerInfo callerInfo = service.fullFilter.resolveCaller();
    Binder.clearCallingIdentity();
    Bundle bundle = new Bundle();
    try {
      service.setPackageFlags(callerInfo, packageName, enabledState);
      BundleUtils.put(bundle, ErrorCodes.SUCCESS);
    } catch (Throwable t) {
      BundleUtils.put(bundle, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }

  @Override
  public Bundle installPackage(
      String file,
      boolean dontLaunch,
      String installerPackageName) {
    CallerInfo callerInfo = service.basicFilter.resolveCaller();
    Binder.clearCallingIdentity();

    // This check sits outside the try block, so a true value leaves this method as an exception
    // rather than as an error code in the bundle.
    if (dontLaunch) {
      throw new IllegalArgumentException("Deprecated boolean parameter must be false.");
    }

    Bundle bundle = new Bundle();
    try {
      BundleUtils.put(bundle, service.installPackage(
          callerInfo,
          new File(file),
          installerPackageName));
    } catch (Throwable t) {
      BundleUtils.put(bundle, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      BundleUtils.put(bundle, service.unwrapException(t));
    }
    return bundle;
  }
}
