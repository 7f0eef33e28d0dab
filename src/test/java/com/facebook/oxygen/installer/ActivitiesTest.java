/*
 * Robolectric tests of the installer activities that pass work on to the AppManager: crash reports
 * sent to CrashRedirectActivity through ACTION_APP_ERROR, the crash screen switch set through the
 * content provider, and app detail requests sent to AppDetailsActivity. setUp boots a fresh host
 * for each test. Each test then installs a fake AppManager package with a chosen permission grant
 * and registers an activity in it for the action to be forwarded. Forwarding is checked through
 * the shadow's next started activity, and the tests also check that the activity finishes.
 */
package com.facebook.oxygen.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.crashhandler.CrashRedirectActivity;
import com.facebook.oxygen.installer.signatures.KnownSignatures;
import com.facebook.oxygen.installer.ui.AppDetailsActivity;
import com.facebook.oxygen.sdk.api.intent.action.InstallerIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

  private static final String APP_MANAGER = InstallerPackageNames.appManagerPackageName;

  private Application app;

  @Before
  public void setUp() {
    app = TestHost.boot();
  }

  /** The AppManager is installed, declares its permission and, when granted, holds it. */
  private void installAppManager(boolean holdsPermission) {
    // The permission fields are set on the returned info, and then installPackage on the shadow
    // registers that info with them.
    PackageInfo info = TestHost.addPackage(APP_MANAGER, TestHost.APP_MANAGER_UID, KnownSignatures.primarySigningCert);
    info.requestedPermissions = new String[] {InstallerPackageNames.appManagerPermission};
    // Flag 0 means the permission is requested but not granted, which models an AppManager that
    // lacks it.
    info.requestedPermissionsFlags =
        new int[] {holdsPermission ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
    shadowOf(app.getPackageManager()).installPackage(info);
    // Declares the AppManager as the owner of the permission. The squatter case later declares the
    // same permission under another package.
    TestHost.declarePermission(InstallerPackageNames.appManagerPermission, APP_MANAGER);
  }

  private void addAppManagerActivity(String action) {
    ComponentName component = new ComponentName(APP_MANAGER, APP_MANAGER + ".Handler");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(action);
    // The default category is needed because an implicit intent passed to startActivity only
    // resolves to activities whose filter includes it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  private Activity crash(ApplicationErrorReport report) {
    Intent intent = new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report);
    return Robolectric.buildActivity(CrashRedirectActivity.class, intent).create().get();
  }

  @Test
  public void crashReport_forwardedToAppManager() {
    installAppManager(true);
    addAppManagerActivity("com.facebook.oxygen.installer.SEND_CRASH_REPORT");
    ApplicationErrorReport report = new ApplicationErrorReport();
    report.packageName = "com.example.app";

    Activity activity = crash(report);

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(APP_MANAGER, started.getPackage());
    ApplicationErrorReport forwarded = started.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
    assertEquals("com.example.app", forwarded.packageName);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void crashReport_notForwardedWithoutHandlerOrTrustedPermission() {
    // Three cases are checked in turn: no handler activity, a handler but no granted permission,
    // and a granted permission declared by a different package.
    installAppManager(true);
    Activity noHandler = crash(new ApplicationErrorReport());
    assertNull(shadowOf(noHandler).getNextStartedActivity());
    assertTrue(noHandler.isFinishing());

    addAppManagerActivity("com.facebook.oxygen.installer.SEND_CRASH_REPORT");
    // Reinstalling with false removes the grant, while the handler registered just above stays in
    // place.
    installAppManager(false);
    assertNull(shadowOf(crash(new ApplicationErrorReport())).getNextStartedActivity());

    installAppManager(true);
    TestHost.declarePermission(InstallerPackageNames.appManagerPermission, "com.example.squatter");
    assertNull(shadowOf(crash(new ApplicationErrorReport())).getNextStartedActivity());
  }

  @Test
  public void crashReportSwitch_disablesAndEnablesCrashScreen() {
    TestHost.callAsAppManager();
    Intent appError = new Intent(Intent.ACTION_APP_ERROR).setPackage(app.getPackageName());
    Bundle off = new Bundle();
    // State 0 turns the crash screen off and 1 turns it on. The effect is seen through whether an
    // ACTION_APP_ERROR intent aimed at this package still resolves to an activity.
    off.putInt("crash_report_switch_state", 0);
    Bundle on = new Bundle();
    on.putInt("crash_report_switch_state", 1);

    app.getContentResolver().call(ApiAuthorities.appManagerUri, "installer_config_set", null, off);
    assertNull(app.getPackageManager().resolveActivity(appError, 0));
    app.getContentResolver().call(ApiAuthorities.appManagerUri, "installer_config_set", null, on);
    assertNotNull(app.getPackageManager().resolveActivity(appError, 0));
  }

  @Test
  public void appDetails_forwardedWhenAppManagerHandlesIt() {
    Intent showInfo =
        new Intent(Intent.ACTION_SHOW_APP_INFO).putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.app");
    // With no AppManager handler, nothing is started, but the activity still finishes.
    Activity unhandled = Robolectric.buildActivity(AppDetailsActivity.class, showInfo).create().get();
    assertNull(shadowOf(unhandled).getNextStartedActivity());
    assertTrue(unhandled.isFinishing());

    installAppManager(true);
    addAppManagerActivity(InstallerIntents.APP_DETAILS);
    Activity activity = Robolectric.buildActivity(AppDetailsActivity.class, showInfo).create().get();

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(InstallerIntents.APP_DETAILS, started.getAction());
    // The forwarded intent carries the package under the plain "package_name" extra rather than
    // EXTRA_PACKAGE_NAME.
    assertEquals("com.example.app", started.getStringExtra("package_name"));
    assertTrue(activity.isFinishing());
  }
}
