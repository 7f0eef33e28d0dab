/*
 * Formats and writes log lines through android.util.Log. A message is formatted with
 * String.format only when arguments are given, and only when its tag and level are loggable.
 */
package com.facebook.oxygen.installer.logging;

import android.util.Log;

public class Logger {

  public static boolean isLoggable(String tag, int level) {
    return LoggerSetup.isDiagnosticsModeEnabled() || Log.isLoggable(tag, level);
  }

  public static void verbose(String tag, String format, Object... args) {
    log(Log.VERBOSE, tag, format, args);
  }

  public static void debug(String tag, String format, Object... args) {
    log(Log.DEBUG, tag, format, args);
  }

  public static void info(String tag, String format, Object... args) {
    log(Log.INFO, tag, format, args);
  }

  public static void warn(String tag, String format, Object... args) {
    log(Log.WARN, tag, format, args);
  }

  public static void error(String tag, String format, Object... args) {
    log(Log.ERROR, tag, format, args);
  }

  public static void exception(String tag, String message, Throwable t) {
    if (isLoggable(tag, Log.ERROR)) {
      Log.e(tag, message, t);
    }
  }

  private static void log(int level, String tag, String format, Object... args) {
    if (isLoggable(tag, level)) {
      Log.println(level, tag, args.length == 0 ? format : String.format(format, args));
    }
  }
}
