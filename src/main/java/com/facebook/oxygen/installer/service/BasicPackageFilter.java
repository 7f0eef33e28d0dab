/*
 * CallerResolver built from just the App Manager and Oculus package lists. InstallerServiceBinder
 * uses it for getStatus, install and delete.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.google.a.b.al;
import com.google.a.b.cx;

public class BasicPackageFilter extends CallerResolver {

  public BasicPackageFilter(Context context, PackageManager packageManager) {
    super(buildBasicPackages(), context, packageManager);
  }

  static cx buildBasicPackages() {
    cx builder = al.n();

    builder.a(InstallerPackageNames.APP_MANAGER_PACKAGES);
    builder.a(InstallerPackageNames.OCULUS_PACKAGES);

    return builder;
  }
}
