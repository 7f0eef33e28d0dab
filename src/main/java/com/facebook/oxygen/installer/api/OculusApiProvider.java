/*
 * Configures DefaultApiProvider for a second authority, with its own permission, its own caller
 * list and a narrower set of nine method names than the app manager provider. It also overrides
 * the kill switch hook, so FeatureFlags, read with this provider's Context, can turn this API off.
 */
package com.facebook.oxygen.installer.api;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.core.FeatureFlags;
import com.google.common.collect.ImmutableSet;

/** A content provider that allows to invoke Public API on Oxygen Installer. */
public class OculusApiProvider extends DefaultApiProvider {

  private static final ImmutableSet<String> allowedMethods =
      ImmutableSet.of(
          "acquire_apk_staging_uri",
          "cancel_apk_staging_uri",
          "install",
          "install_legacy",
          "delete",
          "delete_legacy",
          new String[] {
            "set_package_state",
            "get_process_priority",
            "installer_config_get"
          });

  public OculusApiProvider() {
    super(
        "OculusApiProvider",
        ApiAuthorities.oculusAuthority,
        InstallerPackageNames.oculusPermission,
        InstallerPackageNames.oculusCallers,
        allowedMethods);
  }

  @Override
  protected boolean isKillSwitchEnabled() {
    return FeatureFlags.isOculusKillSwitchEnabled(getContext());
  }
}
