/*
 * Drives the audit-data provider through the ContentResolver. Each ContentValues pair passed to
 * update is stored as a key and value, and update returns how many were written; query returns the
 * stored entries as two-column rows. Other operations and paths throw and are reported through the
 * CrashReporter log. setUp resets the singletons and makes the AppManager client the caller, and
 * rows flattens a query into "key=value" text for comparison.
 */
package com.facebook.oxygen.installer.audit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.oxygen.installer.TestHost;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.signatures.KnownSignatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallerAuditDataApiProviderTest {

  private Application app;

  @Before
  public void setUp() {
    app = TestHost.boot();
    TestHost.callAsAppManager();
  }

  private int store(String key, String value) {
    ContentValues values = new ContentValues();
    values.put(key, value);
    // Returns the count that update reports.
    return app.getContentResolver().update(ApiAuthorities.auditUri, values, null, null);
  }

  private String rows() {
    StringBuilder rows = new StringBuilder();
    try (Cursor cursor = app.getContentResolver().query(ApiAuthorities.auditUri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        // Column 0 holds the key and column 1 the value. The trailing space is trimmed, and an
        // empty store gives "".
        rows.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(' ');
      }
    }
    return rows.toString().trim();
  }

  @Test
  public void update_storesEntriesAndReturnsCount() {
    ContentValues values = new ContentValues();
    values.put("last_install", "com.example.app");
    values.put("last_delete", "com.example.old");

    assertEquals(2, app.getContentResolver().update(ApiAuthorities.auditUri, values, null, null));
    // The expected text lists last_delete before last_install even though they were put in the
    // other order.
    assertEquals("last_delete=com.example.old last_install=com.example.app", rows());
  }

  @Test
  public void query_returnsEntriesWrittenBeforeProviderWasCreatedAgain() {
    store("last_install", "com.example.app");

    // A new process: a new provider and new components over the same storage.
    TestHost.boot();
    Robolectric.setupContentProvider(InstallerAuditDataApiProvider.class, ApiAuthorities.auditAuthority);

    assertEquals("last_install=com.example.app", rows());
  }

  @Test
  public void unknownUri_isReportedAndRefused() {
    Uri unknown = Uri.withAppendedPath(ApiAuthorities.auditUri, "secrets");

    assertThrows(
        UnsupportedOperationException.class,
        () -> app.getContentResolver().query(unknown, null, null, null, null));
    // Besides throwing, an unsupported query is logged under the CrashReporter tag with a message
    // naming the operation.
    assertTrue(ShadowLog.getLogsForTag("CrashReporter").get(0).msg.contains("audit_provider_UNSUPPORTED_query"));
    // insert and delete are refused even on the valid audit uri.
    assertThrows(
        UnsupportedOperationException.class,
        () -> app.getContentResolver().insert(ApiAuthorities.auditUri, new ContentValues()));
    assertThrows(
        UnsupportedOperationException.class,
        () -> app.getContentResolver().delete(ApiAuthorities.auditUri, null, null));
  }

  @Test
  public void unlistedCaller_isRefusedBeforeTheStore() {
    TestHost.addPackage("com.example.stranger", TestHost.STRANGER_UID, KnownSignatures.septenarySigningCert);
    ShadowBinder.setCallingUid(TestHost.STRANGER_UID);

    assertThrows(SecurityException.class, () -> store("last_install", "com.example.evil"));
    // The value never reaches the audit_data preferences, so the caller check runs before any
    // write.
    assertFalse(app.getSharedPreferences("audit_data", 0).contains("last_install"));
  }
}
