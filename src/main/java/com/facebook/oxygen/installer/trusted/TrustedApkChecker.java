/*
 * Decides whether an installed package or an APK file may be trusted by comparing the single
 * signing certificate reported by the package manager against fixed signature sets and, for VR
 * apps, by running a separate signature check on the file. isTrustedApk is the main path: it needs
 * a valid ApkInfo, reads the archive's signatures, then tries three routes in order, each gated by
 * the app type from ApkTypeChecker, the last two also by RestrictedModeStore flags. The signature
 * sets are built once at class load and shared by all instances.
 */
package com.facebook.oxygen.installer.trusted;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.facebook.oxygen.installer.certificates.KnownPackages;
import com.facebook.oxygen.installer.config.AppTypes;
import com.facebook.oxygen.installer.config.BuildFlags;
import com.facebook.oxygen.installer.config.SignatureType;
import com.facebook.oxygen.installer.restrictedmode.RestrictedModeStore;
import com.facebook.oxygen.installer.util.BundleUtils;
import com.facebook.oxygen.installer.verification.ApkInfo;
import com.facebook.oxygen.installer.verification.InstallerConfig;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

/** Provides trust decisions for the packages and APKs. */
@SuppressLint({
  "BLogMethodStringConcat",
  "BadMethodUse-android.util.Log.v",
  "BadMethodUse-android.util.Log.d",
  "BadMethodUse-android.util.Log.i",
  "BadMethodUse-android.util.Log.w",
  "BadMethodUse-android.util.Log.e",
})
public class TrustedApkChecker {

  private static final ImmutableSet<Signature> trustedSignatures;
  private static final ImmutableSet<Signature> trustedVrSignatures;

  private final Context context;
  private final PackageManager packageManager;
  private final InstallerConfig signatureVerifier;
  private final RestrictedModeStore restrictedModeStore;

  static {
    final ImmutableSet.Builder<Signature> trustedSignaturesBuilder = ImmutableSet.builder();

    trustedSignaturesBuilder.add(KnownPackages.oculusSignature);
    trustedSignaturesBuilder.add(KnownPackages.firstPartySignature);
    trustedSignaturesBuilder.add(KnownPackages.extraTrustedSignature);
    trustedSignaturesBuilder.add(KnownPackages.secondExtraTrustedSignature);
    // The debug signature joins the set only in debug builds, so debug-signed APKs pass
    // isSignedByTrustedKey only there.
    if (BuildFlags.isDebug()) {
      trustedSignaturesBuilder.add(KnownPackages.debugSignature);
    }
    trustedSignatures = trustedSignaturesBuilder.build();
    // The VR set is taken as is from AppTypes, so isTrustedPackage accepts whatever signatures
    // that set holds.
    trustedVrSignatures = AppTypes.vrSignatures;
  }

  public TrustedApkChecker(
      Context context,
      PackageManager packageManager,
      InstallerConfig signatureVerifier,
      RestrictedModeStore restrictedModeStore) {
    this.context = context;
    this.packageManager = packageManager;
    this.signatureVerifier = signatureVerifier;
    this.restrictedModeStore = restrictedModeStore;
  }

  // Only the installer's own package, while its signature type is unknown, and the two named
  // packages can pass; any other package name returns false whatever its signatures.
  public boolean isTrustedPackage(PackageInfo packageInfo) {
    // The installer itself is trusted while its signature type is unknown.
    if (context.getPackageName().equals(packageInfo.packageName)
        && BuildFlags.getSignatureType() == SignatureType.UnknownSignature) {
      return true;
    }

    if (BundleUtils.vrPackageName.equals(packageInfo.packageName)
        || AppTypes.servicesPackage.equals(packageInfo.packageName)) {
      return matchesSignatures(packageInfo, trustedVrSignatures);
    }
    return false;
  }

  boolean matchesSignatures(PackageInfo packageInfo, Set<Signature> trustedSignatures) {
    // Exactly one signature is required: a null or empty array fails, and so does an array of two
    // even if both are trusted. A single signature missing from the set fails without a log line.
    if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
      Log.e("TrustedApks", "Untrusted apk: no signatures detected.");
      return false;
    } else if (packageInfo.signatures.length != 1) {
      Log.e("TrustedApks", "Untrusted apk: multiple signature detected.");
      return false;
    } else {
      Signature signature = packageInfo.signatures[0];
      if (signature != null && trustedSignatures.contains(signature)) {
        return true;
      }
      if (signature == null) {
        Log.e("TrustedApks", "Untrusted apk: the only signature is null.");
      }
      return false;
    }
  }

  public boolean isTrustedApk(ApkInfo apkInfo, File apkFile) {
    if (!apkInfo.valid) {
      return false;
    }

    // A null result means the file could not be parsed as an archive.
    PackageInfo packageInfo =
        packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);

    if (packageInfo == null) {
      Log.e("TrustedApks", "Untrusted apk: invalid apk file.");
      return false;
    } else if (ApkTypeChecker.isFirstPartyApp(apkInfo) || ApkTypeChecker.isOculusApp(apkInfo)) {
      if (isTrustedPackage(packageInfo)) return true;
    }

    // The second route accepts the same app types signed by any key in the static trusted set, but
    // only when the store allows first-party installs.
    if ((ApkTypeChecker.isFirstPartyApp(apkInfo) || ApkTypeChecker.isOculusApp(apkInfo))
        && restrictedModeStore.isFirstPartyAllowed()) {
      if (isSignedByTrustedKey(packageInfo)) return true;
    }

    // Short-circuiting means the file-level signature check runs only for Oculus-typed APKs while
    // VR installs are allowed.
    if (ApkTypeChecker.isOculusApp(apkInfo)
        && restrictedModeStore.isVrAllowed()
        && verifyVrSignature(apkFile)) {
      // Trust VR apk with valid signature.
      return true;
    }
    return false;
  }

  // Read or crypto failures from the verifier are logged and treated as untrusted rather than
  // thrown.
  boolean verifyVrSignature(File apkFile) {
    try {
      return signatureVerifier.verifySignature(apkFile);
    } catch (IOException | GeneralSecurityException e) {
      Log.e("TrustedApks", "Failed to verify vr signature.", e);
    }
    return false;
  }

  public boolean isSignedByTrustedKey(PackageInfo packageInfo) {
    return matchesSignatures(packageInfo, trustedSignatures);
  }
}
