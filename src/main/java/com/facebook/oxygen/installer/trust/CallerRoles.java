/*
 * Static role tests on a CallerInfo, each returning false for an untrusted caller before anything
 * else is read. isAppManager and isOculus look up the caller's package in a role map from
 * InstallerPackageNames and compare it with the roles the caller holds. The two app-caller tests
 * compare the package name directly, with one extra match allowed on development builds.
 * hasAnyRole combines all four.
 */
package com.facebook.oxygen.installer.trust;

import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.facebook.oxygen.installer.security.CallerInfo;
import com.google.a.b.cx;
import com.google.a.b.em;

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
  static boolean callerHasAnyOf(CallerInfo caller, cx packageRoles) {
    if (caller.trusted) {
      HashSet<String> roles = new HashSet<>(packageRoles.b(caller.packageName));
      Set<String> commonRoles = em.a(roles, caller.roles);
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
    if (BuildInfo.isDevelopmentBuild()
        && caller.packageName.equals(KnownSignatures.quaternarySigningCert)) return true;
    return caller.packageName.equals(KnownSignatures.quinarySigningCert);
  }

  public static boolean isOculusAppCaller(CallerInfo caller) {
    if (!caller.trusted) return false;
    if (BuildInfo.isDevelopmentBuild()
        && caller.packageName.equals(KnownSignatures.quaternarySigningCert)) return true;
    return caller.packageName.equals(KnownSignatures.tertiarySigningCert);
  }
}
