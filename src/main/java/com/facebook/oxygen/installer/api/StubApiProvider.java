/*
 * Serves a single call method, set_package_state, for one fixed target package and for callers
 * whose signing certificates are on a small allowlist. handleCall runs the checks in
 * setPackageState and turns any thrown error into a Bundle carrying the exception. As a result the
 * client gets a result rather than a failed call. File access is refused and reported.
 */
package com.facebook.oxygen.installer.api;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.contract.InstallerResults;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.reporting.CrashReporter;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

/** A simple ContentProvider that only supports the set_package_state method. */
public class StubApiProvider extends BaseApiProvider {

  public StubApiProvider() {
    super(
        "StubApiProvider", ApiAuthorities.stubAuthority, Optional.absent(), buildCallerAllowlist());
  }

  /**
   * Checks run in order and the first failure throws. A wrong method, a missing name or a missing
   * state gives IllegalArgumentException. A different package, or a state other than 0 or 1, gives
   * SecurityException. Null extras make getString throw NullPointerException, which handleCall
   * also catches.
   */
  private Bundle setPackageState(CallerInfo caller, String methodName, Bundle extras) {
    if ("set_package_state".equals(methodName) == false) {
      throw new IllegalArgumentException(methodName + " not supported.");
    }
    final String packageName = extras.getString("package_name");
    if (TextUtils.isEmpty(packageName)) {
      throw new IllegalArgumentException("Package name is not specified.");
    }
    if (InstallerPackageNames.stubTargetPackageName.equals(packageName) == false) {
      throw new SecurityException("Access denied: packageName=" + packageName);
    }
    // Checked with containsKey because getInt returns 0 for a missing key, and 0 would pass the
    // state check below.
    if (extras.containsKey("state") == false) {
      throw new IllegalArgumentException("State is not specified.");
    }
    final int state = extras.getInt("state");
    // Example: state 2 (disabled) is refused with SecurityException, while 0 (default) and 1
    // (enabled) go through to the package state manager.
    if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        && state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      throw new SecurityException("Access denied: state = " + state);
    }
    final InstallerComponents components = InstallerComponents.getInstance(getContext());
    components.getPackageStateManager().setPackageState(caller, packageName, state);
    // Success is an empty Bundle with no result code in it.
    return new Bundle();
  }

  private static ImmutableMultimap buildCallerAllowlist() {
    // Every certificate maps to the same rule string; the third certificate is added only in dev
    // builds.
    Multimap m = HashMultimap.create();
    m.put(KnownSignatures.quinarySigningCert, "*|all_packages|*");
    m.put(KnownSignatures.tertiarySigningCert, "*|all_packages|*");
    if (BuildInfo.isDebug()) {
      m.put(KnownSignatures.quaternarySigningCert, "*|all_packages|*");
    }
    return ImmutableMultimap.copyOf(m);
  }

  @Override
  protected final Bundle handleCall(
      CallerInfo caller, String method, String arg, Bundle extras) {
    final Bundle result;
    try {
      result = setPackageState(caller, method, extras);
    } catch (Throwable e) {
      CrashReporter.report("StubApiProvider", "Failed to handle: " + method, e);
      final Bundle errorResult = new Bundle();
      InstallerResults.putException(errorResult, e);
      return errorResult;
    }
    return result;
  }

  @Override
  protected final ParcelFileDescriptor handleOpenFile(
      CallerInfo caller, Uri uri, String mode) {
    Logger.debug("StubApiProvider", "onOpenFile()");
    // Reports the calling package first; the throw that follows means no descriptor is ever
    // returned.
    rejectUnexpectedCall();
    throw new UnsupportedOperationException();
  }

  @Override
  protected void onInitialize() {}
}
