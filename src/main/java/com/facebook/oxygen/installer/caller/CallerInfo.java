/*
 * Who is calling: the Binder uid, the package and signing certificate found for it, whether a
 * caller-list rule matched (trusted and allowed), and the roles the matching rules give.
 */
package com.facebook.oxygen.installer.caller;

import android.content.pm.Signature;

import java.util.Set;

public class CallerInfo {

  public final int uid;
  public final String packageName;
  public final Signature signature;
  public final boolean trusted;
  public final boolean allowed;
  public final Set<String> roles;

  public CallerInfo(
      int uid,
      String packageName,
      Signature signature,
      boolean trusted,
      boolean allowed,
      Set<String> roles) {
    this.uid = uid;
    this.packageName = packageName;
    this.signature = signature;
    this.trusted = trusted;
    this.allowed = allowed;
    this.roles = roles;
  }

  @Override
  public String toString() {
    return String.format(
        "CallerInfo{uid=%d, packageName=%s, trusted=%s, allowed=%s, roles=%s}",
        uid, packageName, trusted, allowed, roles);
  }
}
