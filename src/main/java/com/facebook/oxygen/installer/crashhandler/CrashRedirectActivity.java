package com.facebook.oxygen.installer.crashhandler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.oxygen.common.security.PermissionDeclarationChecker;
import com.facebook.oxygen.constants.installer.InstallerConstants;
import com.facebook.oxygen.installer.core.InstallerRegistry;
import com.facebook.oxygen.installer.permission.InstallerPermissionConfig;
import com.facebook.oxygen.installer.reporting.InstallerCrashReporter;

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
    final PackageManager packageManager = InstallerRegistry.get(this).packageManager();
    if (!checkPermissionDeclaration(packageManager) || !checkPackagePermission(packageManager)) {
      finish();
      return;
    }

    final Intent intent = new Intent("com.facebook.oxygen.installer.SEND_CRASH_REPORT");
    intent.setPackage(InstallerConstants.PACKAGE_NAME);
    intent.putExtra(
        Intent.EXTRA_BUG_REPORT,
        (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT));

    // Only start the activity if one resolves the intent
    final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
    if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
      startActivity(intent);
    } else {
      InstallerCrashReporter.report(
          "CrashRedirectActivity_CATEGORY_RESOLVER",
          "Can't find matching activity to resolve the crash report.",
          new SecurityException());
    }

    finish();
  }

  private boolean checkPermissionDeclaration(PackageManager packageManager) {
    final PermissionDeclarationChecker permissionDeclarationChecker =
        new PermissionDeclarationChecker(
            InstallerConstants.PERMISSION,
            InstallerPermissionConfig.PACKAGE_NAME,
            packageManager);
    if (!permissionDeclarationChecker.check()) {
      InstallerCrashReporter.report(
          "CrashRedirectActivity_CATEGORY_PERMISSION_DECLARATION",
          "Permission declaration check failed.",
          new SecurityException());
      return false;
    }
    return true;
  }

  private boolean checkPackagePermission(PackageManager packageManager) {
    if (packageManager.checkPermission(
            InstallerConstants.PERMISSION, InstallerConstants.PACKAGE_NAME)
        != PackageManager.PERMISSION_GRANTED) {
      InstallerCrashReporter.report(
          "CrashRedirectActivity_CATEGORY_PACKAGE_PERMISSION",
          String.format(
              (Locale) null,
              "Access denied: '%s' permission is not declared by '%s'.",
              InstallerConstants.PERMISSION,
              InstallerConstants.PACKAGE_NAME),
          new SecurityException());
      return false;
    }
    return true;
  }
}
