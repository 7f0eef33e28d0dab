/*
 * Process-wide logging switches. Diagnostics mode makes every tag loggable at every level.
 */
package com.facebook.oxygen.installer.logging;

public class LoggerSetup {

  private static volatile boolean diagnosticsModeEnabled;

  public static boolean isDiagnosticsModeEnabled() {
    return diagnosticsModeEnabled;
  }

  public static void setDiagnosticsModeEnabled(boolean enabled) {
    diagnosticsModeEnabled = enabled;
  }

  public static boolean isVerbose() {
    return diagnosticsModeEnabled;
  }
}
