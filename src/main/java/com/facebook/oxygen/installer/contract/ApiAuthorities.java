package com.facebook.oxygen.installer.contract;

import android.net.Uri;

/**
 * Collects definitions of API authorities exposed by the Oxygen Installer.
 */
public class ApiAuthorities {

  public static final String appManagerAuthority =
      InstallerResults.systemPackageName + ".api.appmanager";
  public static final Uri appManagerUri = Uri.parse("content://" + appManagerAuthority);

  public static final String oculusAuthority = InstallerResults.systemPackageName + ".api.oculus";
  public static final Uri oculusUri = Uri.parse("content://" + oculusAuthority);

  public static final String stubAuthority = InstallerResults.systemPackageName + ".api.stub";
  public static final Uri stubUri = Uri.parse("content://" + stubAuthority);

  public static final String auditAuthority = InstallerResults.systemPackageName + ".api.audit";
  public static final Uri auditUri = Uri.parse("content://" + auditAuthority);
}
