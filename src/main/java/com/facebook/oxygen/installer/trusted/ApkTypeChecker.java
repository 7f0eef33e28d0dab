package com.facebook.oxygen.installer.trusted;

import com.facebook.oxygen.installer.certificates.KnownPackages;
import com.facebook.oxygen.installer.config.AppTypes;
import com.facebook.oxygen.installer.config.BuildFlags;
import com.facebook.oxygen.installer.verification.ApkInfo;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * Used to determine if given APK is whitelisted (i.e. its identity is known and we can trust it).
 */
public class ApkTypeChecker {

  /**
   * Checks if the apk info is considered a "trusted" type of apk for the purposes of restricted
   * mode installations.
   */
  public static boolean isTrustedType(ApkInfo apkInfo) {
    // The package variants match on signature alone. So any valid APK signed with the first-party
    // key, the oculus key or, in debug builds, the debug key counts as a trusted type, whatever
    // its categories.
    return apkInfo.valid
        && (isFirstPartyApp(apkInfo)
            || isOculusApp(apkInfo)
            || isOculusPackage(apkInfo)
            || isFirstPartyPackage(apkInfo));
  }

  /**
   * Checks the apk info against some app constraints.
   */
  static boolean matchesAppType(ApkInfo apkInfo, Multimap appConstraints) {
    // Invalid APKs never match any constraints.
    if (!apkInfo.valid) return false;

    // constraints mapped to this apk's signature
    Set constraints = new HashSet(appConstraints.get(apkInfo.signature));

    return !Sets.intersection(constraints, apkInfo.categories).isEmpty();
  }

  public static boolean isFirstPartyApp(ApkInfo apkInfo) {
    return matchesAppType(apkInfo, AppTypes.firstPartyTypes);
  }

  public static boolean isOculusApp(ApkInfo apkInfo) {
    return matchesAppType(apkInfo, AppTypes.oculusTypes);
  }

  public static boolean isFirstPartyPackage(ApkInfo apkInfo) {
    if (!apkInfo.valid) return false;

    // Debug builds also accept the debug key as first-party.
    if (BuildFlags.isDebug() && apkInfo.signature.equals(KnownPackages.debugSignature)) return true;

    return apkInfo.signature.equals(KnownPackages.firstPartySignature);
  }

  public static boolean isOculusPackage(ApkInfo apkInfo) {
    if (!apkInfo.valid) return false;

    // Debug builds also accept the debug key as oculus.
    if (BuildFlags.isDebug() && apkInfo.signature.equals(KnownPackages.debugSignature)) return true;

    return apkInfo.signature.equals(KnownPackages.oculusSignature);
  }
}
