/*
 * Receives the package manager's install callback and stores its return code in a SettableFuture,
 * which PackageInstaller.installApk waits on for up to an hour.
 */
package com.facebook.oxygen.installer.service;

import android.content.pm.IPackageInstallObserver;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Package manager install observer.
 */
class InstallObserver extends IPackageInstallObserver.Stub {
  final PackageInstaller installer;
  final SettableFuture<Integer> future;
  InstallObserver(PackageInstaller installer, SettableFuture<Integer> future) {
    this.installer = installer;
    this.future = future;
  }

  @Override
  public void packageInstalled(String name, int returnCode) {
    // The name argument is ignored.
    future.set(returnCode);
  }
}
