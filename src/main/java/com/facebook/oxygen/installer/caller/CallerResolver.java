/*
 * Resolves the Binder calling uid against a caller list (signing certificate -> rules
 * "package|role|*", package "*" matching any package). Each package of the uid must carry a single
 * signing certificate; every rule that names it, or "*", makes the caller trusted and allowed and
 * adds the rule's role. A uid with no package is refused; one that no rule matches is returned
 * untrusted.
 */
package com.facebook.oxygen.installer.caller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CallerResolver {

  private final Multimap<Signature, String> callerList;
  private final PackageManager packageManager;

  public CallerResolver(Multimap callerList, Context context, PackageManager packageManager) {
    this.callerList = callerList;
    this.packageManager = packageManager;
  }

  public CallerInfo resolveCaller() {
    final int uid = Binder.getCallingUid();
    final String[] packages = packageManager.getPackagesForUid(uid);
    if (packages == null || packages.length == 0) {
      throw new SecurityException("No package for caller uid " + uid);
    }
    Signature firstSignature = null;
    for (String packageName : packages) {
      final Signature signature = signatureOf(packageName);
      if (firstSignature == null) {
        firstSignature = signature;
      }
      final Set<String> roles = new HashSet<>();
      final Collection<String> rules =
          signature == null ? ImmutableSet.<String>of() : callerList.get(signature);
      for (String rule : rules) {
        final String[] fields = rule.split("\\|");
        if ("*".equals(fields[0]) || packageName.equals(fields[0])) {
          roles.add(fields[1]);
        }
      }
      if (!roles.isEmpty()) {
        return new CallerInfo(uid, packageName, signature, true, true, roles);
      }
    }
    return new CallerInfo(
        uid, packages[0], firstSignature, false, false, ImmutableSet.<String>of());
  }

  private Signature signatureOf(String packageName) {
    try {
      final PackageInfo info =
          packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      return info.signatures != null && info.signatures.length == 1 ? info.signatures[0] : null;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
