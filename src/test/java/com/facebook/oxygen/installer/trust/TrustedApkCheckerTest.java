/*
 * Calls TrustedApkChecker directly, without Binder, to decide whether an install, delete or state
 * change is granted. The CallerInfo for each decision comes from CallerResolver or
 * FullPackageFilter for a chosen calling uid. Install decisions depend on the caller's trust, the
 * apk's signing certificate, an optional detached signature passed as a SignatureSpec, and the
 * first-party and vr flags in RestrictedModeStore. Both flags start restricted in each freshly
 * booted host. Many denials are checked through exact describe() strings, so those messages are
 * part of what the tests hold fixed.
 */
package com.facebook.oxygen.installer.trust;

import static com.facebook.oxygen.installer.TestHost.APP_MANAGER_UID;
import static com.facebook.oxygen.installer.TestHost.OCULUS_UID;
import static com.facebook.oxygen.installer.TestHost.STRANGER_UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.oxygen.installer.TestHost;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.contract.InstallerResults;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.restrictedmode.RestrictedModeStore;
import com.facebook.oxygen.installer.service.FullPackageFilter;
import com.facebook.oxygen.installer.signatures.KnownSignatures;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class TrustedApkCheckerTest {

  private Application app;
  private TrustedApkChecker checker;
  private RestrictedModeStore restrictedMode;

  @Before
  public void setUp() {
    app = TestHost.boot();
    checker = InstallerComponents.getInstance(app).getTrustedApkChecker();
    restrictedMode = RestrictedModeStore.getInstance(app);
  }

  /**
   * The Binder calling uid is set before resolving, so the resolver sees that uid as the caller. A
   * uid with no installed package, such as 4242 in the first test, makes resolveCaller throw
   * SecurityException.
   */
  private CallerInfo resolve(int uid) {
    ShadowBinder.setCallingUid(uid);
    return new CallerResolver(InstallerPackageNames.appManagerCallers, app, app.getPackageManager())
        .resolveCaller();
  }

  /**
   * Pairs callAsAppManager with resolution for APP_MANAGER_UID. The first test shows the result is
   * trusted, allowed and recognised by CallerRoles.isAppManager.
   */
  private CallerInfo appManager() {
    TestHost.callAsAppManager();
    return resolve(APP_MANAGER_UID);
  }

  @Test
  public void callerResolution_matchesListedCertificateAndPackage() {
    CallerInfo caller = appManager();
    assertTrue(caller.trusted && caller.allowed);
    assertEquals(InstallerPackageNames.appManagerPackageName, caller.packageName);
    assertTrue(CallerRoles.isAppManager(caller));

    // Listed package name, unlisted certificate.
    TestHost.addPackage(
        InstallerPackageNames.appManagerPackageName, STRANGER_UID, KnownSignatures.secondarySigningCert);
    // Trust needs both the package name and its certificate to match the list, so the listed name
    // under secondarySigningCert resolves as untrusted.
    assertFalse(resolve(STRANGER_UID).trusted);

    assertThrows(SecurityException.class, () -> resolve(4242));
  }

  @Test
  public void untrustedCaller_isDenied() throws Exception {
    TestHost.addPackage("com.example.stranger", STRANGER_UID, KnownSignatures.septenarySigningCert);
    CallerInfo stranger = resolve(STRANGER_UID);

    // Even for the first-party apk, a caller from an unlisted package is denied, and the reason
    // names the untrusted caller.
    AccessResult result = checker.shouldInstallApk(stranger, TestHost.apk("firstparty"), SignatureSpec.ofNone());

    assertTrue(result.isDenied());
    assertTrue(result.describe().contains("Untrusted caller"));
  }

  @Test
  public void firstPartyApk_grantedToAppManagerOnlyOutsideRestrictedMode() throws Exception {
    CallerInfo caller = appManager();
    File apk = TestHost.apk("firstparty");

    // In a fresh store first-party restricted mode is on, so the app manager is denied. After
    // setFirstPartyUnrestricted(true), the same call is granted.
    AccessResult restricted = checker.shouldInstallApk(caller, apk, SignatureSpec.ofNone());
    assertEquals("Access denied: First Party restricted mode is active.", restricted.describe());

    restrictedMode.setFirstPartyUnrestricted(true);
    assertTrue(checker.shouldInstallApk(caller, apk, SignatureSpec.ofNone()).isGranted());
  }

  @Test
  public void unsignedOrUnknownApk_isDenied() throws Exception {
    CallerInfo caller = appManager();
    // Restricted mode is lifted first so that the denials below come from the apk itself. One apk
    // has no signatures at all, and the other has a certificate the checker does not accept.
    restrictedMode.setFirstPartyUnrestricted(true);

    assertEquals(
        "Access denied: Package info has no signatures.",
        checker.shouldInstallApk(caller, TestHost.apk("unsigned"), SignatureSpec.ofNone()).describe());
    assertEquals(
        "Access denied: Untrusted apk.",
        checker.shouldInstallApk(caller, TestHost.apk("other"), SignatureSpec.ofNone()).describe());
  }

  @Test
  public void ozoneApk_grantedOnlyWithValidDetachedSignature() throws Exception {
    CallerInfo caller = appManager();
    restrictedMode.setFirstPartyUnrestricted(true);
    File apk = TestHost.apk("other");

    // With no detached signature this apk is denied as untrusted, but a signature made over this
    // exact file grants it. A signature made over a different file, or an arbitrary two-byte
    // array, is denied.
    assertTrue(checker.shouldInstallApk(caller, apk, SignatureSpec.ofOzone(TestHost.ozoneSign(apk))).isGranted());
    byte[] otherFileSignature = TestHost.ozoneSign(TestHost.apk("vr"));
    assertTrue(checker.shouldInstallApk(caller, apk, SignatureSpec.ofOzone(otherFileSignature)).isDenied());
    assertTrue(checker.shouldInstallApk(caller, apk, SignatureSpec.ofOzone(new byte[] {1, 2})).isDenied());
  }

  @Test
  public void vrApk_grantedToOculusOnlyOutsideVrRestrictedMode() throws Exception {
    // This caller is resolved against oculusCallers rather than appManagerCallers, with OCULUS_UID
    // as the calling uid. It is denied the vr apk until setVrUnrestricted(true).
    TestHost.callAsOculus();
    ShadowBinder.setCallingUid(OCULUS_UID);
    CallerInfo oculus =
        new CallerResolver(InstallerPackageNames.oculusCallers, app, app.getPackageManager())
            .resolveCaller();
    File apk = TestHost.apk("vr");

    assertEquals(
        "Access denied: VR restricted mode is active.",
        checker.shouldInstallApk(oculus, apk, SignatureSpec.ofNone()).describe());
    restrictedMode.setVrUnrestricted(true);
    assertTrue(checker.shouldInstallApk(oculus, apk, SignatureSpec.ofNone()).isGranted());
  }

  @Test
  public void missingPackage_deleteGrantedButStateChangeDenied() {
    CallerInfo caller = appManager();

    // A missing package is handled differently per action: deleting it is granted, while changing
    // its state is denied with the package name in the reason.
    assertTrue(checker.shouldDeletePackage(caller, "com.example.gone").isGranted());
    assertEquals(
        "Access denied: Package does not exist: com.example.gone",
        checker.shouldChangeStateOfPackage(caller, "com.example.gone", 1).describe());
  }

  @Test
  public void deleteGrants_reservedPrefixesAndInstallerInstalledPackages() {
    CallerInfo caller = appManager();
    // All three packages share one certificate but differ in name and recorded installer. One has
    // a reserved name prefix, one has its installer set to InstallerResults.systemPackageName, and
    // one has neither; only the last is denied.
    TestHost.addPackage("com.instagram.lite", 10200, KnownSignatures.secondarySigningCert);
    TestHost.addPackage("com.example.mine", 10201, KnownSignatures.secondarySigningCert);
    TestHost.addPackage("com.example.theirs", 10202, KnownSignatures.secondarySigningCert);
    app.getPackageManager()
        .setInstallerPackageName("com.example.mine", InstallerResults.systemPackageName);

    assertTrue(checker.shouldDeletePackage(caller, "com.instagram.lite").isGranted());
    assertTrue(checker.shouldDeletePackage(caller, "com.example.mine").isGranted());
    assertEquals(
        "Access denied: Untrusted apk.",
        checker.shouldDeletePackage(caller, "com.example.theirs").describe());
  }

  @Test
  public void stubListedCaller_mayEnableButNotDisableAppManager() {
    // The app-manager package is installed under its primary certificate, and the caller at uid
    // 10300 is resolved by FullPackageFilter rather than a listed CallerResolver. That caller may
    // enable the app-manager package but not disable it.
    TestHost.addPackage(
        InstallerPackageNames.appManagerPackageName, APP_MANAGER_UID, KnownSignatures.primarySigningCert);
    TestHost.addPackage("com.example.firstparty", 10300, KnownSignatures.quinarySigningCert);
    ShadowBinder.setCallingUid(10300);
    CallerInfo caller = new FullPackageFilter(app, app.getPackageManager()).resolveCaller();

    assertTrue(
        checker
            .shouldChangeStateOfPackage(
                caller,
                InstallerPackageNames.appManagerPackageName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            .isGranted());
    assertTrue(
        checker
            .shouldChangeStateOfPackage(
                caller,
                InstallerPackageNames.appManagerPackageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
            .isDenied());
  }

  @Test
  public void permissionDeclaredByUnlistedPackage_isRefused() {
    // An unlisted package declaring the app-manager permission makes the app-manager provider call
    // throw SecurityException, even though the caller is the app manager.
    TestHost.callAsAppManager();
    TestHost.addPackage("com.example.squatter", STRANGER_UID, KnownSignatures.secondarySigningCert);
    TestHost.declarePermission(InstallerPackageNames.appManagerPermission, "com.example.squatter");

    assertThrows(
        SecurityException.class,
        () ->
            app.getContentResolver()
                .call(ApiAuthorities.appManagerUri, "get_process_priority", null, new Bundle()));
  }
}
