/*
 * Configures DefaultApiProvider for the app manager authority with its own permission, its own
 * caller list and the set of method names it accepts. Fourteen names are listed: the first six as
 * separate arguments and the remaining eight in an array.
 */
package com.facebook.oxygen.installer.api;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.google.common.collect.ImmutableSet;

/** A content provider that allows to invoke Public API on Oxygen Installer. */
public class AppManagerApiProvider extends DefaultApiProvider {

  /**
   * This set is wider than the other provider's and adds periodic work, self data clearing,
   * diagnostics mode get and set, and installer config set.
   */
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
            "periodic_work",
            "self_clear_data",
            "diagnostics_mode_get",
            "diagnostics_mode_set",
            "installer_config_get",
            "installer_config_set"
          });

  public AppManagerApiProvider() {
    super(
        "AppManagerApiProvider",
        ApiAuthorities.appManagerAuthority,
        InstallerPackageNames.appManagerPermission,
        InstallerPackageNames.appManagerCallers,
        allowedMethods);
  }
}
