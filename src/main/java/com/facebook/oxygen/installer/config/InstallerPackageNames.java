/*
 * Names, permissions and caller lists of the installer's two clients, the AppManager and the
 * Oculus client. A caller list maps a signing certificate to rules "package|role|*" (package "*"
 * is any package signed with it); a role map gives the roles each client package may hold.
 */
package com.facebook.oxygen.installer.config;

import android.content.pm.Signature;

import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

public class InstallerPackageNames {

  public static final String appManagerPackageName = "com.facebook.oxygen.manager";
  public static final String appManagerPermission =
      "com.facebook.oxygen.manager.permission.INSTALLER";

  private static final String oculusPackageName = "com.oculus.client";
  public static final String oculusPermission = "com.oculus.client.permission.INSTALLER";

  /** The only package whose state StubApiProvider changes. */
  public static final String stubTargetPackageName = appManagerPackageName;

  /** The AppManager's own signing certificate. */
  public static final ImmutableSet<Signature> oculusSignature =
      ImmutableSet.of(KnownSignatures.primarySigningCert);

  public static final ImmutableMultimap<Signature, String> appManagerCallers =
      ImmutableMultimap.of(
          KnownSignatures.primarySigningCert, appManagerPackageName + "|app_manager|*");
  public static final ImmutableMultimap<Signature, String> oculusCallers =
      ImmutableMultimap.of(KnownSignatures.senarySigningCert, oculusPackageName + "|oculus|*");

  public static final ImmutableMultimap<String, String> appManagerRoles =
      ImmutableMultimap.of(appManagerPackageName, "app_manager");
  public static final ImmutableMultimap<String, String> oculusRoles =
      ImmutableMultimap.of(oculusPackageName, "oculus");
}
