/*
 * Calls the package manager's installPackage and deletePackage through reflection, since they are
 * not part of the public API, and turns their callbacks into blocking calls. Each call creates a
 * SettableFuture and hands it to an observer; the observer completes it from the callback. The
 * calling thread waits up to one hour for the integer return code. The reflected Method objects
 * are looked up on first use and kept in fields for later calls.
 */
package com.facebook.oxygen.installer.core;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LegacyPackageInstaller {

	/**
	 * One hour, i.e. 3,600,000 ms; after that install and delete give up with TimeoutException.
	 */
	private static final long TIMEOUT_MILLIS =
       TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
	private final PackageManager packageManager;
	/**
	 * Filled by the first invokeInstallPackage call and reused afterwards.
	 */
	private Method installPackageMethod;
	private Method deletePackageMethod;

	public LegacyPackageInstaller(final PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	/**
	 * Invokes the installPackage method on the package manager via reflection.
	 */
	private void invokeInstallPackage(
			final Uri uri,
			final IPackageInstallObserver observer,
			final int flags,
			final String installerPackageName)
			throws IllegalAccessException, NoSuchMethodException,
				   InvocationTargetException {
		// getMethod throws NoSuchMethodException if PackageManager has no public method with this
		// exact signature.
		if (this.installPackageMethod == null) {
			this.installPackageMethod = PackageManager.class.getMethod(
				"installPackage",
				Uri.class,
				IPackageInstallObserver.class,
				Integer.TYPE,
				String.class);

		}
		// An exception thrown inside installPackage reaches the caller wrapped in
		// InvocationTargetException.
		this.installPackageMethod.invoke(
			this.packageManager,
			uri,
			observer,
			flags,
			installerPackageName);
	}

	/**
	 * Invokes the deletePackage method on the package manager via reflection.
	 */
	private void invokeDeletePackage(
		  final String packageName,
		  final IPackageDeleteObserver observer,
		  final int flags) throws IllegalAccessException, NoSuchMethodException,
		  				    InvocationTargetException {
		if (this.deletePackageMethod == null) {
			this.deletePackageMethod = PackageManager.class.getMethod(
				"deletePackage",
				String.class,
				IPackageDeleteObserver.class,
				Integer.TYPE);
		}
		// The observer is only registered here; the result arrives later through packageDeleted.
		this.deletePackageMethod.invoke(this.packageManager, packageName, observer, flags);
	}

	/**
	 * Installs a new package on top of an existing package.
	 */
	public int install(
			final File stagingFile,
			final String installerPackageName) throws IllegalAccessException,
													  InterruptedException,
													  NoSuchMethodException,
													  InvocationTargetException,
													  ExecutionException,
													  TimeoutException {
		final SettableFuture<Integer> promise =
				SettableFuture.create();
		final InstallObserver callback = new InstallObserver(this, promise);

		// INSTALL_REPLACE_EXISTING lets the APK update an app that is already installed instead of
		// failing.
		invokeInstallPackage(
				Uri.fromFile(stagingFile),
				callback,
				PackageManager.INSTALL_REPLACE_EXISTING,
				installerPackageName);

		// Blocks the calling thread until InstallObserver sets the code; the Integer is unboxed to
		// the int return.
		return promise.get(LegacyPackageInstaller.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Deletes the specified package.
	 */
	public int delete(final String packageName)
			       throws IllegalAccessException, InterruptedException,
						  NoSuchMethodException, InvocationTargetException,
						  ExecutionException, TimeoutException {
		final SettableFuture<Integer> promise =
				SettableFuture.create();
		final DeleteObserver callback = new DeleteObserver(this, promise);

		// Flags 0: no extra delete options.
		invokeDeletePackage(packageName, callback, 0);

		return promise.get(LegacyPackageInstaller.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
	}
}
