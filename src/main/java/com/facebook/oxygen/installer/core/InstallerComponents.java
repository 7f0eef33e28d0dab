/*
 * Holds the installer's shared parts, built once per process from the application context: the
 * installation manager that stages and installs, the package state and process priority helpers,
 * the legacy package installer, APK storage, the trust checker, the system managers and the audit
 * store with its error reporter.
 */
package com.facebook.oxygen.installer.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.oxygen.common.audit.AuditDataStore;
import com.facebook.oxygen.common.audit.ProviderErrorReporter;
import com.facebook.oxygen.installer.restrictedmode.RestrictedModeStore;
import com.facebook.oxygen.installer.security.OzoneSignatureVerifier;
import com.facebook.oxygen.installer.security.VrSignatureVerifier;
import com.facebook.oxygen.installer.storage.ApkStorage;
import com.facebook.oxygen.installer.trust.TrustedApkChecker;

public class InstallerComponents {

  /**
   * Created on the first getInstance call and kept for the rest of the process. It is only read or
   * written inside the synchronized getInstance.
   */
  private static InstallerComponents instance;

  private final PackageManager packageManager;
  private final ActivityManager activityManager;
  private final ApkStorage apkStorage;
  private final LegacyPackageInstaller packageInstaller;
  private final TrustedApkChecker trustedApkChecker;
  private final InstallationManager installationManager;
  private final ApplicationStateManager packageStateManager;
  private final ProcessPriorityGetter processPriorityManager;
  private final AuditDataStore dataStore;
  private final ProviderErrorReporter errorReporter;

  /**
   * The order of assignments matters. packageManager must be set first because the legacy
   * installer, trust checker, installation manager and state manager all take it.
   * trustedApkChecker must exist before installationManager and packageStateManager, which share
   * that one checker. activityManager must be set before the process priority getter is built from
   * it.
   */
  private InstallerComponents(Context context) {
    packageManager = context.getPackageManager();
    // getSystemService returns Object, so the result is cast to the ActivityManager that
    // ACTIVITY_SERVICE names.
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    apkStorage = new ApkStorage(context);
    packageInstaller = new LegacyPackageInstaller(packageManager);
    trustedApkChecker =
        new TrustedApkChecker(
            context,
            packageManager,
            new VrSignatureVerifier(),
            new OzoneSignatureVerifier(),
            RestrictedModeStore.getInstance(context));
    installationManager =
        new InstallationManager(
            context, packageManager, packageInstaller, apkStorage, trustedApkChecker);
    // This is the same TrustedApkChecker instance that installationManager received, so both see
    // the same checker state.
    packageStateManager = new ApplicationStateManager(packageManager, trustedApkChecker);
    processPriorityManager = new ProcessPriorityGetter(activityManager);
    dataStore = new AuditDataStore(context);
    errorReporter = new ProviderErrorReporter();
  }

  /**
   * Synchronized so that two threads calling at once cannot both see null and build two sets of
   * components. After the first call, every call returns that first instance, whatever Context it
   * passes.
   */
  public static synchronized InstallerComponents getInstance(Context context) {
    if (instance == null) {
      // The application context is stored so that the process-long singleton keeps no reference to
      // the Activity or Service that happened to call first.
      instance = new InstallerComponents(context.getApplicationContext());
    }
    return instance;
  }

  public PackageManager getPackageManager() {
    return packageManager;
  }

  public ActivityManager getActivityManager() {
    return activityManager;
  }

  public ApkStorage getApkStorage() {
    return apkStorage;
  }

  public LegacyPackageInstaller getPackageInstaller() {
    return packageInstaller;
  }

  public TrustedApkChecker getTrustedApkChecker() {
    return trustedApkChecker;
  }

  public InstallationManager getInstallationManager() {
    return installationManager;
  }

  public ApplicationStateManager getPackageStateManager() {
    return packageStateManager;
  }

  public ProcessPriorityGetter getProcessPriorityManager() {
    return processPriorityManager;
  }

  public AuditDataStore getDataStore() {
    return dataStore;
  }

  public ProviderErrorReporter getErrorReporter() {
    return errorReporter;
  }
}
