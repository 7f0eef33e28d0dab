/*
 * Restricted-mode provider whose setAllowed can change only the VR flag, in either direction,
 * using the Oculus permission and package set.
 */
package com.facebook.oxygen.installer.restrictedmode;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.google.common.collect.Multimap;

public class OculusRestrictedModeProvider extends RestrictedModeProvider {

  @Override
  public void setAllowed(String appType, boolean isAllowed) {
    if ("vr".equals(appType)) {
      store.setVrUnrestricted(isAllowed);
    } else if ("first_party".equals(appType)) {
      // First-party changes are refused whether isAllowed is true or false.
      throw new SecurityException("Access denied.");
    } else {
      throw new IllegalArgumentException("Illegal app type: " + appType);
    }
  }

  @Override
  public String getPermission() {
    return InstallerPackageNames.oculusPermission;
  }

  @Override
  public Multimap getTrustedPackages() {
    return InstallerPackageNames.oculusCallers;
  }

  @Override
  protected void onInitialize() {
    // Do nothing
  }
}
