/*
 * Bridges the package manager's install callback to a future. LegacyPackageInstaller.install blocks
 * on that future until packageInstalled sets the return code.
 */
package com.facebook.oxygen.installer.core;

import android.content.pm.IPackageInstallObserver;

import com.google.common.util.concurrent.SettableFuture;

class InstallObserver extends IPackageInstallObserver.Stub {
	final SettableFuture<Integer> future;
	final LegacyPackageInstaller installer;

	InstallObserver(final LegacyPackageInstaller installer, final SettableFuture<Integer> future) {
		this.installer = installer;
		this.future = future;
	}

	/**
	 * Callback from PackageManager that is invoked upon installation completion.
	 *
	 * @param packageName Package name that was installed.
	 * @param returnCode  Result return code.
	 */
	@Override
	public void packageInstalled(final String packageName, final int returnCode) {
		// Completes the future that install is waiting on; the package name is not used.
		this.future.set(Integer.valueOf(returnCode));
	}
}
