/*
 * Drives the restricted-mode content provider through the ContentResolver under Robolectric.
 * Queries must report the first_party and vr flags held by RestrictedModeStore, each caller
 * identity may change only certain flags, and malformed updates are refused. setUp boots a fresh
 * host and makes the app manager the caller before every test. The update and rows helpers build
 * requests and flatten query results into short strings for the assertions. One test confirms that
 * a provider write is what TrustedApkChecker reads on its next install check.
 */
package com.facebook.oxygen.installer.restrictedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.oxygen.installer.TestHost;
import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.facebook.oxygen.installer.trust.SignatureSpec;
import com.facebook.oxygen.installer.trust.TrustedApkChecker;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestrictedModeProviderTest {

  private static final Uri APP_MANAGER = Uri.parse("content://com.facebook.system.restrictedmode.appmanager");
  private static final Uri OCULUS = Uri.parse("content://com.facebook.system.restrictedmode.oculus");

  private Application app;

  @Before
  public void setUp() {
    app = TestHost.boot();
    TestHost.callAsAppManager();
  }

  /**
   * Passing null for type or isAllowed leaves that key out of the values entirely, which is how
   * badInput_isRefused covers the missing-column cases. Returns the row count the provider
   * reports, which is 1 for a first_party switch.
   */
  private int update(Uri uri, String type, Integer isAllowed) {
    ContentValues values = new ContentValues();
    if (type != null) {
      values.put("type", type);
    }
    if (isAllowed != null) {
      values.put("is_allowed", isAllowed);
    }
    return app.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Each row becomes column0=column1 followed by a space, so a store with only vr set reads
   * "first_party=0 vr=1". The assertions therefore rely on the provider returning first_party
   * before vr. trim removes the trailing space.
   */
  private String rows(Uri uri) {
    StringBuilder rows = new StringBuilder();
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        rows.append(cursor.getString(0)).append('=').append(cursor.getInt(1)).append(' ');
      }
    }
    return rows.toString().trim();
  }

  @Test
  public void query_reportsBothFlagsFromStore() {
    // The flag is set on the store directly rather than through the provider, so the query result
    // shows the provider reads the store. The file check shows the store keeps the flag as a file
    // under the restricted_mode directory.
    RestrictedModeStore.getInstance(app).setVrUnrestricted(true);

    assertEquals("first_party=0 vr=1", rows(APP_MANAGER));
    assertTrue(new File(app.getDir("restricted_mode", 0), "vr-unrestricted").exists());
  }

  @Test
  public void appManager_switchesFirstPartyButOnlyClearsVr() {
    assertEquals(1, update(APP_MANAGER, "first_party", 1));
    assertEquals("first_party=1 vr=0", rows(APP_MANAGER));
    update(APP_MANAGER, "first_party", 0);
    // The app-manager caller may turn first_party on and off, but for vr it may only write 0. Here
    // vr is set to 1 on the store directly and cleared through the provider, and the later attempt
    // to write 1 throws SecurityException.
    RestrictedModeStore.getInstance(app).setVrUnrestricted(true);
    update(APP_MANAGER, "vr", 0);
    assertEquals("first_party=0 vr=0", rows(APP_MANAGER));

    assertThrows(SecurityException.class, () -> update(APP_MANAGER, "vr", 1));
  }

  @Test
  public void oculus_switchesVrOnly() {
    // After callAsOculus the roles reverse: this caller may set vr both ways but gets
    // SecurityException for first_party.
    TestHost.callAsOculus();

    update(OCULUS, "vr", 1);
    assertEquals("first_party=0 vr=1", rows(OCULUS));
    update(OCULUS, "vr", 0);
    assertEquals("first_party=0 vr=0", rows(OCULUS));
    assertThrows(SecurityException.class, () -> update(OCULUS, "first_party", 1));
  }

  @Test
  public void badInput_isRefused() {
    ContentValues values = new ContentValues();
    values.put("type", "vr");
    values.put("is_allowed", 0);
    // A selection clause is refused even though the values are valid. The later cases cover a
    // missing type, a missing is_allowed, an empty type and an unknown type name, and each must
    // throw IllegalArgumentException.
    assertThrows(
        IllegalArgumentException.class,
        () -> app.getContentResolver().update(APP_MANAGER, values, "type = ?", new String[] {"vr"}));
    assertThrows(IllegalArgumentException.class, () -> update(APP_MANAGER, null, 1));
    assertThrows(IllegalArgumentException.class, () -> update(APP_MANAGER, "vr", null));
    assertThrows(IllegalArgumentException.class, () -> update(APP_MANAGER, "", 1));
    assertThrows(IllegalArgumentException.class, () -> update(APP_MANAGER, "games", 1));
  }

  @Test
  public void firstPartyChange_isWhatTheNextInstallReads() throws Exception {
    TrustedApkChecker checker = InstallerComponents.getInstance(app).getTrustedApkChecker();
    File apk = TestHost.apk("firstparty");
    SignatureSpec none = SignatureSpec.ofNone();
    CallerResolver resolver =
        new CallerResolver(InstallerPackageNames.appManagerCallers, app, app.getPackageManager());
    // In a freshly booted host first_party is restricted, so the first-party apk is not granted.
    // The same checker instance grants it right after the provider write, with nothing rebuilt in
    // between.
    assertFalse(checker.shouldInstallApk(resolver.resolveCaller(), apk, none).isGranted());

    update(APP_MANAGER, "first_party", 1);

    assertTrue(checker.shouldInstallApk(resolver.resolveCaller(), apk, none).isGranted());
  }

  @Test
  public void permissionDeclaredByUnlistedPackage_isRefused() {
    // An unlisted package that declares the app-manager permission makes even a read of the
    // provider throw SecurityException, although the calling identity is still the app manager
    // from setUp.
    TestHost.addPackage("com.example.squatter", TestHost.STRANGER_UID, KnownSignatures.septenarySigningCert);
    TestHost.declarePermission(InstallerPackageNames.appManagerPermission, "com.example.squatter");

    assertThrows(SecurityException.class, () -> rows(APP_MANAGER));
  }
}
