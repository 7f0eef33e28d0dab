/*
 * Binder entry points that all follow one sequence: resolve the caller through one of the
 * service's filters, apply the kill switch, clear the calling identity, then run the operation and
 * put its outcome in a Bundle. Resolution and kill-switch failures throw back to the remote
 * caller. Anything the operation throws becomes result code -10003 plus the unwrapped exception.
 */
package com.facebook.oxygen.installer.service;

import android.os.Binder;
import android.os.Bundle;

import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.contract.ErrorCodes;
import com.facebook.oxygen.installer.contract.InstallerResults;
import com.facebook.oxygen.installer.contract.InstallerServiceStub;

import java.io.File;
import java.util.List;

class InstallerServiceBinder extends InstallerServiceStub {

  final InstallerService service;

  InstallerServiceBinder(InstallerService service) {
    this.service = service;
  }

  @Override
  public Bundle getStatus() {
    CallerInfo caller = service.basicFilter.resolveCaller();
    service.checkKillSwitch(caller);
    // Identity is cleared only after the caller has been resolved and checked. From here on,
    // binder calls made by this thread carry this process's identity instead of the remote
    // caller's.
    Binder.clearCallingIdentity();
    Bundle result = new Bundle();
    try {
      List runningApps = service.listRunningProcesses();
      InstallerResults.putRunningApps(result, runningApps);
      // 1 marks success and is written after the running-process list.
      InstallerResults.putResultCode(result, ErrorCodes.SUCCESS);
    } catch (Throwable throwable) {
      InstallerResults.putResultCode(result, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      Throwable exception = service.unwrapException(throwable);
      InstallerResults.putException(result, exception);
    }
    return result;
  }

  @Override
  public Bundle delete(String packageName) {
    CallerInfo caller = service.basicFilter.resolveCaller();
    service.checkKillSwitch(caller);
    Binder.clearCallingIdentity();
    Bundle result = new Bundle();
    try {
      int code = service.deletePackage(caller, packageName);
      InstallerResults.putResultCode(result, code);
    } catch (Throwable throwable) {
      InstallerResults.putResultCode(result, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      Throwable exception = service.unwrapException(throwable);
      InstallerResults.putException(result, exception);
    }
    return result;
  }

  @Override
  public Bundle setPackageState(String packageName, int state) {
    // The only entry point that resolves through fullFilter, which also includes the
    // signature-keyed entries.
    CallerInfo caller = service.fullFilter.resolveCaller();
    service.checkKillSwitch(caller);
    Binder.clearCallingIdentity();
    Bundle result = new Bundle();
    try {
      service.setPackageFlags(caller, packageName, state);
      InstallerResults.putResultCode(result, ErrorCodes.SUCCESS);
    } catch (Throwable throwable) {
      InstallerResults.putResultCode(result, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      Throwable exception = service.unwrapException(throwable);
      InstallerResults.putException(result, exception);
    }
    return result;
  }

  @Override
  public Bundle install(String apkFilePath, boolean deprecated, String installerPackage) {
    CallerInfo caller = service.basicFilter.resolveCaller();
    service.checkKillSwitch(caller);
    Binder.clearCallingIdentity();
    // This check sits outside the try, so a true flag throws to the remote caller instead of
    // producing a -10003 result.
    if (deprecated) {
      throw new IllegalArgumentException("Deprecated boolean parameter must be false.");
    }
    Bundle result = new Bundle();
    try {
      File apkFile = new File(apkFilePath);
      int code = service.installPackage(caller, apkFile, installerPackage);
      InstallerResults.putResultCode(result, code);
    } catch (Throwable throwable) {
      InstallerResults.putResultCode(result, ErrorCodes.UNEXPECTED_EXCEPTION_ERROR);
      Throwable exception = service.unwrapException(throwable);
      InstallerResults.putException(result, exception);
    }
    return result;
  }
}
