/*
 * Receives the package manager's delete callback and passes its return code into a SettableFuture,
 * which PackageInstaller.deleteApk blocks on.
 */
package com.facebook.oxygen.installer.service;

import android.content.pm.IPackageDeleteObserver;

import com.google.common.util.concurrent.SettableFuture;

/**
 * Package manager delete observer.
 */
class DeleteObserver extends IPackageDeleteObserver.Stub {
  final PackageInstaller installer;
  final SettableFuture<Integer> future;

  DeleteObserver(PackageInstaller installer, SettableFuture<Integer> future) {
    this.installer = installer;
    this.future = future;
  }

  @Override
  public void packageDeleted(String packageName, int returnCode) {
    // Completes the future and ignores the package name.
    future.set(returnCode);
  }
}
