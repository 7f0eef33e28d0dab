/*
 * Names the package manager's install and delete return codes for logs, e.g. 1 is
 * INSTALL_SUCCEEDED and -2 INSTALL_FAILED_INVALID_APK.
 */
package com.facebook.oxygen.installer.contract;

import android.content.pm.PackageManager;

public class ErrorCodes2 {

  public static String stringifyInstallErrorCode(int errorCode) {
    return ConstantNames.nameOf(
        PackageManager.class,
        errorCode == 1 ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_",
        errorCode,
        "<UNKNOWN " + errorCode + " >");
  }

  public static String stringifyDeleteErrorCode(int errorCode) {
    return ConstantNames.nameOf(
        PackageManager.class,
        errorCode == 1 ? "DELETE_SUCCEEDED" : "DELETE_FAILED_",
        errorCode,
        "<UNKNOWN " + errorCode + " >");
  }
}
