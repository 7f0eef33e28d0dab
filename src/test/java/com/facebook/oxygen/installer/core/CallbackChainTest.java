/*
 * Follows an install result from the host back to the client. The installation manager wraps the
 * client's IntentSender; firing the wrapped sender starts InstallationManagerCallbackService,
 * which the test then runs by hand, and the result arrives at the client receiver registered in
 * setUp. The receiver's handling of malformed intents is checked through its CrashReporter
 * reports.
 */
package com.facebook.oxygen.installer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.facebook.oxygen.installer.TestHost;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallbackChainTest {

  private Application app;
  /**
   * Filled on the main looper by the client receiver; the list is empty until the looper is idled.
   */
  private final List<Intent> delivered = new ArrayList<>();

  @Before
  public void setUp() {
    app = TestHost.boot();
    app.registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            delivered.add(intent);
          }
        },
        new IntentFilter("client.DONE"));
  }

  @Test
  public void sessionResult_reachesClientThroughServiceAndReceiver() throws Exception {
    IntentSender client = TestHost.clientSender("client.DONE");
    IntentSender wrapped =
        InstallerComponents.getInstance(app)
            .getInstallationManager()
            .wrapWithCallback(client, ImmutableSet.of("7"));

    // The host delivers the session's result to the wrapped sender.
    wrapped.sendIntent(
        app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
    // Robolectric records the service start but does not run it, so the test builds the service
    // from that intent and starts it itself.
    Intent started = shadowOf(app).getNextStartedService();
    Robolectric.buildService(InstallationManagerCallbackService.class, started).create().startCommand(0, 1);
    // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so queued deliveries
    // run, and stops as soon as one arrives.
    for (int i = 0; i < 100 && delivered.isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    assertEquals(1, delivered.size());
    Intent result = delivered.get(0);
    assertEquals(PackageInstaller.STATUS_SUCCESS, result.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
    // The client gets the status unchanged, with no installer_redirect_to extra added.
    assertFalse(result.hasExtra("installer_redirect_to"));
  }

  @Test
  public void intentWithoutTargetOrUnknownAction_isReportedAndDropped() {
    InstallationManagerCallbackReceiver receiver = new InstallationManagerCallbackReceiver();

    // A request_complete intent with no target package and an intent with an unknown action are
    // each reported in that order, and neither reaches the client.
    receiver.onReceive(app, new Intent("request_complete"));
    receiver.onReceive(app, new Intent("other"));
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(delivered.isEmpty());
    List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("CrashReporter");
    assertTrue(reports.get(0).msg.contains("InstallationManagerCallbackReceiver_REDIRECTION_MISSING"));
    assertTrue(reports.get(1).msg.contains("InstallationManagerCallbackReceiver_UNKNOWN_ACTION"));
  }
}
