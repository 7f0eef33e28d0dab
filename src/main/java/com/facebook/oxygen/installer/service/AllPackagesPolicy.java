/*
 * Builds a caller multimap from the AppTypes.FIRST_PARTY_APP and AppTypes.SYSTEM_APP entries plus
 * the "*|all_packages|*" value for the production and test apps, and passes it with the context
 * and package manager to PackagePolicyBase.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.certificates.KnownPackages;
import com.facebook.oxygen.installer.caller.PackagePolicyBase;
import com.facebook.oxygen.installer.config.AppTypes;
import com.facebook.oxygen.installer.config.BuildFlags;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class AllPackagesPolicy extends PackagePolicyBase {

  public AllPackagesPolicy(Context context, PackageManager packageManager) {
    super(getDefaultPackages(), context, packageManager);
  }

  private static Multimap getDefaultPackages() {
    Multimap builder = HashMultimap.create();
    builder.putAll(AppTypes.FIRST_PARTY_APP);
    builder.putAll(AppTypes.SYSTEM_APP);
    builder.put(KnownPackages.PRODUCTION_APP, "*|all_packages|*");
    builder.put(KnownPackages.TEST_APP, "*|all_packages|*");
    // The debug app gets the same value only when BuildFlags reports a debug build.
    if (BuildFlags.isDebugBuild()) {
      builder.put(KnownPackages.DEBUG_APP, "*|all_packages|*");
    }
    return builder;
  }
}
