/*
 * Declares the four calls the installer service answers, each returning a Bundle, and the
 * DESCRIPTOR token that InstallerServiceStub registers and checks on every transaction.
 */
package com.facebook.oxygen.installer.contract;

import android.os.Bundle;
import android.os.IInterface;

public interface InstallerService extends IInterface {
  public static final java.lang.String DESCRIPTOR =
      "com.facebook.oxygen.installer.contract.IInstallerService";

  public Bundle install(
      java.lang.String apkFilePath, boolean deprecated, java.lang.String installerPackage);

  public Bundle delete(java.lang.String packageName);

  public Bundle setPackageState(java.lang.String packageName, int targetState);

  public Bundle getStatus();
}
