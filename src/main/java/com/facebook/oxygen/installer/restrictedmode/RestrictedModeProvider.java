/*
 * Abstract content provider that exposes the first_party and vr restricted-mode flags as cursor
 * rows and lets callers change them through update. Every query and update first runs
 * ensureInitialized, which builds state from the subclass's getPermission and getTrustedPackages.
 * It then runs refreshState, which checks the manifest permissions in debug builds and calls
 * AppTypeIndex.verifyPermissionDeclaration and CallerResolver.resolveCaller. update validates the ContentValues and
 * hands the change to the subclass's setAllowed, which decides what is permitted. The flags
 * themselves live in the process-wide RestrictedModeStore.
 */
package com.facebook.oxygen.installer.restrictedmode;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.oxygen.installer.caller.AppTypeIndex;
import com.facebook.oxygen.installer.caller.CallerResolver;
import com.facebook.oxygen.installer.config.BuildInfo;
import com.google.common.collect.Multimap;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class RestrictedModeProvider extends ContentProvider {

  /**
   * Set only after onInitialize and initState both return, so an exception during setup leaves it
   * false and the next call retries.
   */
  protected boolean initialized;
  protected RestrictedModeStore store;
  protected CallerResolver callerResolver;
  protected AppTypeIndex appTypeIndex;
  protected String permission;
  protected Multimap trustedPackages;

  public abstract String getPermission();

  public abstract Multimap getTrustedPackages();

  public abstract void setAllowed(String appType, boolean isAllowed);

  protected void onInitialize() {
    // Allow subclasses to provide their own extra initialization if needed.
  }

  /**
   * Setup runs on the first query or update, because onCreate builds nothing. It is synchronized
   * so two concurrent first calls cannot both run initState.
   */
  protected synchronized void ensureInitialized() {
    if (!initialized) {
      onInitialize();
      initState();
      initialized = true;
    }
  }

  /**
   * permission and trustedPackages are read from the subclass first because CallerResolver and
   * AppTypeIndex are constructed from them.
   */
  private void initState() {
    Context context = getContext();
    PackageManager packageManager = context.getPackageManager();
    trustedPackages = getTrustedPackages();
    permission = getPermission();
    store = RestrictedModeStore.getInstance(context);
    callerResolver = new CallerResolver(trustedPackages, context, packageManager);
    appTypeIndex = new AppTypeIndex(permission, trustedPackages.keySet(), packageManager);
  }

  /**
   * Runs before every query and update; a check that throws aborts the call before the store is
   * read or written.
   */
  private void refreshState() {
    verifyPermissions();
    appTypeIndex.verifyPermissionDeclaration();
    callerResolver.resolveCaller();
  }

  // In debug builds, the provider must be protected by the permission for both reads and writes.
  private void verifyPermissions() {
    if (BuildInfo.isDebug()) {
      Context context = getContext();
      PackageManager packageManager = context.getPackageManager();
      ComponentName componentName = new ComponentName(context, getClass());
      ProviderInfo providerInformation;
      try {
        providerInformation = packageManager.getProviderInfo(componentName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        throw new IllegalStateException("Provider is not defined in manifest.");
      }
      // readPermission and writePermission must both equal the getPermission string; a manifest
      // that declares only one of them fails here.
      if (!permission.equals(providerInformation.readPermission)
          || !permission.equals(providerInformation.writePermission)) {
        throw new IllegalArgumentException(
            "Provider must define permission in manifest: " + getClass());
      }
    }
  }

  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    writer.println("Debug: " + BuildInfo.isDebug());
    writer.println("Signature type: " + BuildInfo.getSignatureType());
  }

  @Override
  public final Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    ensureInitialized();
    refreshState();
    // Always two rows, whatever the uri, projection or selection. For example, with only the
    // first-party flag set the rows are first_party 1 and vr 0.
    MatrixCursor cursor = new MatrixCursor(new String[] {"type", "is_allowed"});
    cursor.addRow(new Object[] {"first_party", store.isFirstPartyUnrestricted() ? 1 : 0});
    cursor.addRow(new Object[] {"vr", store.isVrUnrestricted() ? 1 : 0});
    return cursor;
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
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ensureInitialized();
    refreshState();

    // Only an update with no selection is accepted; the uri is ignored.
    if (selection != null || selectionArgs != null) {
      throw new IllegalArgumentException("Unsupported arguments.");
    }

    if (!values.containsKey("type")) {
      throw new IllegalArgumentException("App type was not specified.");
    }
    if (!values.containsKey("is_allowed")) {
      throw new IllegalArgumentException("Is allowed state was not specified.");
    }

    String appType = values.getAsString("type");
    // getAsInteger gives null when the value cannot be read as an integer, and that case is
    // rejected below instead of throwing here.
    Integer isAllowed = values.getAsInteger("is_allowed");

    if (TextUtils.isEmpty(appType)) {
      throw new IllegalArgumentException("App type is null or empty.");
    }
    if (isAllowed == null) {
      throw new IllegalArgumentException("Is allowed state is invalid or not specified.");
    }

    // Any non-zero value means allowed, so 2 or -1 act like 1. The 1 is returned only when
    // setAllowed completes without throwing.
    setAllowed(appType, isAllowed != 0);
    return 1;
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
