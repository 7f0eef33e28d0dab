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
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class FullPackageFilter extends CallerResolver {

  public FullPackageFilter(Context context, PackageManager packageManager) {
    super(buildAllowedPackages(), context, packageManager);
  }

  private static Multimap buildAllowedPackages() {
    Multimap builder = HashMultimap.create();

    builder.putAll(InstallerPackageNames.appManagerCallers);
    builder.putAll(InstallerPackageNames.oculusCallers);

    builder.put(KnownSignatures.quinarySigningCert, "*|all_packages|*");
    builder.put(KnownSignatures.tertiarySigningCert, "*|all_packages|*");
    if (BuildInfo.isDebug()) {
      builder.put(KnownSignatures.quaternarySigningCert, "*|all_packages|*");
    }

    return builder;
  }
}
