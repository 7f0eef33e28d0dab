/*
 * Relays an app details request. It reads the package name from EXTRA_PACKAGE_NAME and places it
 * under "package_name" in an APP_DETAILS intent aimed at the app manager package. It starts that
 * intent only if an activity resolves it, then finishes either way.
 */
package com.facebook.oxygen.installer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.oxygen.common.system.pm.PackageManagerProvider;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.sdk.api.intent.action.InstallerIntents;

/**
 * Forwards an app details request for a package to the installer's app details activity.
 */
@SuppressLint("EndpointWithoutSwitchOff")
public class AppDetailsActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This is null when the extra is absent, and it is forwarded unchanged.
    final String appId = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
    final Intent appDetails = new Intent(InstallerIntents.APP_DETAILS);
    appDetails.putExtra("package_name", appId);
    appDetails.setPackage(InstallerPackageNames.appManagerPackageName);
    final ComponentName resolvedComponent =
        appDetails.resolveActivity(
            PackageManagerProvider.getPackageManager(this, "only used for resolving activity"));
    // resolveActivity returns null when nothing matches, and skipping startActivity then avoids
    // ActivityNotFoundException.
    if (resolvedComponent != null) {
      startActivity(appDetails);
    }
    finish();
  }
}
