package com.facebook.oxygen.installer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.logging.LoggerSetup;
import com.facebook.oxygen.installer.restrictedmode.RestrictedModeStore;
import com.facebook.oxygen.installer.signatures.KnownSignatures;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: a fresh installer, client packages, permissions and test APKs. */
public final class TestHost {

  public static final int APP_MANAGER_UID = 10100;
  public static final int OCULUS_UID = 10101;
  public static final int STRANGER_UID = 10102;
  public static final String OCULUS_PACKAGE = "com.oculus.client";

  /** Clears the installer's process-wide singletons so that each test starts anew. */
  public static Application boot() {
    ReflectionHelpers.setStaticField(InstallerComponents.class, "instance", null);
    ReflectionHelpers.setStaticField(RestrictedModeStore.class, "instance", null);
    LoggerSetup.setDiagnosticsModeEnabled(false);
    return RuntimeEnvironment.getApplication();
  }

  public static void grantInstallerPermissions() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.INSTALL_PACKAGES, Manifest.permission.DELETE_PACKAGES);
  }

  /** Registers an installed package with its uid, signing certificate and installed APK path. */
  public static PackageInfo addPackage(String packageName, int uid, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.signatures = signature == null ? null : new Signature[] {signature};
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = uid;
    info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setPackagesForUid(uid, packageName);
    return info;
  }

  public static void declarePermission(String permission, String packageName) {
    PermissionInfo info = new PermissionInfo();
    info.name = permission;
    info.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
  }

  /** The AppManager client is installed, declares its permission and is the caller. */
  public static void callAsAppManager() {
    addPackage(
        InstallerPackageNames.appManagerPackageName,
        APP_MANAGER_UID,
        KnownSignatures.primarySigningCert);
    declarePermission(
        InstallerPackageNames.appManagerPermission, InstallerPackageNames.appManagerPackageName);
    ShadowBinder.setCallingUid(APP_MANAGER_UID);
  }

  /** The Oculus client is installed, declares its permission and is the caller. */
  public static void callAsOculus() {
    addPackage(OCULUS_PACKAGE, OCULUS_UID, KnownSignatures.senarySigningCert);
    declarePermission(InstallerPackageNames.oculusPermission, OCULUS_PACKAGE);
    ShadowBinder.setCallingUid(OCULUS_UID);
  }

  /**
   * A client's broadcast IntentSender for the action. The host's part: its creator, which the
   * host's activity manager would report.
   */
  public static IntentSender clientSender(String action) {
    Application app = RuntimeEnvironment.getApplication();
    IntentSender sender = PendingIntent.getBroadcast(app, 0, new Intent(action), 0).getIntentSender();
    ReflectionHelpers.setField(
        sender,
        "mCachedInfo",
        new ActivityManager.PendingIntentInfo(
            app.getPackageName(), APP_MANAGER_UID, false, ActivityManager.INTENT_SENDER_BROADCAST));
    return sender;
  }

  /**
   * The host reports pending uninstalls from another thread while the installer waits; interrupt
   * the returned thread when done.
   */
  public static Thread answerUninstalls() {
    Thread host =
        new Thread(
            () -> {
              try {
                while (true) {
                  Thread.sleep(50);
                  shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                      .doPendingUninstallCallbacks();
                }
              } catch (InterruptedException e) {
                // Done.
              }
            });
    host.start();
    return host;
  }

  /** Copies a test APK from the test data to a file. */
  public static File apk(String name) throws Exception {
    File file = File.createTempFile("apk-" + name, ".apk");
    try (InputStream in = TestHost.class.getResourceAsStream("/apks/" + name + ".apk")) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return file;
  }

  /** A detached Ozone signature over the file, made with the test Ozone key. */
  public static byte[] ozoneSign(File file) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = TestHost.class.getResourceAsStream("/keys.p12")) {
      keyStore.load(in, "installer".toCharArray());
    }
    java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
    signer.initSign((PrivateKey) keyStore.getKey("ozone", "installer".toCharArray()));
    signer.update(Files.readAllBytes(file.toPath()));
    return signer.sign();
  }

  private TestHost() {}
}
