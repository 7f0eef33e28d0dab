package com.facebook.oxygen.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.facebook.oxygen.installer.contract.ApiAuthorities;
import com.facebook.oxygen.installer.core.InstallationManagerCallbackService;

import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric boots the installer from its manifest; the host registers the AppManager
 * client and grants the installer its permissions; the client stages and installs an APK.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void installThroughAppManagerApi() throws Exception {
    Application app = TestHost.boot();
    TestHost.callAsAppManager();
    TestHost.grantInstallerPermissions();

    // The client: a receiver for the install's outcome, behind an IntentSender.
    app.registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            System.out.println("Client received: " + intent.getExtras());
          }
        },
        new IntentFilter("client.INSTALL_DONE"));
    IntentSender done = TestHost.clientSender("client.INSTALL_DONE");

    String stagingUri =
        app.getContentResolver()
            .call(ApiAuthorities.appManagerUri, "acquire_apk_staging_uri", null, null)
            .getString("apk_staging_uri");
    Uri uri = Uri.parse(stagingUri);
    try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(uri);
        ParcelFileDescriptor fd = client.openFile(uri, "w");
        FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
      out.write(Files.readAllBytes(TestHost.apk("appmanager").toPath()));
    }
    Bundle install = new Bundle();
    install.putString("apk_staging_uri", stagingUri);
    install.putParcelable("completion_callback", done);
    Bundle result = app.getContentResolver().call(ApiAuthorities.appManagerUri, "install", null, install);
    int sessionId = result.getInt("session_id", -1);
    System.out.println("Install session id: " + sessionId + " " + result);

    // The host finishes the session and delivers its result to the sender the installer committed.
    Intent callback = shadowOf(app).getNextStartedService();
    callback.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
    callback.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
    Robolectric.buildService(InstallationManagerCallbackService.class, callback).create().startCommand(0, 1);
    for (int i = 0; i < 40; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
