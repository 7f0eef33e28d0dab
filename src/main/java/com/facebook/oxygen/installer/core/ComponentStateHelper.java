/*
 * Reads and sets whether one of this app's own components is enabled. A component left at its
 * default state counts as enabled, as the manifest declares none disabled.
 */
package com.facebook.oxygen.installer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ComponentStateHelper {

  public static boolean isComponentEnabled(Context context, Class<?> componentClass) {
    final int state =
        context
            .getPackageManager()
            .getComponentEnabledSetting(new ComponentName(context, componentClass));
    return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
  }

  public static void setComponentEnabled(
      Context context, Class<?> componentClass, boolean enabled) {
    context
        .getPackageManager()
        .setComponentEnabledSetting(
            new ComponentName(context, componentClass),
            enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
  }
}
