/*
 * Forwards a crash report to the app manager package. onCreate first runs two checks:
 * PermissionDeclarationChecker must accept the app manager permission for that package, and the
 * package must hold that permission. If either check fails, a SecurityException is reported and
 * the activity finishes without forwarding. Otherwise onCreate builds a SEND_CRASH_REPORT intent
 * confined to that package and copies the incoming bug-report extra into it. It starts that intent
 * only if some activity resolves it, and it finishes in every case.
 */
package com.facebook.oxygen.installer.crashhandler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.oxygen.common.security.PermissionDeclarationChecker;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.core.InstallerComponents;
import com.facebook.oxygen.installer.reporting.CrashReporter;

import java.util.List;
import java.util.Locale;

/**
 * Redirects a crash report to the crash report activity of the installer package.
 */
public class CrashRedirectActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only redirect when the permission is declared and held as expected.
    final PackageManager packageManager = InstallerComponents.getInstance(this).getPackageManager();
    // The checks short-circuit, so a failed declaration check skips the grant check and at most
    // one report is made per launch.
    if (!checkPermissionDeclaration(packageManager) || !checkPackagePermission(packageManager)) {
      finish();
      return;
    }

    final Intent intent = new Intent("com.facebook.oxygen.installer.SEND_CRASH_REPORT");
    // Restricting the package limits resolution to components of the app manager package.
    intent.setPackage(InstallerPackageNames.appManagerPackageName);
    // The cast selects the Parcelable overload of putExtra. A missing incoming extra is forwarded
    // as null.
    intent.putExtra(
        Intent.EXTRA_BUG_REPORT,
        (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT));

    // Only start the activity if one resolves the intent
    final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
    // A null or empty list skips startActivity, which would otherwise throw
    // ActivityNotFoundException.
    if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
      startActivity(intent);
    } else {
      CrashReporter.report(
          "CrashRedirectActivity_CATEGORY_RESOLVER",
          "Can't find matching activity to resolve the crash report.",
          new SecurityException());
    }

    // Runs on both branches, so the activity never stays open.
    finish();
  }

  private boolean checkPermissionDeclaration(PackageManager packageManager) {
    final PermissionDeclarationChecker permissionDeclarationChecker =
        new PermissionDeclarationChecker(
            InstallerPackageNames.appManagerPermission,
            InstallerPackageNames.appManagerPackageName,
            packageManager);
    // On failure the helper reports and returns false, which makes onCreate stop.
    if (!permissionDeclarationChecker.check()) {
      CrashReporter.report(
          "CrashRedirectActivity_CATEGORY_PERMISSION_DECLARATION",
          "Permission declaration check failed.",
          new SecurityException());
      return false;
    }
    return true;
  }

  private boolean checkPackagePermission(PackageManager packageManager) {
    // checkPermission returns PERMISSION_GRANTED only when the named package holds the permission.
    if (packageManager.checkPermission(
            InstallerPackageNames.appManagerPermission, InstallerPackageNames.appManagerPackageName)
        != PackageManager.PERMISSION_GRANTED) {
      CrashReporter.report(
          "CrashRedirectActivity_CATEGORY_PACKAGE_PERMISSION",
          String.format(
              (Locale) null,
              "Access denied: '%s' permission is not declared by '%s'.",
              InstallerPackageNames.appManagerPermission,
              InstallerPackageNames.appManagerPackageName),
          new SecurityException());
      return false;
    }
    return true;
  }
}
