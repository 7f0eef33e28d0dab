/*
 * Enables or disables a package at system level for a caller. Access is granted in two stages: the
 * caller must be marked trusted, and then TrustedApkChecker must allow this package and state.
 * Only then is PackageManager asked to apply the new state.
 */
package com.facebook.oxygen.installer.core;

import android.content.pm.PackageManager;

import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.trust.AccessResult;
import com.facebook.oxygen.installer.trust.TrustedApkChecker;

/**
 * Implements functionality for changing an application's system-level state.
 */
public class ApplicationStateManager {

	private static final String TAG =
		"ApplicationStateManager";

	private final PackageManager packageManager;
	private final TrustedApkChecker trustedApkChecker;

	public ApplicationStateManager(
		final PackageManager packageManager,
		final TrustedApkChecker trustedApkChecker) {
		this.packageManager = packageManager;
		this.trustedApkChecker = trustedApkChecker;
	}

	/**
	 * Sets the desired system-level state of the package.
	 *
	 * @param caller      Caller information.
	 * @param packageName Package name.
	 * @param newState    One of the constants from PackageManager.COMPONENT_ENABLED_STATE_*
	 * @throws SecurityException When access is denied.
	 */
	public void setPackageState(
		final CallerInfo caller,
		final String packageName,
		final int newState) {
		Logger.debug(
			ApplicationStateManager.TAG,
			"setPackageState(): packageName=%s, state=%d, caller=%s",
			packageName,
			newState,
			caller);

		// 1. Check trust.
		if (!caller.trusted) {
            // Untrusted callers are refused before the ACL is consulted.
            throw new SecurityException("Access denied.");
        }

		// 2. Retrieve and check ACL.
		final AccessResult accessResult =
			this.trustedApkChecker.shouldChangeStateOfPackage(caller, packageName, newState);
		if (accessResult.isDenied()) {
			Logger.debug(
				ApplicationStateManager.TAG,
				"setPackageState(): Access denied. %s",
				accessResult.describe());
			throw new SecurityException(accessResult.describe());
		}

		// 3. Set the new state.
		Logger.debug(
			ApplicationStateManager.TAG,
			"setPackageState(): %s -> %d ",
			packageName,
			newState);
		// Flags 0 omits DONT_KILL_APP, so the system may stop the app's processes when its state
		// changes.
		this.packageManager.setApplicationEnabledSetting(
			packageName,
			newState,
			0);
	}
}
