/*
 * Drives the installer's content-provider APIs under Robolectric by calling methods through the
 * ContentResolver, then checks the returned Bundle, the shadowed package manager and activity
 * manager, and the files left in the installer's private directories. Before each test, setUp
 * resets the installer's singletons, grants install and delete permissions and makes the
 * AppManager client the calling uid; some tests then switch the calling uid through ShadowBinder
 * to act as another client. Many failures come back as a string in the result rather than as
 * exceptions, so error reads that string and tests also use it as the assertion message. Install
 * calls depend on stage having first written an APK behind a staging uri.
 */
package com.facebook.oxygen.installer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.oxygen.installer.TestHost;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.signatures.KnownSignatures;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ApiProvidersTest {

  /**
   * A package that is not the caller, registered under uid 10200 by the delete, state and priority
   * tests so that those operations act on it.
   */
  private static final String TARGET = "com.example.app";

  /**
   * Set again in each setUp from boot, so no test sees another test's installer components.
   */
  private Application app;

  @Before
  public void setUp() {
    // boot runs first because it clears the installer singletons; the grants and the caller
    // registration below then apply to the fresh components built during this test.
    app = TestHost.boot();
    TestHost.grantInstallerPermissions();
    TestHost.callAsAppManager();
  }

  private Bundle call(Uri uri, String method, Bundle extras) {
    return app.getContentResolver().call(uri, method, null, extras);
  }

  /**
   * Defaults to the AppManager provider; other providers are reached through the Uri overload.
   */
  private Bundle call(String method, Bundle extras) {
    return call(ApiAuthorities.appManagerUri, method, extras);
  }

  /**
   * Takes alternating key and value arguments, so the count must be even. Integer values go in
   * with putInt, IntentSender values with putParcelable, and anything else, including null, goes
   * in with putString. For example, extras("package_name", "a", "state", 2) gives a string entry
   * and an int entry.
   */
  private static Bundle extras(Object... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) {
        bundle.putInt((String) keysAndValues[i], (Integer) value);
      } else if (value instanceof IntentSender) {
        bundle.putParcelable((String) keysAndValues[i], (IntentSender) value);
      } else {
        bundle.putString((String) keysAndValues[i], (String) value);
      }
    }
    return bundle;
  }

  private static String error(Bundle result) {
    // An empty string rather than null when no error came back, so the contains and startsWith
    // checks and assertion messages work on successful results too.
    return result.getString("installer_exception_string", "");
  }

  /** Acquires a staging uri and writes the APK to it through openFile, as a client does. */
  private String stage(String apkName) throws Exception {
    // The provider issues the uri first, and the APK bytes are then written to it in "w" mode.
    // Try-with-resources closes the stream, descriptor and client before the uri is returned, so
    // the write is finished before any install call reads it.
    String stagingUri = call("acquire_apk_staging_uri", null).getString("apk_staging_uri");
    Uri uri = Uri.parse(stagingUri);
    try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(uri);
        ParcelFileDescriptor fd = client.openFile(uri, "w");
        FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
      out.write(Files.readAllBytes(TestHost.apk(apkName).toPath()));
    }
    return stagingUri;
  }

  private File[] leftovers(String dir) {
    // Staged and sandboxed files live under a per-caller directory named by the calling uid.
    // listFiles gives null while that directory does not exist yet, so null is mapped to an empty
    // array to let counts be asserted before any staging.
    File uidDir = new File(app.getDir(dir, 0), Integer.toString(TestHost.APP_MANAGER_UID));
    File[] files = uidDir.listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void install_commitsSessionAndCleansUp() throws Exception {
    String stagingUri = stage("appmanager");

    Bundle result =
        call(
            "install",
            extras(
                "apk_staging_uri", stagingUri,
                "completion_callback", TestHost.clientSender("client.DONE"),
                "install_mode", PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                "package_name", InstallerPackageNames.appManagerPackageName));

    int sessionId = result.getInt("session_id");
    PackageInstaller.SessionInfo session =
        app.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
    // Fails with the installer's error text when no session was created.
    assertNotNull(error(result), session);
    assertEquals(InstallerPackageNames.appManagerPackageName, session.getAppPackageName());
    // After the commit, neither the staged copy nor the sandbox copy is left behind.
    assertEquals(0, leftovers("staging").length);
    assertEquals(0, leftovers("sandbox").length);
  }

  @Test
  public void installLegacy_reachesReflectiveInstall() throws Exception {
    Bundle result = call("install_legacy", extras("apk_staging_uri", stage("appmanager")));

    // A NoSuchMethodException is the expected outcome here: the test takes reaching the reflective
    // lookup under Robolectric as proof that staging and the checks before it passed.
    assertTrue(error(result), error(result).startsWith("java.lang.NoSuchMethodException"));
  }

  @Test
  public void installWithoutPermissionOrTrust_isRefused() throws Exception {
    // The APK named "other" is refused as untrusted even though the caller and permissions are set
    // up as for a successful install.
    Bundle untrusted = call("install", extras("apk_staging_uri", stage("other"), "completion_callback", TestHost.clientSender("client.DONE")));
    assertTrue(error(untrusted).startsWith("java.lang.SecurityException: Access denied: Untrusted apk."));

    // With INSTALL_PACKAGES revoked, the legacy install reports the missing permission, and
    // neither refusal leaves a sandbox file.
    shadowOf(app).denyPermissions(android.Manifest.permission.INSTALL_PACKAGES);
    Bundle noPermission = call("install_legacy", extras("apk_staging_uri", stage("appmanager")));
    assertTrue(error(noPermission).contains("INSTALL_PACKAGES permission was not granted."));
    assertEquals(0, leftovers("sandbox").length);
  }

  @Test
  public void cancelStaging_deletesStagedFile() throws Exception {
    String stagingUri = stage("appmanager");
    // Exactly one staged file exists before the cancel, so the zero count afterwards shows that
    // the cancel removed it.
    assertEquals(1, leftovers("staging").length);

    Bundle result = call("cancel_apk_staging_uri", extras("apk_staging_uri", stagingUri));

    assertTrue(result.isEmpty());
    assertEquals(0, leftovers("staging").length);
  }

  @Test
  public void stagingErrors_comeBackInResult() throws Exception {
    assertTrue(error(call("install_legacy", new Bundle())).contains("Apk staging uri is missing."));
    // The uri has the right shape but a foreign authority.
    assertTrue(
        error(call("install_legacy", extras("apk_staging_uri", "content://elsewhere/install/staging/1")))
            .contains("is invalid apk staging uri."));
    // The authority is right, but staging id 12345 was never issued.
    String unknown = ApiAuthorities.appManagerUri + "/install/staging/12345";
    assertTrue(
        error(call("install_legacy", extras("apk_staging_uri", unknown)))
            .contains("Staging ID does not exist: 12345"));
    // The APK is staged, yet install still needs a completion callback.
    assertTrue(
        error(call("install", extras("apk_staging_uri", stage("appmanager"))))
            .contains("Completion callback is missing."));
    // An empty package name counts as missing; an unknown method name with null extras is reported
    // as unsupported.
    assertTrue(error(call("delete", extras("package_name", ""))).contains("Package name is missing."));
    assertTrue(error(call("launch", null)).contains("launch not supported."));
  }

  @Test
  public void delete_uninstallsThroughSessionApiWithWrappedCallback() throws Exception {
    TestHost.addPackage(TARGET, 10200, KnownSignatures.septenarySigningCert);

    Bundle result = call("delete", extras("package_name", TARGET, "completion_callback", TestHost.clientSender("client.DONE")));

    assertTrue(error(result), result.isEmpty());
    // The status receiver that the installer handed to the session uninstall is not the client's
    // sender. Firing it makes the installer start a service with action request_complete and the
    // deleted package as a category.
    IntentSender statusReceiver =
        shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(TARGET);
    statusReceiver.sendIntent(app, 0, new Intent(), null, null);
    Intent wrapped = shadowOf(app).getNextStartedService();
    assertEquals("request_complete", wrapped.getAction());
    assertTrue(wrapped.hasCategory(TARGET));
  }

  @Test
  public void deleteLegacy_returnsObserverCode() throws Exception {
    TestHost.addPackage(TARGET, 10200, KnownSignatures.septenarySigningCert);
    // delete_legacy waits for the uninstall observer, so a host thread has to keep firing pending
    // uninstall callbacks or the call would not return. The thread is interrupted and joined
    // before asserting, so it cannot outlive the test.
    Thread host = TestHost.answerUninstalls();

    Bundle result = call("delete_legacy", extras("package_name", TARGET));

    host.interrupt();
    host.join();
    assertEquals(error(result), PackageManager.DELETE_SUCCEEDED, result.getInt("error_code"));
  }

  @Test
  public void setPackageStateAndProcessPriority() {
    TestHost.addPackage(TARGET, 10200, KnownSignatures.septenarySigningCert);
    // The package has two processes. The cached one is listed first and the ui process is
    // foreground; the reported priority is the foreground importance, so it is not just taken from
    // the first listed process.
    ActivityManager.RunningAppProcessInfo background =
        new ActivityManager.RunningAppProcessInfo(TARGET, 1, new String[] {TARGET});
    background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    ActivityManager.RunningAppProcessInfo foreground =
        new ActivityManager.RunningAppProcessInfo(TARGET + ":ui", 2, new String[] {TARGET});
    foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    shadowOf(app.getSystemService(ActivityManager.class))
        .setProcesses(Arrays.asList(background, foreground));

    Bundle result = call("set_package_state", extras("package_name", TARGET, "state", 2));

    assertTrue(error(result), result.isEmpty());
    // The requested state value 2 ends up as the package's enabled setting.
    assertEquals(2, app.getPackageManager().getApplicationEnabledSetting(TARGET));
    assertTrue(error(call("set_package_state", extras("package_name", TARGET))).contains("Package state is missing."));
    assertEquals(
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
        call("get_process_priority", extras("package_name", TARGET)).getInt("priority"));
  }

  @Test
  public void installerConfig_setsKillSwitchAndCrashReportComponent() {
    call("installer_config_set", extras("oculus_kill_switch_state", 1, "crash_report_switch_state", 0));

    Bundle config = call("installer_config_get", null);
    assertEquals(1, config.getInt("oculus_kill_switch_state"));
    assertEquals(0, config.getInt("crash_report_switch_state"));
    // Turning the kill switch on is also persisted in the killswitch preferences.
    assertTrue(app.getSharedPreferences("killswitch", 0).getBoolean("/killswitch/oculus/enabled", false));

    // This set call carries only the crash-report key; the kill switch still reads 1 afterwards,
    // so keys absent from a set leave their stored values alone.
    call("installer_config_set", extras("crash_report_switch_state", 1));
    config = call("installer_config_get", null);
    assertEquals(1, config.getInt("oculus_kill_switch_state"));
    assertEquals(1, config.getInt("crash_report_switch_state"));
  }

  @Test
  public void periodicWorkSelfClearAndDiagnostics() throws Exception {
    stage("appmanager");
    File stale = leftovers("staging")[0];
    // The first staged file is backdated by 2 days (2 × 24 × 3600 × 1000 = 172,800,000 ms). After
    // periodic_work, only the second, fresh file is left.
    stale.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
    stage("appmanager");

    call("periodic_work", null);
    assertEquals(1, leftovers("staging").length);
    assertFalse(stale.exists());

    call("self_clear_data", null);
    assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());

    call("diagnostics_mode_set", extras("state", 1));
    assertEquals(1, call("diagnostics_mode_get", null).getInt("state"));
    // A set call with no extras turns diagnostics mode back to 0.
    call("diagnostics_mode_set", null);
    assertEquals(0, call("diagnostics_mode_get", null).getInt("state"));
  }

  @Test
  public void oculusProvider_servesItsSetUntilKillSwitch() throws Exception {
    TestHost.callAsOculus();

    // The second client's provider serves config reads and staging, but not periodic_work.
    assertEquals(0, call(ApiAuthorities.oculusUri, "installer_config_get", null).getInt("oculus_kill_switch_state"));
    assertNotNull(call(ApiAuthorities.oculusUri, "acquire_apk_staging_uri", null).getString("apk_staging_uri"));
    assertTrue(error(call(ApiAuthorities.oculusUri, "periodic_work", null)).contains("periodic_work not supported."));

    // Only the AppManager caller sets the kill switch, so the uid is switched over and back.
    ShadowBinder.setCallingUid(TestHost.APP_MANAGER_UID);
    call("installer_config_set", extras("oculus_kill_switch_state", 1));
    ShadowBinder.setCallingUid(TestHost.OCULUS_UID);
    // Once the kill switch is on, the second provider throws instead of putting an error string in
    // the result.
    SecurityException refused =
        assertThrows(
            SecurityException.class,
            () -> call(ApiAuthorities.oculusUri, "installer_config_get", null));
    assertEquals("Access denied (kill switch).", refused.getMessage());
  }

  @Test
  public void stubProvider_setsOnlyTargetPackageState() {
    // The stub provider is called by a different package whose uid is 10300.
    TestHost.addPackage("com.example.firstparty", 10300, KnownSignatures.quinarySigningCert);
    ShadowBinder.setCallingUid(10300);
    String target = InstallerPackageNames.stubTargetPackageName;

    Bundle result = call(ApiAuthorities.stubUri, "set_package_state", extras("package_name", target, "state", 1));

    assertTrue(error(result), result.isEmpty());
    assertEquals(1, app.getPackageManager().getApplicationEnabledSetting(target));
    // Only the stub target package is accepted, and only with state 1; another package or state 2
    // is refused, and a missing state is reported.
    assertTrue(error(call(ApiAuthorities.stubUri, "set_package_state", extras("package_name", TARGET, "state", 1)))
        .contains("Access denied: packageName=" + TARGET));
    assertTrue(error(call(ApiAuthorities.stubUri, "set_package_state", extras("package_name", target, "state", 2)))
        .contains("Access denied: state = 2"));
    assertTrue(error(call(ApiAuthorities.stubUri, "set_package_state", extras("package_name", target)))
        .contains("State is not specified."));
    Uri file = Uri.withAppendedPath(ApiAuthorities.stubUri, "x");
    // Opening a file through the stub provider is unsupported.
    assertThrows(
        UnsupportedOperationException.class,
        () -> app.getContentResolver().acquireContentProviderClient(file).openFile(file, "r"));
  }

  @Test
  public void unlistedCaller_isRefused() {
    TestHost.addPackage("com.example.stranger", TestHost.STRANGER_UID, KnownSignatures.septenarySigningCert);
    ShadowBinder.setCallingUid(TestHost.STRANGER_UID);

    // A registered but unlisted caller gets a thrown SecurityException, not an error string.
    assertThrows(SecurityException.class, () -> call("installer_config_get", null));
  }
}
