/*
 * Tells whether a permission is declared by the expected package, so that a permission defined
 * first by some other app is not trusted.
 */
package com.facebook.oxygen.common.security;

import android.content.pm.PackageManager;

public class PermissionDeclarationChecker {

  private final String permission;
  private final String packageName;
  private final PackageManager packageManager;

  public PermissionDeclarationChecker(
      String permission, String packageName, PackageManager packageManager) {
    this.permission = permission;
    this.packageName = packageName;
    this.packageManager = packageManager;
  }

  public boolean check() {
    try {
      return packageName.equals(packageManager.getPermissionInfo(permission, 0).packageName);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
