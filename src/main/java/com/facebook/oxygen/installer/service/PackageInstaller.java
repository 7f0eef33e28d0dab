/*
 * Installs and removes packages by calling PackageManager's installPackage and deletePackage
 * through reflection, and turns their asynchronous observer callbacks into blocking calls.
 * installApk and deleteApk each create a SettableFuture, hand it to a new observer, start the
 * operation and wait up to one hour for the return code that the observer sets. The Method objects
 * that reflection looks up are cached in fields after first use. The two permission checks test
 * whether this process itself holds the install or delete permission.
 */
package com.facebook.oxygen.installer.service;

import android.content.Context;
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

/**
 * Reflection based package installer and deleter.
 */
public class PackageInstaller {
  private static final String TAG = PackageInstaller.class.getSimpleName();
  /**
   * One hour in milliseconds: 1 h converts to 3,600,000 ms.
   */
  private static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.HOURS);

  private final Context context;
  private final PackageManager packageManager;

  private Method installPackageMethod;
  private Method deletePackageMethod;

  public PackageInstaller(Context context, PackageManager packageManager) {
    this.context = context;
    this.packageManager = packageManager;
  }

  private void invokeInstallPackage(
      Uri packageUri,
      IPackageInstallObserver observer,
      int flags,
      String installerPackageName)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // The method is looked up once and then reused, and getMethod throws NoSuchMethodException
    // when PackageManager has no public method with this signature.
    if (installPackageMethod == null) {
      installPackageMethod = PackageManager.class.getMethod(
          "installPackage",
          Uri.class,
          IPackageInstallObserver.class,
          int.class,
          String.class);
    }
    // An exception thrown inside installPackage arrives wrapped in InvocationTargetException.
    installPackageMethod.invoke(
        packageManager,
        packageUri,
        observer,
        flags,
        installerPackageName);
  }

  private void invokeDeletePackage(
      String packageName,
      IPackageDeleteObserver observer,
      int flags)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    if (deletePackageMethod == null) {
      deletePackageMethod = PackageManager.class.getMethod(
          "deletePackage",
          String.class,
          IPackageDeleteObserver.class,
          int.class);
    }
    deletePackageMethod.invoke(
        packageManager,
        packageName,
        observer,
        flags);
  }

  public int installApk(File file, String installerPackageName)
      throws IllegalAccessException, InterruptedException, NoSuchMethodException,
      InvocationTargetException, ExecutionException, TimeoutException {
    SettableFuture<Integer> future = SettableFuture.create();
    InstallObserver observer = new InstallObserver(this, future);
    invokeInstallPackage(
        Uri.fromFile(file),
        observer,
        PackageManager.INSTALL_REPLACE_EXISTING,
        installerPackageName);
    // Blocks until the observer sets the code, and if no callback arrives within TIMEOUT_MS, get
    // throws TimeoutException.
    return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }

  public int deleteApk(String packageName)
      throws IllegalAccessException, InterruptedException, NoSuchMethodException,
      InvocationTargetException, ExecutionException, TimeoutException {
    SettableFuture<Integer> future = SettableFuture.create();
    invokeDeletePackage(packageName, new DeleteObserver(this, future), 0);
    // Same wait as installApk: it returns the observer's code or throws TimeoutException after one
    // hour.
    return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }

  public boolean hasInstallPermission() {
    // Checks the permission for this process's own pid and uid, not for a binder caller.
    return PackageManager.PERMISSION_GRANTED ==
        context.checkPermission(
            "android.permission.INSTALL_PACKAGES",
            android.os.Process.myPid(),
            android.os.Process.myUid());
  }

  public boolean hasDeletePermission() {
    return PackageManager.PERMISSION_GRANTED ==
        context.checkPermission(
            "android.permission.DELETE_PACKAGES",
            android.os.Process.myPid(),
            android.os.Process.myUid());
  }
}
