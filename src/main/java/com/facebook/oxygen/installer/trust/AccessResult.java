/*
 * Immutable verdict of an access check: a granted flag plus an optional reason, which describe()
 * turns into one log-ready sentence.
 */
package com.facebook.oxygen.installer.trust;

public class AccessResult {

  private final boolean granted;
  private final String reason;

  public AccessResult(boolean granted, String reason) {
    this.granted = granted;
    this.reason = reason;
  }

  public static AccessResult granted(String reason) {
    return new AccessResult(true, reason);
  }

  public static AccessResult denied(String reason) {
    return new AccessResult(false, reason);
  }

  public boolean isGranted() {
    return granted;
  }

  public boolean isDenied() {
    return !granted;
  }

  public String describe() {
    String result = granted ? "granted" : "denied";
    // A null reason drops the colon, e.g. denied(null) gives "Access denied." while
    // denied("Untrusted apk.") gives "Access denied: Untrusted apk.".
    return reason != null
        ? String.format("Access %s: %s", result, reason)
        : String.format("Access %s.", result);
  }
}
