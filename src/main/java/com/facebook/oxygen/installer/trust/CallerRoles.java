/*
 * Static role tests on a CallerInfo, each returning false for an untrusted caller before anything
 * else is read. isAppManager and isOculus look up the caller's package in a role map from
 * InstallerPackageNames and compare it with the roles the caller holds. The two app-caller tests
 * compare the caller's signing certificate directly, with one extra match allowed on development
 * builds. hasAnyRole combines all four.
 */
package com.facebook.oxygen.installer.trust;

import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.facebook.oxygen.installer.caller.CallerInfo;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class CallerRoles {

  /**
   * Checking trusted first skips all four lookups for untrusted callers; each helper would return
   * false for them anyway.
   */
  public static boolean hasAnyRole(CallerInfo caller) {
    return caller.trusted
        && (isAppManager(caller)
            || isOculus(caller)
            || isOculusAppCaller(caller)
            || isPrimaryAppCaller(caller));
  }

  // True if the caller's package holds at least one of the roles mapped to it.
  static boolean callerHasAnyOf(CallerInfo caller, Multimap packageRoles) {
    if (caller.trusted) {
      HashSet<String> roles = new HashSet<>(packageRoles.get(caller.packageName));
      Set<String> commonRoles = Sets.intersection(roles, caller.roles);
      return !commonRoles.isEmpty();
    }
    return false;
  }

  public static boolean isAppManager(CallerInfo caller) {
    return callerHasAnyOf(caller, InstallerPackageNames.appManagerRoles);
  }

  public static boolean isOculus(CallerInfo caller) {
    return callerHasAnyOf(caller, InstallerPackageNames.oculusRoles);
  }

  public static boolean isPrimaryAppCaller(CallerInfo caller) {
    if (!caller.trusted) return false;
    // On development builds quaternarySigningCert is accepted here and in isOculusAppCaller, so
    // one caller can then pass both tests.
    if (BuildInfo.isDebug()
        && KnownSignatures.quaternarySigningCert.equals(caller.signature)) return true;
    return KnownSignatures.quinarySigningCert.equals(caller.signature);
  }

  public static boolean isOculusAppCaller(CallerInfo caller) {
    if (!caller.trusted) return false;
    if (BuildInfo.isDebug()
        && KnownSignatures.quaternarySigningCert.equals(caller.signature)) return true;
    return KnownSignatures.tertiarySigningCert.equals(caller.signature);
  }
}
