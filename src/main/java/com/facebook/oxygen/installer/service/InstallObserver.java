package com.facebook.oxygen.installer.service;

import android.content.pm.IPackageInstallObserver;

import com.google.a.d.a.p;

/**
 * Package manager install observer.
 */
class InstallObserver extends IPackageInstallObserver.Stub {
  final PackageInstaller installer;
  final p future;
  InstallObserver(PackageInstaller installer, p future) {
    this.installer = installer;
    this.future = future;
  }

  @Override
  public void packageInstalled(String name, int returnCode) {
    // Completes the future with the return code, unblocking the thread waiting in installApk.
    future.a(returnCode);
  }
}
