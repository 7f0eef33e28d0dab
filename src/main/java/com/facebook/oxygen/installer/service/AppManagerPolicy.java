/*
 * Gives PackagePolicyBase a caller multimap made from the entries of AppTypes.FIRST_PARTY_APP and
 * AppTypes.SYSTEM_APP, together with the context and package manager.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.caller.PackagePolicyBase;
import com.facebook.oxygen.installer.config.AppTypes;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class AppManagerPolicy extends PackagePolicyBase {

  public AppManagerPolicy(Context context, PackageManager packageManager) {
    super(getDefaultPackages(), context, packageManager);
  }

  /**
   * Each call returns a new HashMultimap, and a key-value pair found in both sources is stored
   * once.
   */
  static Multimap getDefaultPackages() {
    Multimap builder = HashMultimap.create();
    builder.putAll(AppTypes.FIRST_PARTY_APP);
    builder.putAll(AppTypes.SYSTEM_APP);
    return builder;
  }
}
