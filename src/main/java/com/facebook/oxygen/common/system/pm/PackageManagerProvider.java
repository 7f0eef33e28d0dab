/*
 * Hands out the PackageManager; callers name the reason they need it.
 */
package com.facebook.oxygen.common.system.pm;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerProvider {

  public static PackageManager getPackageManager(Context context, String reason) {
    return context.getPackageManager();
  }
}
