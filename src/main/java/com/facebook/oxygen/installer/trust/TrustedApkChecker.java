/*
 * Decides whether a caller may install, delete or change the enabled state of an APK or installed
 * package, returning an AccessResult with a reason. Each public should* method first rejects
 * untrusted callers and builds a PackageInfo, from the archive for installs or from PackageManager
 * for installed packages. It then runs canCallerManagePackage and, if that denies, tries a few
 * grants specific to the operation. canCallerManagePackage combines CallerRoles with signature
 * allowlists fixed when the class loads, file-based VR and Ozone verification and, for installs
 * only, the RestrictedModeStore switches.
 */
package com.facebook.oxygen.installer.trust;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.oxygen.installer.apk.ApkSignatures;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.config.SignatureType;
import com.facebook.oxygen.installer.contract.InstallerResults;
import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.restrictedmode.RestrictedModeStore;
import com.facebook.oxygen.installer.security.OzoneSignatureVerifier;
import com.facebook.oxygen.installer.security.VrSignatureVerifier;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

public class TrustedApkChecker {

  private final Context context;
  private final PackageManager packageManager;
  /**
   * signatureVerifier checks an APK file on its own; ozoneVerifier also takes the optional
   * signature bytes from a SignatureSpec.
   */
  private final VrSignatureVerifier signatureVerifier;
  private final OzoneSignatureVerifier ozoneVerifier;
  /**
   * Consulted only when canCallerManagePackage is called with respectRestrictedMode set, which
   * only shouldInstallApk does.
   */
  private final RestrictedModeStore restrictedMode;

  private static final String TAG = "TrustedApks";

  private static final ImmutableSet<Signature> firstPartySignatures;
  private static final ImmutableSet<Signature> firstPartyRestrictedSignatures;
  private static final ImmutableSet<String> oculusPackagePrefixes;
  private static final ImmutableSet<String> reservedPackagePrefixes;
  private static final ImmutableSet<Signature> oculusSignature;

  static {
    // These sets are built once when the class loads, so BuildInfo.isDebug() is read
    // only at that moment and later changes to it do not affect them.
    ImmutableSet.Builder<Signature> allowlist = ImmutableSet.builder();

    allowlist.add(KnownSignatures.senarySigningCert);
    allowlist.add(KnownSignatures.septenarySigningCert);

    if (BuildInfo.isDebug()) {
      allowlist.add(KnownSignatures.quaternarySigningCert);
    }
    firstPartySignatures = allowlist.build();

    ImmutableSet.Builder<Signature> allowlistRestricted = ImmutableSet.builder();
    allowlistRestricted.add(KnownSignatures.primarySigningCert);
    allowlistRestricted.add(KnownSignatures.tertiarySigningCert);
    allowlistRestricted.add(KnownSignatures.quinarySigningCert);
    allowlistRestricted.add(KnownSignatures.octonarySigningCert);

    allowlistRestricted.addAll(firstPartySignatures);

    // secondarySigningCert is added only to the restricted set, and only on development builds.
    if (BuildInfo.isDebug()) {
      allowlistRestricted.add(KnownSignatures.quaternarySigningCert);
      allowlistRestricted.add(KnownSignatures.secondarySigningCert);
    }

    firstPartyRestrictedSignatures = allowlistRestricted.build();

    oculusPackagePrefixes = ImmutableSet.of("com.oculus");
    // Matching goes through startsWithAnyPrefix, which lowercases both sides, so the case of these
    // entries does not matter.
    reservedPackagePrefixes =
        ImmutableSet.<String>builder()
            .addAll(oculusPackagePrefixes)
            .add("com.facebook")
            .add("com.instagram")
            .add("com.whatsapp")
            .build();

    // Shared by isAppManagerPackage and isOxygenPackage as the one signature their packages must
    // carry.
    oculusSignature = InstallerPackageNames.oculusSignature;
  }

  public TrustedApkChecker(
      Context context,
      PackageManager packageManager,
      VrSignatureVerifier signatureVerifier,
      OzoneSignatureVerifier ozoneVerifier,
      RestrictedModeStore restrictedMode) {
    this.context = context;
    this.packageManager = packageManager;
    this.signatureVerifier = signatureVerifier;
    this.ozoneVerifier = ozoneVerifier;
    this.restrictedMode = restrictedMode;
  }

  /**
   * Core policy shared by the install, delete and state-change checks. Untrusted callers and
   * packages without signatures are denied first. Core packages (isTrusted) may be managed only by
   * AppManager callers, and restricted mode is not checked for them. Every other package goes
   * through four grant rules in turn, and the first rule that matches and is not blocked by
   * restricted mode returns at once.
   */
  AccessResult canCallerManagePackage(
      CallerInfo caller,
      PackageInfo packageInfo,
      File packagePath,
      SignatureSpec spec,
      boolean respectRestrictedMode) {
    AccessResult access;
    if (!caller.trusted) {
      Logger.error(TAG, "canCallerManagePackage(): untrusted caller %s", caller);
      access = AccessResult.denied("Untrusted caller: " + caller);
    } else if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
      Logger.error(TAG, "canCallerManagePackage(): package info has no signatures.");
      access = AccessResult.denied("Package info has no signatures.");
    } else if (this.isTrusted(packageInfo)) {
      // Only AppManager can manage the trusted core packages.
      if (CallerRoles.isAppManager(caller)) {
        Logger.info(
            TAG,
            "canCallerManagePackage(): AppManager can manage Oxygen Core apk: %s",
            packageInfo.packageName);
        access = AccessResult.granted("Caller can manage oxygen core apk.");
      } else {
        Logger.info(
            TAG,
            "canCallerManagePackage(): Caller cannot manage Oxygen Core apk: %s",
            packageInfo.packageName);
        access = AccessResult.denied("Caller cannot manage oxygen core apk.");
      }
    } else {
      // These flags record which restricted-mode switch blocked an otherwise matching rule, so the
      // final denial can name the cause. A blocked rule does not stop the later rules from being
      // tried.
      boolean actionPolicyViolated = false;
      boolean vrPolicyViolated = false;

      // AppManager can manage first party apks.
      if (CallerRoles.isAppManager(caller) && hasFirstPartySignature(packageInfo)) {
        // Delete and state-change pass false for respectRestrictedMode, so in these four rules
        // restricted mode can only block installs.
        if (!respectRestrictedMode || restrictedMode.isFirstPartyUnrestricted()) {
          Logger.info(
              TAG,
              "canCallerManagePackage(): AppManager can manage first party apk: %s",
              packageInfo.packageName);
          return AccessResult.granted("AppManager can manager first party apk.");
        } else {
          Logger.warn(TAG, "canCallerManagePackage(): first party restricted mode is active.");
          actionPolicyViolated = true;
        }
      }

      // Oculus can manage Oculus signed apks.
      if (CallerRoles.isOculus(caller) && hasOculusSignature(packageInfo)) {
        // This uses the same first-party switch as the rule above. A blocked caller that also
        // holds the isOculus role therefore still falls through to the VR rule.
        if (!respectRestrictedMode || restrictedMode.isFirstPartyUnrestricted()) {
          Logger.info(
              TAG,
              "canCallerManagePackage(): Oculus can manage Oculus first party apk: %s",
              packageInfo.packageName);
          return AccessResult.granted("Oculus can manage oculus first party apk.");
        } else {
          Logger.warn(TAG, "canCallerManagePackage(): first party restricted mode is active.");
          actionPolicyViolated = true;
        }
      }

      // Oculus can manage VR apks.
      if (CallerRoles.isOculus(caller) && verifiesVrSignature(packagePath)) {
        // Only this rule is gated by isVrUnrestricted and sets vrPolicyViolated.
        // verifiesVrSignature reads the file, and because of the short-circuit it runs only for
        // isOculus callers.
        if (!respectRestrictedMode || restrictedMode.isVrUnrestricted()) {
          Logger.info(TAG, "canCallerManagePackage(): Oculus can manage VR apk: %s",
              packageInfo.packageName);
          return AccessResult.granted("Oculus can manage vr apk.");
        } else {
          Logger.warn(TAG, "canCallerManagePackage(): vr restricted mode is active.");
          vrPolicyViolated = true;
        }
      }

      // AppManager can manage Ozone apks.
      if (CallerRoles.isAppManager(caller) && verifiesOzoneSignature(packagePath, spec)) {
        // Delete and state-change pass SignatureSpec.ofNone(), so in those paths the Ozone
        // verifier receives null bytes.
        if (!respectRestrictedMode || restrictedMode.isFirstPartyUnrestricted()) {
          Logger.info(
              TAG,
              "canCallerManagePackage(): AppManager can manage Ozone apk: %s", packageInfo.packageName);
          return AccessResult.granted("AppManager can manage ozone apk.");
        } else {
          Logger.warn(TAG, "canCallerManagePackage(): first party restricted mode is active.");
          actionPolicyViolated = true;
        }
      }
      // Example: an install by a caller holding both roles, with a first-party match blocked by
      // first-party mode and a VR match blocked by VR mode, sets both flags and gets "Restricted
      // mode is active." If no rule matched at all, both flags stay false and the reason is
      // "Untrusted apk.".
      if (actionPolicyViolated && vrPolicyViolated) {
        access = AccessResult.denied("Restricted mode is active.");
      } else if (actionPolicyViolated) {
        access = AccessResult.denied("First Party restricted mode is active.");
      } else if (vrPolicyViolated) {
        access = AccessResult.denied("VR restricted mode is active.");
      } else {
        access = AccessResult.denied("Untrusted apk.");
      }
    }
    return access;
  }

  /**
   * True for the AppManager package, or for the package named by context or the system package
   * under the rules in isOxygenPackage.
   */
  public boolean isTrusted(PackageInfo packageInfo) {
    return isAppManagerPackage(packageInfo) || isOxygenPackage(packageInfo);
  }

  /**
   * getPackageArchiveInfo is called with flags 0, which asks for no signatures, so they are read
   * separately from the file before the policy check. Restricted mode is respected on this path.
   * The declared IOException can come from checkZipOpenable.
   */
  public AccessResult shouldInstallApk(CallerInfo caller, File tempApkFile, SignatureSpec spec)
      throws IOException {
    AccessResult access;
    if (!caller.trusted) {
      Logger.error(TAG, "shouldInstallApk(): untrusted caller %s", caller);
      access = AccessResult.denied("Untrusted caller: " + caller);
    } else {
      PackageInfo packageInfo =
          packageManager.getPackageArchiveInfo(tempApkFile.getAbsolutePath(), 0);
      // A null result means PackageManager could not parse the file. The reason then adds whether
      // the file opens as a zip, to tell a broken archive from an unparsable APK.
      if (packageInfo == null) {
        Logger.warn(TAG, "shouldInstallApk(): untrusted apk, invalid apk file.");
        access = AccessResult.denied("Invalid APK. " + checkZipOpenable(tempApkFile));
      } else {
        packageInfo.signatures = ApkSignatures.read(tempApkFile);
        access = canCallerManagePackage(caller, packageInfo, tempApkFile, spec, true);
        // A denial can still be reversed: an isOculus caller installing the AppManager package,
        // checked by name plus oculusSignature, is granted with no restricted-mode check. Any
        // other denial keeps the reason from canCallerManagePackage and is logged.
        if (access.isGranted()) {
          Logger.info(
              TAG,
              "shouldInstallApk(): trusted apk, caller can install managed package: %s",
              packageInfo.packageName);
        } else if (CallerRoles.isOculus(caller) && isAppManagerPackage(packageInfo)) {
          Logger.info(TAG, "shouldInstallApk(): trusted apk, Oculus can install AppManager apk.");
          access = AccessResult.granted("Oculus can install AppManager apk.");
        } else {
          Logger.error(
              TAG,
              "shouldInstallApk(): untrusted apk, caller=%s, packageName=%s, version{name=%s, code=%s}, path=%s",
              caller,
              packageInfo.packageName,
              packageInfo.versionName,
              packageInfo.versionCode,
              tempApkFile);
        }
      }
    }
    return access;
  }

  /**
   * Runs canCallerManagePackage without an Ozone spec and with restricted mode ignored. If that
   * denies, the grants are tried in this order: AppManager callers may delete VR-verified apps,
   * apps under reservedPackagePrefixes, or apps whose installer is the AppManager or system
   * package; isOculus callers may delete apps under oculusPackagePrefixes. The first match wins;
   * otherwise the denial from canCallerManagePackage is returned.
   */
  public AccessResult shouldDeletePackage(CallerInfo caller, String packageName) {
    AccessResult access;
    if (!caller.trusted) {
      Logger.error(TAG, "shouldDeletePackage(): untrusted caller %s", caller);
      access = AccessResult.denied("Untrusted caller: " + caller);
    } else {
      PackageInfo packageInfo;
      try {
        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.info(TAG, "shouldDeletePackage(): no such package: %s", packageName);
        // A missing package is granted because there is nothing to delete;
        // shouldChangeStateOfPackage denies the same case.
        return AccessResult.granted("Deleting non-existing package.");
      }

      // The installed APK path, used for the file-based VR check in canCallerManagePackage and
      // below.
      File sourceDir = new File(packageInfo.applicationInfo.sourceDir);
      access =
          canCallerManagePackage(caller, packageInfo, sourceDir, SignatureSpec.ofNone(), false);
      if (access.isGranted()) {
        Logger.info(TAG, "shouldDeletePackage(): granted delete, caller manages package: %s",
            packageName);
      } else if (CallerRoles.isAppManager(caller) && verifiesVrSignature(sourceDir)) {
        Logger.info(
            TAG,
            "shouldDeletePackage(): granted delete, AppManager can delete VR apk: %s",
            packageName);
        access = AccessResult.granted("AppManager can delete vr apk.");
      } else if (CallerRoles.isAppManager(caller)
          && startsWithAnyPrefix(packageName, reservedPackagePrefixes)) {
        Logger.info(
            TAG,
            "shouldDeletePackage(): granted delete, reserved first party package name: %s",
            packageName);
        access = AccessResult.granted("AppManager can delete reserved first party package names.");
      } else if (CallerRoles.isAppManager(caller) && isInstalledByInstaller(packageName)) {
        Logger.info(
            TAG,
            "shouldDeletePackage(): granted delete, AppManager wants to delete apk '%s' installed by"
                + " installer.",
            packageName);
        access =
            AccessResult.granted("AppManager can delete any app installed via Installer.");
      } else if (CallerRoles.isOculus(caller)
          && startsWithAnyPrefix(packageName, oculusPackagePrefixes)) {
        Logger.info(
            TAG,
            "shouldDeletePackage(): granted delete, reserved oculus package name: %s",
            packageName);
        access = AccessResult.granted("Oculus can delete reserved oculus package names.");
      } else {
        Logger.error(
            TAG,
            "shouldDeleteApk(): denied delete package, caller=%s, packageName=%s, path=%s",
            caller,
            packageName,
            sourceDir);
      }
    }
    return access;
  }

  /**
   * Same structure as shouldDeletePackage, but a missing package is denied, and an extra grant
   * lets any caller passing CallerRoles.hasAnyRole set the AppManager package to
   * COMPONENT_ENABLED_STATE_ENABLED. Example: ENABLED is granted by that rule, while DISABLED for
   * the same package must pass one of the later AppManager or isOculus rules.
   */
  public AccessResult shouldChangeStateOfPackage(
      CallerInfo caller, String packageName, int newState) {
    AccessResult access;
    if (!caller.trusted) {
      Logger.error(TAG, "shouldChangeStateOfPackage(): untrusted caller %s", caller);
      access = AccessResult.denied("Untrusted caller: " + caller);
    } else {
      PackageInfo packageInfo;
      try {
        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.info(TAG, "shouldChangeStateOfPackage(): no such package: %s", packageName);
        // A state change needs an existing package, so the absence is reported as a denial rather
        // than treated as done.
        return AccessResult.denied("Package does not exist: " + packageName);
      }

      File sourceDir = new File(packageInfo.applicationInfo.sourceDir);
      access =
          canCallerManagePackage(caller, packageInfo, sourceDir, SignatureSpec.ofNone(), false);
      if (access.isGranted()) {
        Logger.info(
            TAG,
            "shouldChangeStateOfPackage(): caller can manage state of package: %s",
            packageName);
      } else if (CallerRoles.hasAnyRole(caller) && isAppManagerPackage(packageInfo)
          && newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        // First party apps are allowed to enable AppManager, but not to disable it.
        Logger.info(
            TAG,
            "shouldChangeStateOfPackage(): first party app is allowed to enable AppManager.",
            packageName);
        access = AccessResult.granted("First party app can enable AppManager.");
      } else if (CallerRoles.isAppManager(caller)
          && startsWithAnyPrefix(packageName, reservedPackagePrefixes)) {
        Logger.info(
            TAG,
            "shouldDeletePackage(): granted state change, reserved first party package name: %s",
            packageName);
        access = AccessResult.granted("AppManager can change state of reserved first party packages.");
      } else if (CallerRoles.isAppManager(caller) && verifiesVrSignature(sourceDir)) {
        Logger.info(
            TAG,
            "shouldChangeStateOfPackage(): granted state change, reserved first party package name: %s",
            packageName);
        access = AccessResult.granted("AppManager can change state of any vr package.");
      } else if (CallerRoles.isAppManager(caller) && isInstalledByInstaller(packageName)) {
        Logger.info(
            TAG,
            "shouldChangeStateOfPackage(): granted state change, AppManager wants to change state of"
                + " apk '%s' installed by installer.",
            packageName);
        access =
            AccessResult.granted(
                "AppManager can change state of package installed by Installer.");
      } else if (CallerRoles.isOculus(caller)
          && startsWithAnyPrefix(packageName, oculusPackagePrefixes)) {
        Logger.info(
            TAG,
            "shouldChangeStateOfPackage(): granted state change, reserved oculus package name: %s",
            packageName);
        access = AccessResult.granted("Oculus can change state of reserved oculus package name.");
      } else {
        Logger.error(
            TAG,
            "shouldChangeStateOfPackage(): denied package state change, caller=%s, packageName=%s,"
                + " path=%s,newState=%d",
            caller,
            packageName,
            sourceDir,
            newState);
      }
    }
    return access;
  }

  /**
   * Requires exactly one non-null signature that the allowlist contains. An APK with two
   * signatures is rejected even if one of them is allowlisted, e.g. length 2 returns false with a
   * warning.
   */
  boolean hasMatchingSignature(PackageInfo packageInfo, Set<Signature> allowlist) {
    boolean allowed;
    Signature[] sigs = packageInfo.signatures;
    if (sigs == null || sigs.length == 0) {
      allowed = false;
      Logger.warn(TAG, "Untrusted apk: no signatures detected.");
    } else if (sigs.length != 1) {
      allowed = false;
      Logger.warn(TAG, "Untrusted apk: multiple signature detected.");
    } else if (sigs[0] == null) {
      allowed = false;
      Logger.warn(TAG, "Untrusted apk: the only signature is null.");
    } else {
      allowed = allowlist.contains(sigs[0]);
    }
    return allowed;
  }

  /**
   * Any IOException or GeneralSecurityException from the verifier is logged and reported as false,
   * so callers never have to handle it.
   */
  boolean verifiesVrSignature(File path) {
    try {
      return signatureVerifier.verify(path);
    } catch (IOException | GeneralSecurityException e) {
      Logger.exception(TAG, "Failed to verify vr signature.", e);
    }
    return false;
  }

  /**
   * For NONE the verifier gets null; for OZONE it gets a copy of the spec bytes. Errors are logged
   * and reported as false, as in verifiesVrSignature.
   */
  boolean verifiesOzoneSignature(File path, SignatureSpec spec) {
    byte[] siteloadingSignature = (
        spec.getFlavor() == ApkFlavor.OZONE)
        ? spec.getBytes() : null;
    try {
      return ozoneVerifier.verify(path, siteloadingSignature);
    } catch (IOException | GeneralSecurityException e) {
      Logger.exception(TAG, "Failed to verify vr signature.", e);
    }
    return false;
  }

  /**
   * The two-name set is built on every call. The package counts as installer-installed only if its
   * recorded installer name exactly equals one of them.
   */
  boolean isInstalledByInstaller(String packageName) {
    return ImmutableSet.of(InstallerPackageNames.appManagerPackageName, InstallerResults.systemPackageName)
        .contains(packageManager.getInstallerPackageName(packageName));
  }

  /**
   * Both sides are lowercased with Locale.US so the result does not depend on the device locale.
   * This is a plain prefix test: "com.exampleother" matches the prefix "COM.EXAMPLE".
   */
  boolean startsWithAnyPrefix(String packageName, Set<String> prefixes) {
    String packageNameLowerCase = packageName.toLowerCase(Locale.US);
    for (String prefix : prefixes) {
      if (packageNameLowerCase.startsWith(prefix.toLowerCase(Locale.US))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds only a diagnostic string for the denial reason; a failure to open the file becomes part
   * of the text rather than being thrown.
   */
  String checkZipOpenable(File tempApkFile) throws IOException {
    String status;
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(tempApkFile);
      zipFile.entries();
      status = "Zip is openable.";
    } catch (IOException e) {
      status = "Failed to open apk file. " + e.toString();
    } finally {
      if (zipFile != null) {
        Closeables.close(zipFile, true);
      }
    }
    return status;
  }

  /**
   * The name alone is not enough: a package with this name that lacks exactly the oculusSignature
   * is not treated as AppManager.
   */
  public boolean isAppManagerPackage(PackageInfo packageInfo) {
    return InstallerPackageNames.appManagerPackageName.equals(packageInfo.packageName)
        && hasMatchingSignature(packageInfo, oculusSignature);
  }

  /**
   * Either branch is enough. The system package must also carry oculusSignature, while the context
   * package branch checks no signature.
   */
  public boolean isOxygenPackage(PackageInfo packageInfo) {
    // The installer's own package is trusted while its signature type is unknown.
    return (context.getPackageName().equals(packageInfo.packageName)
            && BuildInfo.getSignatureType() == SignatureType.UnknownSignature)
        || (InstallerResults.systemPackageName.equals(packageInfo.packageName)
            && hasMatchingSignature(packageInfo, oculusSignature));
  }

  /**
   * Checks against firstPartyRestrictedSignatures; canCallerManagePackage uses this for the
   * AppManager first-party rule.
   */
  public boolean hasFirstPartySignature(PackageInfo packageInfo){
    return hasMatchingSignature(packageInfo, firstPartyRestrictedSignatures);
  }

  /**
   * Checks against firstPartySignatures; canCallerManagePackage uses this for the isOculus
   * signed-package rule.
   */
  public boolean hasOculusSignature(PackageInfo packageInfo) {
    return hasMatchingSignature(packageInfo, firstPartySignatures);
  }
}
