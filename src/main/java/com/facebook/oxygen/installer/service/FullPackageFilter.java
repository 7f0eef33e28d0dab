/*
 * CallerResolver built from a wider set than BasicPackageFilter. It takes the App Manager and
 * Oculus package lists plus signing-certificate entries paired with "*|all_packages|*". One of
 * those certificate entries is included only in debug builds. InstallerServiceBinder uses this
 * filter only for setPackageState.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.google.a.b.al;
import com.google.a.b.cx;

public class FullPackageFilter extends CallerResolver {

  public FullPackageFilter(Context context, PackageManager packageManager) {
    super(buildAllowedPackages(), context, packageManager);
  }

  private static cx buildAllowedPackages() {
    cx builder = al.n();

    builder.a(InstallerPackageNames.APP_MANAGER_PACKAGES);
    builder.a(InstallerPackageNames.OCULUS_PACKAGES);

    builder.a(KnownSignatures.quinarySigningCert, "*|all_packages|*");
    builder.a(KnownSignatures.tertiarySigningCert, "*|all_packages|*");
    if (BuildInfo.isDebug()) {
      builder.a(KnownSignatures.quaternarySigningCert, "*|all_packages|*");
    }

    return builder;
  }
}
