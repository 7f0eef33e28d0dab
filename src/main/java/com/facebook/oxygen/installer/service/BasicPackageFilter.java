/*
 * CallerResolver built from just the App Manager and Oculus package lists. InstallerServiceBinder
 * uses it for getStatus, install and delete.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class BasicPackageFilter extends CallerResolver {

  public BasicPackageFilter(Context context, PackageManager packageManager) {
    super(buildBasicPackages(), context, packageManager);
  }

  static Multimap buildBasicPackages() {
    Multimap builder = HashMultimap.create();

    builder.putAll(InstallerPackageNames.appManagerCallers);
    builder.putAll(InstallerPackageNames.oculusCallers);

    return builder;
  }
}
