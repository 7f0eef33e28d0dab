/*
 * Defines integer result codes: 1 means success, and errors count down from CUSTOM_CODES at
 * -10000, so INVALID_ERROR_CODE is -10001 and UNTRUSTED_APK_ERROR is -10006. stringifyErrorCode
 * maps a code back to a name for logs, and the other two name the package manager's install and
 * delete return codes, e.g. 1 is INSTALL_SUCCEEDED and -2 INSTALL_FAILED_INVALID_APK.
 */
package com.facebook.oxygen.installer.contract;

import android.content.pm.PackageManager;

/**
 * Collects definitions of result codes for Oxygen Installer API calls.
 *
 * <p>Success is represented by {@link #SUCCESS}.
 */
public class ErrorCodes {

  /** Signals success. */
  public static final int SUCCESS = 1;

  /** The start of the domain of custom error codes. */
  public static final int CUSTOM_CODES = -10000;

  /** Signals an invalid error code. */
  public static final int INVALID_ERROR_CODE = CUSTOM_CODES - 1;

  /** Signals execution exception: permission not granted. */
  public static final int PERMISSION_NOT_GRANTED_ERROR = CUSTOM_CODES - 2;

  /** Signals execution exception: unexpected exception occurred. */
  public static final int UNEXPECTED_EXCEPTION_ERROR = CUSTOM_CODES - 3;

  /** Signals execution exception: illegal argument. */
  public static final int ILLEGAL_ARGUMENT_ERROR = CUSTOM_CODES - 4;

  /** Signals execution exception: APK file is writable. */
  public static final int APK_FILE_IS_WRITABLE = CUSTOM_CODES - 5;

  /** Signals execution exception: untrusted APK. */
  public static final int UNTRUSTED_APK_ERROR = CUSTOM_CODES - 6;

  /**
   * Maps a known error code to a string for logging purposes.
   *
   * @param errorCode to stringify.
   * @return string that is a human-readable name of the provided error code.
   */
  public static String stringifyErrorCode(int errorCode) {
    // Delegates to ConstantNames.nameOf with this class and an empty prefix. The last argument is
    // built from the code, for example "<UNKNOWN 42 >" for 42, with a space before the closing
    // bracket.
    return ConstantNames.nameOf(ErrorCodes.class, "", errorCode, "<UNKNOWN " + errorCode + " >");
  }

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
