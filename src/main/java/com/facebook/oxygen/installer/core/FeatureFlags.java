/*
 * Stores feature switches as booleans in a private SharedPreferences file. Callers read and write
 * the Oculus switch through a pair of static methods. Reads and writes are synchronized on the
 * class, and a switch that was never set reads as false.
 */
package com.facebook.oxygen.installer.core;

import android.content.Context;
import android.content.SharedPreferences;

public class FeatureFlags {


  private static synchronized void setFlag(
  	  final Context context,
  	  final String prefKey,
  	  final boolean value) {
    SharedPreferences prefs =
			context.getSharedPreferences(FeatureFlags.PREFS, Context.MODE_PRIVATE);

  	SharedPreferences.Editor editor = prefs.edit();
  	// commit() writes to disk synchronously before the lock is released.
  	editor.putBoolean(prefKey, value).commit();
  }

  public static void setOculusKillSwitchEnabled(final Context context, final boolean enabled) {
    FeatureFlags.setFlag(context, FeatureFlags.PREF_KEY_OCULUS_KILL_SWITCH_ENABLED, enabled);
  }

  public static boolean isOculusKillSwitchEnabled(final Context context) {
    return FeatureFlags.getFlag(context, FeatureFlags.PREF_KEY_OCULUS_KILL_SWITCH_ENABLED);
  }

  private static synchronized boolean getFlag(final Context context, final String prefKey) {
    SharedPreferences prefs =
			context.getSharedPreferences(FeatureFlags.PREFS, Context.MODE_PRIVATE);

	// Returns false when the key was never written.
	return prefs.getBoolean(prefKey, false);
  }

  /**
   * The name of the preference file.
   */
  private static final String PREFS =
  	"killswitch";
  /**
   * If true, the Oculus kill switch is on and the Oculus API is disabled.
   */
  private static final String PREF_KEY_OCULUS_KILL_SWITCH_ENABLED =
    "/killswitch/oculus/enabled";
}
