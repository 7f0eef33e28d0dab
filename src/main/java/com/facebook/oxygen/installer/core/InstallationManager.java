/*
 * Runs the installer service's package operations for a caller: staging files, installs,
 * uninstalls and permission checks. A caller first calls acquireStagingId to create an empty
 * per-uid file, fills it through openStagingFile, then passes the ID to installPackage or
 * installPackageLegacy. Each install moves the staged file into a sandbox, checks this process's
 * INSTALL_PACKAGES permission, asks TrustedApkChecker to allow it, installs, and deletes the
 * sandboxed copy. The session path commits through PackageInstaller and reports through an
 * IntentSender. The legacy path blocks on LegacyPackageInstaller for a numeric code. Staging IDs
 * come from a counter in SharedPreferences guarded by a lock shared by all instances.
 */
package com.facebook.oxygen.installer.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import com.facebook.oxygen.installer.contract.ErrorCodes;
import com.facebook.oxygen.installer.logging.LoggerSetup;
import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.storage.ApkStorage;
import com.facebook.oxygen.installer.trust.AccessResult;
import com.facebook.oxygen.installer.trust.SignatureSpec;
import com.facebook.oxygen.installer.trust.TrustedApkChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class InstallationManager {

  private static final String TAG =
    "InstallationManager";
  private static final String PREFS =
    "installation_manager";
  /**
   * Key of the staging counter in the PREFS file; the stored value is the upper half of the next
   * staging ID.
   */
  private static final String PREFS_STAGING_COUNTER_NAME =
    "/install/staging/counter";
  /**
   * generateStagingId tries editor.commit() this many times before giving up with
   * IllegalStateException.
   */
  private static final int COMMIT_MAX_ATTEMPTS =
    3;
  /**
   * Static, so every instance in the process serialises on it, and two threads cannot read the
   * same counter value and hand out the same upper half.
   */
  private static final Object LOCK =
    new Object();
  private final Context context;
  private final PackageManager packageManager;
  /**
   * Source of the lower 32 bits of each staging ID.
   */
  private final SecureRandom random;
  /**
   * Legacy installer that blocks until the package manager reports a result; used only by the
   * *Legacy methods.
   */
  private final LegacyPackageInstaller installer;
  private final SharedPreferences prefs;
  /**
   * Maps a caller uid and file name to a staging file and moves staged files into the sandbox.
   */
  private final ApkStorage apkStorage;
  private final TrustedApkChecker trustedApkChecker;

  public InstallationManager(
      Context context,
      PackageManager packageManager,
      LegacyPackageInstaller installer,
      ApkStorage apkStorage,
      TrustedApkChecker trustedApkChecker) {
    this.context = context;
    this.packageManager = packageManager;
    this.random = new SecureRandom();
    this.installer = installer;
    this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.apkStorage = apkStorage;
    this.trustedApkChecker = trustedApkChecker;
  }

  /**
   * Installs a package from an APK located under the staging area.
   *
   * @param stagingId Staging ID
   * @param caller Caller information
   * @return One of the installer error codes (to be returned to caller)
   * @throws IOException If failed
   */
  public int installPackageLegacy(
    CallerInfo caller,
    long stagingId,
    SignatureSpec spec)
    throws IOException, IllegalAccessException, InterruptedException,
      NoSuchMethodException, InvocationTargetException, ExecutionException,
      TimeoutException {
    Logger.debug(TAG, "installPackageLegacy(): stagingId=%d, caller=%s", stagingId,
        caller);

    // 1) Transfer the APK from the staging area and place it in the sandbox
    // so that we can verify it.
    File stagingFile = sandboxApk(caller, stagingId);

    // The try starts only after sandboxApk succeeds, so the finally always has a sandboxed file to
    // delete, whether the install succeeds, is denied or throws.
    try {
      // 2) Verify that we have the right permissions
      Logger.debug(TAG, "installPackageLegacy(): checking INSTALL_PACKAGES permission.");
      // Checks this process, not the caller; without the permission it throws
      // IllegalStateException before the ACL is consulted.
      checkInstallPermission();

      // 3) Check installation ACL
      AccessResult accessResult = trustedApkChecker.shouldInstallApk(caller, stagingFile, spec);
      // A denial becomes a SecurityException to the caller; the finally still deletes the
      // sandboxed APK.
      if (accessResult.isDenied()) {
        Logger.warn(TAG, "Cannot install untrusted apk: %s", accessResult.describe());
        throw new SecurityException(accessResult.describe());
      }

      // 4) Install the apk.
      return installVerifiedPackageLegacy(stagingFile);
    } finally {
      // 5) Delete the file.
      Logger.info(
          TAG,
          "installPackageLegacy(): cleaning up sandboxed apk (path=%s, exists=%s)",
          stagingFile,
          stagingFile.exists());
      // Deleting right after the call is fine on success too, since the legacy install has already
      // returned its result by then.
      stagingFile.delete();
    }
  }

  /**
   * Installs or updates a package from the specified APK.
   *
   * @param caller Information about the caller.
   * @param stagingId ID of the staging apk to be installed.
   * @param spec Specification the apk is checked against.
   * @param params Session parameters.
   * @param intentSender Result callback.
   * @return Session ID.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public int installPackage(
      CallerInfo caller,
      long stagingId,
      SignatureSpec spec,
      PackageInstaller.SessionParams params,
      IntentSender intentSender) throws IOException {
    Logger.debug(TAG, "installPackage(): stagingId=%d, caller=%s", stagingId, caller);

    // 1) Transfer the APK from the staging area and place it in the sandbox
    // so that we can verify it.
    File stagingFile = sandboxApk(caller, stagingId);

    // Same steps as installPackageLegacy up to the ACL check, but the install goes through a
    // PackageInstaller session and the caller gets the session ID.
    try {
      // 2) Verify that we have the right permissions
      Logger.debug(TAG, "installPackage(): checking INSTALL_PACKAGES permission.");
      checkInstallPermission();

      // 3) Check installation ACL
      AccessResult accessResult = trustedApkChecker.shouldInstallApk(caller, stagingFile, spec);
      if (accessResult.isDenied()) {
        Logger.warn(TAG, "Cannot install untrusted apk: %s", accessResult.describe());
        throw new SecurityException(accessResult.describe());
      }

      // 4) Determine if we are installing ourselves.
      final PackageInfo stagingFileInfo =
          packageManager.getPackageArchiveInfo(stagingFile.getPath(), 0);
      // Compares the package name parsed from the APK with this app's own package name; when they
      // match, the result is not routed through the callback service.
      final boolean isDeliveringSelf =
          stagingFileInfo.packageName.equals(context.getPackageName());

      // 5) Begin the installation session.
      return installVerifiedPackage(stagingFile, params, intentSender, isDeliveringSelf);
    } finally {
      // 6) Delete the file.
      Logger.info(
          TAG,
          "installPackage(): cleaning up sandboxed apk (path=%s, exists=%s)",
          stagingFile,
          stagingFile.exists());
      // On success installVerifiedPackage has already deleted the file after pushing it, so this
      // delete covers failures before the push.
      stagingFile.delete();
    }
  }

  /**
   * Uninstalls through the reflective API and blocks until the delete observer reports a code or
   * the one-hour timeout in LegacyPackageInstaller expires (TimeoutException).
   */
  public int deletePackageLegacy(CallerInfo caller, String packageName)
      throws IllegalAccessException, InterruptedException,
      NoSuchMethodException, InvocationTargetException, ExecutionException,
      TimeoutException {
    Logger.debug(
        TAG,
        "deletePackageLegacy(): packageName=%s, caller=%s",
        packageName,
        caller);

    // 1) Verify permissions
    Logger.debug(TAG, "deletePackageLegacy(): checking DELETE_PACKAGES permission.");
    checkDeletePermission();

    // 2) Check ACL
    AccessResult accessResult = trustedApkChecker.shouldDeletePackage(caller, packageName);
    if (accessResult.isDenied()) {
      Logger.warn(TAG, "Cannot delete package '%s': %s", packageName, accessResult.describe());
      throw new SecurityException(accessResult.describe());
    }

    // 3) Delete the package
    final int errorCode = installer.delete(packageName);

    Logger.debug(
          TAG,
          "deletePackageLegacy(): error code %d, %s", errorCode, ErrorCodes.stringifyDeleteErrorCode(errorCode));

    // The raw delete return code from the package manager, passed back to the caller unchanged.
    return errorCode;
  }

  /**
   * Installs a verified package.
   *
   * @param stagingFile Path to the APK file in the staging directory.
   * @return One of the installer error codes (to be returned to caller)
   */
  int installVerifiedPackageLegacy(File stagingFile)
      throws IllegalAccessException, InterruptedException,
      NoSuchMethodException, InvocationTargetException, ExecutionException,
      TimeoutException {
    Logger.debug(TAG, "installVerifiedPackageLegacy(): path=%s", stagingFile);

    // Make the apk read-only for everyone and readable by everyone.
    stagingFile.setWritable(false, false);
    // ownerOnly=false applies to all users: the file can no longer be changed and anyone can read
    // it. This lets the package manager open it through the file URI that install passes.
    stagingFile.setReadable(true, false);
    // This app's package name is passed as the installer package name; the call blocks until
    // InstallObserver completes its future.
    final int result = installer.install(stagingFile, context.getPackageName());
    Logger.debug(
      TAG,
      "installVerifiedPackageLegacy(): errorCode=%d, %s",
         result,
         ErrorCodes.stringifyInstallErrorCode(result));
    return result;
  }

  /**
   * Installs a verified package.
   *
   * @param stagingFile Path to the APK file in the staging directory.
   * @param params Session parameters.
   * @param intentSender Result callback.
   * @param isDeliveringSelf True if we are delivering ourselves.
   * @return Session ID.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  int installVerifiedPackage(
      File stagingFile,
      PackageInstaller.SessionParams params,
      IntentSender intentSender,
      boolean isDeliveringSelf) throws IOException {
    Logger.debug(TAG, "installVerifiedPackage(): path=%s", stagingFile);
    // Stays 0 only if createSession throws, and then nothing below runs.
    int sessionId = 0;
    boolean committed = false;

    // This local PackageInstaller hides the LegacyPackageInstaller field of the same name for the
    // rest of the method.
    PackageInstaller installer = packageManager.getPackageInstaller();
    // Created outside the try, so a failure here leaves no session to abandon.
    sessionId = installer.createSession(params);
    Logger.debug(TAG, "installVerifiedPackage(): created session, id=%d", sessionId);

    PackageInstaller.Session session = null;
    try {
      // Transfer the apk file to the staging area associated with the session
      session = installer.openSession(sessionId);
      FileInputStream in = null;
      OutputStream out = null;

      try {
        Logger.debug(TAG, "installVerifiedPackage(): pushing apk...");
        in = new FileInputStream(stagingFile);
        // Writes the whole APK as one split named "default" from offset 0, declaring its full
        // length up front.
        out = session.openWrite("default",
            0,
            stagingFile.length());
        ByteStreams.copy(in, out);

      } finally {
        // Closes the output before the input; with false, an IOException from close is rethrown.
        // All written streams must be closed before the session is committed.
        Closeables.close(out, false);
        Closeables.close(in, false);
        Logger.debug(TAG, "installVerifiedPackage(): apk push completed.");
      }

      // Delete the apk: no longer needed
      stagingFile.delete();

      // If we are installing ourselves, the callback is passed on unwrapped.
      if (!isDeliveringSelf) {
        // Route the result through InstallationManagerCallbackService.
        intentSender = wrapWithCallback(intentSender, ImmutableSet.of(Integer.toString(sessionId)));
      }
      // Commit
      Logger.debug(TAG, "installVerifiedPackage(): committing session %d", sessionId);
      // The result is delivered later to intentSender; commit only hands the session over.
      session.commit(intentSender);
      // Set only after commit returns, so any earlier exception leads the finally to abandon the
      // session.
      committed = true;
      Logger.debug(TAG, "installVerifiedPackage(): committed session %d", sessionId);

      return sessionId;
    } finally {
      // Closing only releases this handle; a committed session keeps installing.
      if (session != null) {
        Logger.debug(TAG, "installVerifiedPackage(): closing session %d", sessionId);
        session.close();
      }
      if (!committed) {
        // Abandon the session only if not yet committed.
        Logger.debug(TAG, "installVerifiedPackage(): abandoning session %d", sessionId);
        // Discards a session that was created but never committed, for example when the copy
        // failed.
        installer.abandonSession(sessionId);
      }
    }
  }

  /**
   * Generates the next staging id.
   *
   * <p>
   * A staging ID is composed of:
   * 1. Counter component (upper 32 bits): the counter value kept in prefs before it is
   *    incremented under a lock.
   * 2. Random component (lower 32 bits): taken from SecureRandom.
   * </p>
   *
   * @return Generated value.
   */
  long generateStagingId() {
    // Get local component.
    final long prevCounter;
    synchronized (LOCK) {
      // Starts at 0 when the key has never been written; the value read here, not the incremented
      // one, goes into the ID.
      prevCounter = prefs.getLong(PREFS_STAGING_COUNTER_NAME, 0);

      long newValue = prevCounter + 1;
      // The stored counter stays below Integer.MAX_VALUE, so prevCounter fits in 31 bits and the
      // shifted result stays positive; after 2147483646 the next stored value is 0.
      if (newValue >= Integer.MAX_VALUE) {
        newValue = 0;
      }

  	  SharedPreferences.Editor editor = prefs.edit();
  	  editor.putLong(PREFS_STAGING_COUNTER_NAME, newValue);

  	  boolean saved = false;
  	  int retry = 0;
  	  // editor.commit() writes synchronously and returns false on failure; up to three attempts
  	  // are made while still holding LOCK.
  	  while (retry < COMMIT_MAX_ATTEMPTS) {
  	  	if (editor.commit()) {
  		      saved = true;
  		      break;
  	  	}
  	  	++retry;
  	  }
  	  if (!saved) {
  	    // Throwing here leaves the counter unchanged in storage, so a later call can hand out the
  	    // same prevCounter again.
  	    throw new IllegalStateException("Failed to commit pref changes: retries=" + retry);
  	  }
    }

    // Get random component.
    final int randomComponent = random.nextInt(Integer.MAX_VALUE);

    // nextInt(Integer.MAX_VALUE) is non-negative, so the OR never touches the counter bits.
    // Example: prevCounter 5 and random 1234 give 5 × 4294967296 + 1234 = 21474837714.
    final long result = (prevCounter << Integer.SIZE) | randomComponent;
    Logger.debug(
      TAG,
      "generateStagingId(): %d (random: %d / counter: %d)", result, randomComponent, prevCounter);
    return result;
  }

  /**
   * Acquires a staging ID and allocates the file associated with it.
   *
   * @param caller Information about the caller
   * @return Acquired staging ID
   */
  public long acquireStagingId(CallerInfo caller) throws IOException {
    // The file must exist for later openStagingFile and sandboxApk calls to accept the ID.
    Logger.debug(TAG, "acquireStagingId(): caller=%s", caller);

    // Generate staging id
    final long stagingId = generateStagingId();
    final File stagingFile = stagingFile(caller, stagingId);
    // The boolean from createNewFile is ignored, so the exists check below also passes if a file
    // with this name was already there.
    stagingFile.createNewFile();
    if (!stagingFile.exists()) {
      throw new IOException("Failed to create a file: " + stagingFile);
    }

    Logger.debug(TAG, "acquireStagingId(): id=%d", stagingId);
    return stagingId;
  }

  /**
   * Wraps target intent sender to get notification on session completion.
   * @param intentSender An IntentSender that will handle updates from installer.
   * @param callbackId Categories identifying this callback (used for performing callbacks)
   * @return Wrapped intent sender
   */
  IntentSender wrapWithCallback(IntentSender intentSender, Set<String> callbackId) {
    // Each ID becomes an Intent category. Categories take part in Intent.filterEquals, so each
    // session ID or uid/package pair gets its own PendingIntent instead of reusing an existing
    // one.
    Intent callbackIntent = new Intent();
    for (String id : callbackId) {
      callbackIntent.addCategory(id);
    }
    // An explicit component, so only InstallationManagerCallbackService receives the result.
    callbackIntent.setClass(context, InstallationManagerCallbackService.class);
    callbackIntent.setAction("request_complete");
    // The caller's sender travels as an extra, so the callback service can forward the result to
    // it.
    callbackIntent.putExtra("installer_redirect_to", intentSender);
    if (LoggerSetup.isVerbose()) {
      callbackIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
    }

    // Request code -1 with FLAG_ONE_SHOT, so the returned sender can fire once.
    return PendingIntent.getService(
        context,
        -1,
        callbackIntent,
        PendingIntent.FLAG_ONE_SHOT).getIntentSender();
  }

  /**
   * Opens a file descriptor to the file associated with the specified staging ID.
   *
   * @param stagingId Staging ID to open
   * @param caller Caller information
   * @param modeValue Mode flags (refer to ParcelFileDescriptor.parseMode)
   * @return Opened file descriptor
   */
  public ParcelFileDescriptor openStagingFile(CallerInfo caller, long stagingId, int modeValue)
      throws IOException {
    // Every failure, including the IOException for an unknown ID, is rethrown unchanged through
    // sneakyThrow.
    try {
      Logger.debug(
        TAG,
        "openStagingFile(): id=%d, mode=%05X, caller=%s",
        stagingId,
        modeValue,
        caller);

      // Check if the staging id exists
      final File stagingFile = stagingFile(caller, stagingId);
      if (!stagingFile.exists()) {
        throw new IOException("Staging ID does not exist: " + stagingId);
      }

      // modeValue is passed straight to ParcelFileDescriptor.open, so the caller's flags decide
      // read, write, create or truncate access.
      ParcelFileDescriptor fd = ParcelFileDescriptor.open(stagingFile, modeValue);

      Logger.debug(TAG, "openStagingFile(): fd=%s", fd.getFd());
      return fd;
  	} catch (Throwable t) {
  	  // sneakyThrow never returns; the throw in front of the call only tells the compiler that
  	  // this path ends.
  	  throw InstallationManager.<RuntimeException>sneakyThrow(t);
  	}

  }

  /**
   * Rethrows the given throwable unchanged, including checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so any Throwable, checked or not, leaves this method as
    // it is, with no ClassCastException.
    throw (T) thrown;
  }

  /**
   * Sandboxes the specified staging file and deletes the staging file.
   *
   * @param caller Caller information
   * @param stagingId Staging id
   * @return Sandboxed file
   * @throws IOException If an IO error occurs.
   */
  File sandboxApk(CallerInfo caller, long stagingId) throws IOException {
    // Precondition: acquireStagingId must have created the file for this caller uid and ID;
    // otherwise IOException.
    Logger.debug(TAG, "sandboxApk(): id=%s, caller=%s", stagingId, caller);

    // Get the file corresponding to the staging id
    final File stagingFile = stagingFile(caller, stagingId);
    if (!stagingFile.exists()) {
      throw new IOException("Staging ID does not exist: " + stagingId);
    }

    Logger.debug(TAG, "sandboxApk(): staging apk, path=%s", stagingFile);
    try {
      // Place the file into the sandbox.
      final File sandboxedFile = apkStorage.sandbox(caller.uid, stagingFile);
      Logger.debug(TAG, "sandboxApk(): sandboxed apk, path=%s", sandboxedFile);
      // The returned file is the sandboxed copy; the caller must delete it when finished.
      return sandboxedFile;
    } finally {
      // Delete staging file
      Logger.info(
        TAG,
        "sandboxAndVerifyApk(): cleaning up staging apk (path=%s, exists=%s)",
        stagingFile,
        stagingFile.exists());
      // Runs whether or not sandboxing worked, so a staging ID can be used for only one install
      // attempt.
      stagingFile.delete();
    }
  }

  /**
   * Session-based uninstall: same permission and ACL checks as deletePackageLegacy, but the result
   * arrives asynchronously through intentSender, and nothing is returned.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void deletePackage(CallerInfo caller, String packageName, IntentSender intentSender) {
    Logger.debug(TAG, "deletePackage(): packageName=%s, caller=%s", packageName, caller);
    // 1) Verify permissions
    Logger.debug(TAG, "deletePackage(): checking DELETE_PACKAGES permission.");
    checkDeletePermission();

    // 2) Check ACL
    AccessResult accessResult = trustedApkChecker.shouldDeletePackage(caller, packageName);
    if (accessResult.isDenied()) {
      Logger.warn(TAG, "Cannot delete package '%s' : %s", packageName, accessResult.describe());
      throw new SecurityException(accessResult.describe());
    }
    // The callback categories are the caller uid and the package name, for example "10123" and the
    // package, rather than a session ID.
    final Set<String> callbackId = ImmutableSet.of(Integer.toString(caller.uid), packageName);
    // If we are removing ourselves, do not attach the callback.
    if (!packageName.equals(context.getPackageName())) {
      intentSender = wrapWithCallback(intentSender, callbackId);
    }
    final PackageInstaller packageInstaller = packageManager.getPackageInstaller();
    // Returns at once; the outcome is reported only through intentSender.
    packageInstaller.uninstall(packageName, intentSender);
  }

  /**
   * Deletes the specified staging file.
   *
   * @param caller Caller information
   * @param stagingId Staging ID
   * @throws IOException If the file could not be deleted
   */
  public void deleteStagingFile(CallerInfo caller, long stagingId) throws IOException {
    Logger.debug(TAG, "openStagingFile(): id=%d, caller=%s", stagingId, caller);

    final File stagingFile = stagingFile(caller, stagingId);
    // The return value of delete is ignored and a missing file leaves exists() false, so deleting
    // an unknown ID succeeds silently.
    stagingFile.delete();
    if (stagingFile.exists()) {
      throw new IOException("Failed to delete staging file: " + stagingFile);
    }
  }

  /**
   * Checks if we have the package installation permission (INSTALL_PACKAGES).
   *
   * @return True if the permission is granted
   */
  public boolean hasInstallPermission() {
    // Uses this process's pid and uid, so it reports the installer's own permission, never the
    // caller's.
    return context.checkPermission(
      Manifest.permission.INSTALL_PACKAGES,
      android.os.Process.myPid(),
      android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns the private file that corresponds to the specified staging id.
   *
   * @param caller Caller information
   * @param stagingId Staging ID
   * @return File
   * @throws IOException If an IO error occurs.
   */
  File stagingFile(CallerInfo caller, long stagingId) throws IOException {
    // The file name is the decimal staging ID, for example "21474837714"; each caller uid gets its
    // own file for the same ID.
    final String fileName = Long.toString(stagingId);
    return apkStorage.fileFor(caller.uid, fileName);
  }

  /**
   * Ensures that we have the package installation permission (INSTALL_PACKAGES).
   */
  public void checkInstallPermission() {
    // Turns a missing permission into IllegalStateException, which the install paths raise before
    // any ACL decision.
    if (!hasInstallPermission()) {
      throw new IllegalStateException("INSTALL_PACKAGES permission was not granted.");
    }
  }

  /**
   * Checks if we have the application deletion permission (DELETE_PACKAGES).
   *
   * @return True if the permission is granted
   */
  public boolean hasDeletePermission() {
    return context.checkPermission(
      Manifest.permission.DELETE_PACKAGES,
      android.os.Process.myPid(),
      android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Ensures that we have the package deletion permission (DELETE_PACKAGES).
   */
  public void checkDeletePermission() {
    // Turns a missing permission into IllegalStateException, which both delete paths raise before
    // any ACL decision.
    if (!hasDeletePermission()) {
      throw new IllegalStateException("DELETE_PACKAGES permission was not granted.");
    }
  }
}
