/*
 * Reports a provider method that a caller reached with input the provider does not support.
 */
package com.facebook.oxygen.common.audit;

import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.reporting.CrashReporter;

public class ProviderErrorReporter {

  public void report(String tag, CallerInfo caller, String method) {
    CrashReporter.report(
        tag + "_UNSUPPORTED_" + method,
        "Unsupported " + method + " by " + caller,
        new UnsupportedOperationException(method));
  }
}
