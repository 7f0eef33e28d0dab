package com.facebook.oxygen.installer.audit.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.oxygen.common.audit.AuditDataStore;
import com.facebook.oxygen.common.audit.AuditUriHandler;
import com.facebook.oxygen.common.audit.ProviderErrorReporter;
import com.facebook.oxygen.common.security.caller.CallerInfo;
import com.facebook.oxygen.constants.installer.InstallerConstants;
import com.facebook.oxygen.installer.api.InstallerProviderBase;
import com.facebook.oxygen.installer.core.InstallerRegistry;
import com.facebook.oxygen.installer.permission.InstallerPermissionConfig;
import com.facebook.oxygen.sdk.api.provider.uri.UriFactory;
import com.google.common.a.g;

/**
 * A content provider in the {@link InstallerConstants#AUTHORITY} authority that exposes the
 * audit datastore through query and update calls.
 */
public class InstallerAuditDataApiProvider extends InstallerProviderBase {

  private static final String TAG = "audit_provider";

  private ProviderErrorReporter errorReporter;
  private AuditDataStore dataStore;
  private UriMatcher uriMatcher;

  public InstallerAuditDataApiProvider() {
    super(
        "InstallerAuditDataApiProvider",
        UriFactory.create(InstallerConstants.AUTHORITY),
        g.a(InstallerConstants.PERMISSION),
        InstallerPermissionConfig.PERMISSION);
  }

  @Override
  protected void initialize() {
    final InstallerRegistry registry = InstallerRegistry.get(getContext());
    this.dataStore = registry.dataStore();
    this.errorReporter = registry.errorReporter();
    this.uriMatcher = AuditUriHandler.matcher(InstallerConstants.AUTHORITY);
  }

  @Override
  protected Cursor query(
      CallerInfo caller,
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    try {
      return AuditUriHandler.query(uri, this.uriMatcher, this.dataStore);
    } catch (UnsupportedOperationException e) {
      this.errorReporter.report(TAG, caller, "query");
      throw e;
    }
  }

  @Override
  protected int update(
      CallerInfo caller,
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {
    try {
      return AuditUriHandler.update(uri, this.uriMatcher, this.dataStore, values);
    } catch (UnsupportedOperationException e) {
      this.errorReporter.report(TAG, caller, "update");
      throw e;
    }
  }
}
