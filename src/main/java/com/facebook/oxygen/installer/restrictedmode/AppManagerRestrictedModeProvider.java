/*
 * Restricted-mode provider that can switch the first-party flag either way but can only clear the
 * VR flag. getPermission and getTrustedPackages give the base class its permission string and
 * package set.
 */
package com.facebook.oxygen.installer.restrictedmode;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.google.common.collect.Multimap;

public class AppManagerRestrictedModeProvider extends RestrictedModeProvider {

  @Override
  public void setAllowed(String appType, boolean isAllowed) {
    if ("first_party".equals(appType)) {
      store.setFirstPartyUnrestricted(isAllowed);
    } else if ("vr".equals(appType)) {
      // Enabling VR is refused with a SecurityException before the store is touched, so the only
      // VR write from here is setVrUnrestricted(false).
      if (isAllowed) {
        throw new SecurityException("Access denied: cannot disable restricted mode for VR.");
      }
      store.setVrUnrestricted(false);
    } else {
      throw new IllegalArgumentException("Illegal app type: " + appType);
    }
  }

  @Override
  public String getPermission() {
    return InstallerPackageNames.appManagerPermission;
  }

  @Override
  public Multimap getTrustedPackages() {
    return InstallerPackageNames.appManagerCallers;
  }

  @Override
  protected void onInitialize() {
    // Do nothing
  }
}
