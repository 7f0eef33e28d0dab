package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.caller.PackagePolicyBase;
import com.facebook.oxygen.installer.config.AppTypes;
import com.google.a.b.al;
import com.google.a.b.cw;

public class AppManagerPolicy extends PackagePolicyBase {

  public AppManagerPolicy(Context context, PackageManager packageManager) {
    super(getDefaultPackages(), context, packageManager);
  }

  /**
   * Accepts only first-party and system apps. Used for installing, deleting and listing processes;
   * setPackageEnabled uses the wider AllPackagesPolicy instead.
   */
  static cw getDefaultPackages() {
    cw builder = al.n();
    builder.a(AppTypes.FIRST_PARTY_APP);
    builder.a(AppTypes.SYSTEM_APP);
    return builder;
  }
}
