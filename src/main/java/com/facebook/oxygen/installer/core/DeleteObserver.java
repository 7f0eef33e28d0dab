/*
 * Bridges the package manager's delete callback to a future that LegacyPackageInstaller.delete
 * blocks on until packageDeleted delivers the code.
 */
package com.facebook.oxygen.installer.core;

import android.content.pm.IPackageDeleteObserver;

import com.google.common.util.concurrent.SettableFuture;

class DeleteObserver extends IPackageDeleteObserver.Stub {
	final SettableFuture<Integer> future;
	final LegacyPackageInstaller installer;

	DeleteObserver(final LegacyPackageInstaller installer, final SettableFuture<Integer> future) {
		this.installer = installer;
		this.future = future;
	}

	@Override
	public void packageDeleted(final String packageName, final int returnCode) {
		// Completes the future that delete is waiting on.
		this.future.set(Integer.valueOf(returnCode));
	}
}
