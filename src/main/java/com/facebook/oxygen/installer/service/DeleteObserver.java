package com.facebook.oxygen.installer.service;

import android.content.pm.IPackageDeleteObserver;

import com.google.a.d.a.p;

/**
 * Package manager delete observer.
 */
class DeleteObserver extends IPackageDeleteObserver.Stub {
  final PackageInstaller installer;
  final p future;

  DeleteObserver(PackageInstaller installer, p future) {
    this.installer = installer;
    this.future = future;
  }

  @Override
  public void packageDeleted(String packageName, int returnCode) {
    // Completes the future with the return code, unblocking the thread waiting in deleteApk.
    future.a(returnCode);
  }
}
