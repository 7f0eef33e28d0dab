/*
 * Checks who declares a permission: it must be declared by a package signed with one of the given
 * certificates, so that no other app can define it first and grant it to itself.
 */
package com.facebook.oxygen.installer.caller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import java.util.Set;

public class AppTypeIndex {

  private final String permission;
  private final Set<Signature> certificates;
  private final PackageManager packageManager;

  public AppTypeIndex(String permission, Set certificates, PackageManager packageManager) {
    this.permission = permission;
    this.certificates = certificates;
    this.packageManager = packageManager;
  }

  public void verifyPermissionDeclaration() {
    try {
      final PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
      final PackageInfo declaring =
          packageManager.getPackageInfo(
              permissionInfo.packageName, PackageManager.GET_SIGNATURES);
      if (declaring.signatures != null) {
        for (Signature signature : declaring.signatures) {
          if (certificates.contains(signature)) {
            return;
          }
        }
      }
      throw new SecurityException(
          "Permission '" + permission + "' is declared by an unknown package: "
              + permissionInfo.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      throw new SecurityException("Permission '" + permission + "' is not declared.", e);
    }
  }
}
