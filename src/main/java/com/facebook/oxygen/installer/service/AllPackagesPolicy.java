package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.certificates.KnownPackages;
import com.facebook.oxygen.installer.caller.PackagePolicyBase;
import com.facebook.oxygen.installer.config.AppTypes;
import com.facebook.oxygen.installer.config.BuildFlags;
import com.google.a.b.al;
import com.google.a.b.cw;

public class AllPackagesPolicy extends PackagePolicyBase {

  public AllPackagesPolicy(Context context, PackageManager packageManager) {
    super(getDefaultPackages(), context, packageManager);
  }

  /**
   * Accepts first-party and system apps, plus the production and test apps with the
   * "*|all_packages|*" pattern. The debug app is added only in debug builds.
   */
  private static cw getDefaultPackages() {
    cw builder = al.n();
    builder.a(AppTypes.FIRST_PARTY_APP);
    builder.a(AppTypes.SYSTEM_APP);
    builder.a(KnownPackages.PRODUCTION_APP, "*|all_packages|*");
    builder.a(KnownPackages.TEST_APP, "*|all_packages|*");
    if (BuildFlags.isDebugBuild()) {
      builder.a(KnownPackages.DEBUG_APP, "*|all_packages|*");
    }
    return builder;
  }
}
