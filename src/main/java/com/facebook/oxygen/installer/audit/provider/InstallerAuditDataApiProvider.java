/*
 * Exposes an audit data store through a content provider, handing the base class a required
 * permission and an allowed-caller list. initialize pulls the data store, error reporter and a URI
 * matcher for the audit authority from the shared component registry, and query and update rely on
 * these fields, which only initialize assigns. Both operations delegate to AuditUriHandler with
 * the same matcher and store. When the handler throws UnsupportedOperationException, the caller
 * and operation name are reported and the exception is rethrown.
 */
package com.facebook.oxygen.installer.audit.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.oxygen.common.audit.AuditDataStore;
import com.facebook.oxygen.common.audit.AuditUriHandler;
import com.facebook.oxygen.common.audit.ProviderErrorReporter;
import com.facebook.oxygen.installer.api.InstallerProviderBase;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.google.common.base.Optional;

/**
 * A content provider in the {@link ApiAuthorities#auditAuthority} authority that exposes the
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
        ApiAuthorities.auditUri,
        Optional.of(InstallerPackageNames.appManagerPermission),
        InstallerPackageNames.appManagerCallers);
  }

  @Override
  protected void initialize() {
    final InstallerComponents registry = InstallerComponents.getInstance(getContext());
    this.dataStore = registry.getDataStore();
    this.errorReporter = registry.getErrorReporter();
    // The matcher is built for the audit authority, so only URIs under that authority can match
    // the handler's routes.
    this.uriMatcher = AuditUriHandler.matcher(ApiAuthorities.auditAuthority);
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
      // The projection, selection, selection arguments and sort order are ignored, so the result
      // depends only on the URI and the store.
      return AuditUriHandler.query(uri, this.uriMatcher, this.dataStore);
    } catch (UnsupportedOperationException e) {
      // The report comes before the rethrow, so the caller still receives the failure.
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
      // The content values pass straight to the handler, and the selection arguments are ignored
      // here too.
      return AuditUriHandler.update(uri, this.uriMatcher, this.dataStore, values);
    } catch (UnsupportedOperationException e) {
      this.errorReporter.report(TAG, caller, "update");
      throw e;
    }
  }
}
