/*
 * Reports soft errors: a category, a message and the throwable behind it, written to the log.
 */
package com.facebook.oxygen.installer.reporting;

import com.facebook.oxygen.installer.logging.Logger;

public class CrashReporter {

  private static final String TAG = "CrashReporter";

  public static void report(String category, String message, Throwable throwable) {
    Logger.exception(TAG, "Soft error " + category + ": " + message, throwable);
  }
}
