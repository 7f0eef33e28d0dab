/*
 * Base for content providers that expose the installer API through call and openFile. onCreate
 * only checks this class's manifest entry. CallerResolver and the permission AppTypeIndex are
 * built lazily, under a synchronized guard, on the first call or openFile. Every entry point then
 * runs checkCaller, which can throw SecurityException, before handing a resolved CallerInfo to the
 * subclass's handleCall or handleOpenFile. All other ContentProvider operations report the calling
 * package and throw UnsupportedOperationException; getType alone just returns null.
 */
package com.facebook.oxygen.installer.api;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.reporting.CrashReporter;
import com.facebook.oxygen.installer.caller.AppTypeIndex;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.caller.CallerResolver;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the installer's API content providers.
 */
public abstract class BaseApiProvider extends ContentProvider {

  private final String logTag;
  private final String authority;
  private final Uri authorityUri;
  /**
   * Given by the subclass. When expectedPermission.isPresent() is true, its value from get() is the
   * permission name that is compared with the manifest and passed to AppTypeIndex.
   */
  private final Optional<String> expectedPermission;
  private final ImmutableMultimap callerAllowlist;
  /**
   * Set by initializeComponents inside ensureInitialized, and null until the first call or
   * openFile.
   */
  private CallerResolver callerResolver;
  /**
   * Holds an AppTypeIndex only when expectedPermission.isPresent() is true; checkCaller reads it on every
   * check.
   */
  private Optional<AppTypeIndex> permissionVerifier;
  /**
   * Guarded by the lock in ensureInitialized. It is set only after onInitialize returns, so an
   * exception there leaves it false and the next call tries again.
   */
  private boolean initialized;

  public BaseApiProvider(
      String logTag,
      String authority,
      Optional<String> expectedPermission,
      ImmutableMultimap callerAllowlist) {
    this.logTag = logTag;
    this.authority = authority;
    // Built once from the authority; getAuthorityUri always returns this same instance.
    this.authorityUri = Uri.parse("content://" + authority);
    this.expectedPermission = expectedPermission;
    this.callerAllowlist = callerAllowlist;
  }

  /**
   * Synchronized so that concurrent binder threads initialize only once; later calls return at the
   * flag check but still take the lock.
   */
  private synchronized void ensureInitialized() {
    if (initialized) {
      return;
    }
    Logger.debug(logTag, "maybeInitialize(): initializing.");
    initializeComponents();
    onInitialize();
    initialized = true;
    Logger.debug(logTag, "maybeInitialize(): initialization done.");
  }

  /**
   * Builds the CallerResolver from the allowlist, Context and PackageManager. An AppTypeIndex is
   * made from the permission name and callerAllowlist.keySet() only when expectedPermission.isPresent() is
   * true; otherwise permissionVerifier stays Optional.absent().
   */
  private void initializeComponents() {
    final Context context = getContext();
    final PackageManager pm = context.getPackageManager();

    callerResolver = new CallerResolver(callerAllowlist, context, pm);

    // AppType index is used only for permission verification.
    permissionVerifier = Optional.absent();
    if (expectedPermission.isPresent()) {
      final AppTypeIndex index =
          new AppTypeIndex(expectedPermission.get(), callerAllowlist.keySet(), pm);
      permissionVerifier = Optional.of(index);
    }
  }

  /**
   * Order matters. The permission declaration is verified first, then the caller is resolved and
   * must be allowed, and only then is the kill switch checked. So a disallowed caller is reported
   * as API_ACCESS_DENIED even while the switch is on. Each refusal is reported to CrashReporter
   * with the caller before the SecurityException is thrown.
   */
  private CallerInfo checkCaller() {
    Logger.debug(logTag, "checkPermissions()");
    if (permissionVerifier.isPresent()) {
      Logger.debug(
          logTag,
          "checkPermissions(): verifying permission declaration of '%s'",
          expectedPermission.get());
      final AppTypeIndex appTypeIndex = permissionVerifier.get();
      // Runs on every check, not once at initialization.
      appTypeIndex.verifyPermissionDeclaration();
    }
    final CallerInfo caller = callerResolver.resolveCaller();
    Logger.debug(logTag, "checkPermissions(): caller %s", caller);
    if (!caller.allowed) {
      final SecurityException securityException = new SecurityException("Access denied.");
      CrashReporter.report("API_ACCESS_DENIED", caller.toString(), securityException);
      throw securityException;
    }
    if (isKillSwitchEnabled()) {
      final SecurityException securityException =
          new SecurityException("Access denied (kill switch).");
      CrashReporter.report("API_KILL_SWITCH_ACCESS_DENIED", caller.toString(), securityException);
      throw securityException;
    }
    return caller;
  }

  /**
   * Verifies that the authority info in the manifest matches the one in the code.
   */
  private void validateManifest() {
    Logger.debug(logTag, "throwIfMismatchWithManifest()");

    final String providerName = getClass().getName();
    final Context context = getContext();
    final PackageManager pm = context.getPackageManager();

    // Looks up the provider the system has registered for this authority. It throws
    // IllegalStateException, failing onCreate, when no provider is found or when a different class
    // is registered. When a permission is expected, a read or write permission that differs also
    // throws.
    final ProviderInfo info = pm.resolveContentProvider(authority, 0);

    if (info == null) {
      final String message =
          String.format(
              "Provider authority '%s' for provider '%s' is not found in manifest.",
              authority, providerName);
      Logger.error(logTag, message);
      throw new IllegalStateException(message);
    }

    // getClass().getName() gives the runtime class, so each subclass must be the class declared
    // for its own authority.
    if (!info.name.equals(providerName)) {
      final String message =
          String.format(
              "Authority '%s' points to a different provider class '%s' (expected '%s')",
              authority, info.name, providerName);
      Logger.error(logTag, message);
      throw new IllegalStateException(message);
    }

    if (expectedPermission.isPresent()) {
      final String expectedPermissionName = expectedPermission.get();
      // Read and write permission are each tested against the same expected name, and either
      // mismatch throws.
      if (!Objects.equal(info.readPermission, expectedPermissionName)) {
        final String message =
            String.format(
                "Provider '%s' has unexpected read permission '%s' (expected '%s')",
                providerName, info.readPermission, expectedPermissionName);
        Logger.error(logTag, message);
        throw new IllegalStateException(message);
      }
      if (!Objects.equal(info.writePermission, expectedPermissionName)) {
        final String message =
            String.format(
                "Provider '%s' has unexpected write permission '%s' (expected '%s')",
                providerName, info.writePermission, expectedPermissionName);
        Logger.error(logTag, message);
        throw new IllegalStateException(message);
      }
    }
  }

  protected abstract Bundle handleCall(
      CallerInfo caller, String method, String arg, Bundle extras);

  protected abstract ParcelFileDescriptor handleOpenFile(
      CallerInfo caller, Uri uri, String mode);

  protected final String getAuthority() {
    return authority;
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public ContentProviderResult[] applyBatch(
      ArrayList<ContentProviderOperation> operations) {
    Logger.debug(logTag, "applyBatch()");
    // Reports the caller, then throws. Unlike the other refused operations, applyBatch is not
    // final, so a subclass may override it.
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  protected final Uri getAuthorityUri() {
    return authorityUri;
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final int bulkInsert(Uri uri, ContentValues[] values) {
    Logger.debug(logTag, "bulkInsert()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /**
   * Reports without throwing; every caller of this method throws right after. The package name
   * comes from the Binder calling uid, and getNameForUid may give null for an unknown uid, which
   * is then appended as "null".
   */
  protected void rejectUnexpectedCall() {
    final PackageManager pm = getContext().getPackageManager();
    final int uid = Binder.getCallingUid();
    final String packageName = pm.getNameForUid(uid);
    CrashReporter.report(
        "API_UNEXPECTED_METHOD",
        "Unexpected API method was called." + packageName,
        new UnsupportedOperationException(packageName));
  }

  /** This is usually an entry point used to communicate with installer. */
  @Override
  public final Bundle call(String method, String arg, Bundle extras) {
    // Builds a string map of extras only when verbose logging is on. Each value becomes text by
    // concatenation, so a null value shows as "null".
    if (Logger.isLoggable(logTag, Log.VERBOSE)) {
      Map<String, String> extraRepresentation = null;
      if (extras != null) {
        extraRepresentation = new HashMap<>();
        for (String key : extras.keySet()) {
          final String value = "" + extras.get(key);
          extraRepresentation.put(key, value);
        }
      }
      Logger.verbose(
          logTag, "call(): method=%s, arg=%s, extras=%s", method, arg, extraRepresentation);
    }
    // Initialization must come before checkCaller, because checkCaller uses callerResolver and
    // permissionVerifier, which are null until then.
    ensureInitialized();
    // checkCaller runs before handleCall and throws on refusal, so the subclass only ever sees
    // allowed callers. extras may be null as given by the client.
    return handleCall(checkCaller(), method, arg, extras);
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final Uri canonicalize(Uri uri) {
    Logger.debug(logTag, "canonicalize()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** Returns whether API access is disabled by a kill switch. */
  protected boolean isKillSwitchEnabled() {
    return false;
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    Logger.debug(logTag, "delete()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  protected abstract void onInitialize();

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
    Logger.debug(logTag, "getStreamTypes()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getType(Uri uri) {
    // Returns null without reporting, unlike the other unsupported operations.
    Logger.debug(logTag, "getType()");
    return null;
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    Logger.debug(logTag, "insert()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /**
   * Validates the manifest declaration of this provider. Initialization is done lazily, when the
   * first method handler is called.
   */
  @Override
  public final boolean onCreate() {
    Logger.debug(logTag, "onCreate()");
    // A manifest mismatch throws here, so the problem shows when the provider is created rather
    // than on first use.
    validateManifest();
    // Initialization is done lazily, not upon the onCreate invocation
    return false;
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final AssetFileDescriptor openAssetFile(Uri uri, String mode) {
    Logger.debug(logTag, "openAssetFile()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  @Override
  public final AssetFileDescriptor openAssetFile(
      Uri uri, String mode, CancellationSignal signal) {
    Logger.debug(logTag, "openAssetFile()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** This method is the entry point to receive and send files. */
  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) {
    Logger.debug(logTag, "openFile(): uri=%s, mode=%s", uri, mode);
    ensureInitialized();
    // handleOpenFile receives the CallerInfo from checkCaller, so a refused caller never reaches
    // it.
    return handleOpenFile(checkCaller(), uri, mode);
  }

  /** Checks the caller before delegating to {@link #openFile(Uri, String)}. */
  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
    // The caller is checked here and then again inside openFile(uri, mode); the CancellationSignal
    // is not passed on.
    ensureInitialized();
    checkCaller();
    return openFile(uri, mode);
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final AssetFileDescriptor openTypedAssetFile(
      Uri uri, String mimeTypeFilter, Bundle opts) {
    Logger.debug(logTag, "openTypedAssetFile()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final AssetFileDescriptor openTypedAssetFile(
      Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) {
    Logger.debug(logTag, "openTypedAssetFile()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Logger.debug(logTag, "query()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder,
      CancellationSignal cancellationSignal) {
    Logger.debug(logTag, "query()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final Uri uncanonicalize(Uri uri) {
    Logger.debug(logTag, "uncanonicalize()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  /** In this implementation, this method is not expected to be called. */
  @Override
  public final int update(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Logger.debug(logTag, "update()");
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }
}
