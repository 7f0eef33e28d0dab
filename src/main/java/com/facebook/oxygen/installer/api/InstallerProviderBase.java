/*
 * BaseApiProvider's counterpart for providers served through query and update. onCreate checks
 * that the manifest registers this class for the authority with the expected read and write
 * permission. The first query or update builds the CallerResolver and, when a permission is
 * expected, the AppTypeIndex, then runs the subclass's initialize. Every query and update first
 * verifies the permission declaration and resolves the caller, refusing one that is not allowed,
 * then hands the CallerInfo to the subclass. Insert and delete are refused.
 */
package com.facebook.oxygen.installer.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.oxygen.installer.caller.AppTypeIndex;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.reporting.CrashReporter;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMultimap;

public abstract class InstallerProviderBase extends ContentProvider {

  private final String logTag;
  private final Uri authorityUri;
  private final Optional<String> permission;
  private final ImmutableMultimap callerList;
  private CallerResolver callerResolver;
  /** Null when no permission is expected. */
  private AppTypeIndex appTypeIndex;
  private boolean initialized;

  public InstallerProviderBase(
      String logTag, Uri authorityUri, Optional<String> permission, ImmutableMultimap callerList) {
    this.logTag = logTag;
    this.authorityUri = authorityUri;
    this.permission = permission;
    this.callerList = callerList;
  }

  protected abstract void initialize();

  protected abstract Cursor query(
      CallerInfo caller,
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder);

  protected abstract int update(
      CallerInfo caller, Uri uri, ContentValues values, String selection, String[] selectionArgs);

  @Override
  public final boolean onCreate() {
    final ProviderInfo info =
        getContext().getPackageManager().resolveContentProvider(authorityUri.getAuthority(), 0);
    if (info == null
        || !info.name.equals(getClass().getName())
        || (permission.isPresent()
            && (!permission.get().equals(info.readPermission)
                || !permission.get().equals(info.writePermission)))) {
      throw new IllegalStateException(
          "Provider '" + getClass().getName() + "' does not match the manifest for " + authorityUri);
    }
    return true;
  }

  private synchronized void ensureInitialized() {
    if (!initialized) {
      final PackageManager pm = getContext().getPackageManager();
      callerResolver = new CallerResolver(callerList, getContext(), pm);
      if (permission.isPresent()) {
        appTypeIndex = new AppTypeIndex(permission.get(), callerList.keySet(), pm);
      }
      initialize();
      initialized = true;
    }
  }

  private CallerInfo checkCaller() {
    ensureInitialized();
    if (appTypeIndex != null) {
      appTypeIndex.verifyPermissionDeclaration();
    }
    final CallerInfo caller = callerResolver.resolveCaller();
    if (!caller.allowed) {
      final SecurityException securityException = new SecurityException("Access denied.");
      CrashReporter.report(logTag + "_ACCESS_DENIED", caller.toString(), securityException);
      throw securityException;
    }
    return caller;
  }

  @Override
  public final Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return query(checkCaller(), uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public final int update(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return update(checkCaller(), uri, values, selection, selectionArgs);
  }

  @Override
  public final String getType(Uri uri) {
    return null;
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
