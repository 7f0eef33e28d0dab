/*
 * Exercises InstallerService through its raw Binder interface, so the tests cover the wire format
 * as well as the checks behind it. Each call writes its arguments into a Parcel under a
 * transaction code and reads a result Bundle back. setUp boots the host, grants installer
 * permissions, makes the app manager the caller, registers TARGET and binds the service once.
 * Individual tests then change the calling uid, revoke a permission or flip a feature flag before
 * transacting. A final test checks that CrashBroadcaster addresses crash details to the
 * app-manager package.
 */
package com.facebook.oxygen.installer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.facebook.oxygen.installer.TestHost;
import com.facebook.oxygen.installer.config.InstallerPackageNames;
import com.facebook.oxygen.installer.core.FeatureFlags;
import com.facebook.oxygen.installer.signatures.KnownSignatures;

import java.io.File;
import java.util.Collections;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class InstallerServiceTest {

  private static final String TARGET = "com.example.app";

  private Application app;
  private IBinder binder;

  @Before
  public void setUp() {
    app = TestHost.boot();
    TestHost.grantInstallerPermissions();
    TestHost.callAsAppManager();
    TestHost.addPackage(TARGET, 10200, KnownSignatures.septenarySigningCert);
    binder = Robolectric.buildService(InstallerService.class).create().get().onBind(new Intent());
  }

  /**
   * The interface token is written before the caller's arguments, matching the order a Binder stub
   * reads them. After the transaction, readException rethrows any exception the service wrote into
   * the reply, which is how SecurityException and IllegalArgumentException reach assertThrows. A
   * zero marker int stands for a null Bundle.
   */
  private Bundle transact(int code, Consumer<Parcel> args) throws Exception {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(com.facebook.oxygen.installer.contract.InstallerService.DESCRIPTOR);
    args.accept(data);
    binder.transact(code, data, reply, 0);
    // The reply is rewound because reading starts from the current position, which sits after the
    // data the service wrote.
    reply.setDataPosition(0);
    reply.readException();
    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
  }

  private static int code(Bundle result) {
    return result.getInt("installer_result_code");
  }

  /**
   * Codes 1 to 4 select install, delete, set-state and status. The order of writes in each lambda
   * must match the order the service reads its arguments.
   */
  private Bundle delete() throws Exception {
    return transact(2, data -> data.writeString(TARGET));
  }

  private Bundle setState(int state) throws Exception {
    return transact(3, data -> {
      data.writeString(TARGET);
      data.writeInt(state);
    });
  }

  /**
   * Writes the path, then the deprecated flag as an int, then the app-manager package name. A flag
   * value of 1 makes the call throw instead of returning a result.
   */
  private Bundle install(String path, boolean deprecated) throws Exception {
    return transact(1, data -> {
      data.writeString(path);
      data.writeInt(deprecated ? 1 : 0);
      data.writeString(InstallerPackageNames.appManagerPackageName);
    });
  }

  /**
   * The package is registered under STRANGER_UID before that uid becomes the Binder calling uid.
   * The caller therefore resolves to an installed but unlisted package, not an unknown uid.
   */
  private void callAsStranger() {
    TestHost.addPackage("com.example.stranger", TestHost.STRANGER_UID, KnownSignatures.septenarySigningCert);
    ShadowBinder.setCallingUid(TestHost.STRANGER_UID);
  }

  @Test
  public void getStatus_returnsRunningProcesses() throws Exception {
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(TARGET, 1, new String[] {TARGET});
    // The shadow ActivityManager reports one process for TARGET. The status call must return it
    // under installer_running_apps, with result code 1.
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

    Bundle result = transact(4, data -> {});

    assertEquals(1, code(result));
    ActivityManager.RunningAppProcessInfo running =
        result.<ActivityManager.RunningAppProcessInfo>getParcelableArrayList("installer_running_apps").get(0);
    assertEquals(TARGET, running.processName);
  }

  @Test
  public void delete_returnsObserverCode() throws Exception {
    // The thread from answerUninstalls is interrupted and joined once delete returns, so it stops
    // before the next test. The result code must equal DELETE_SUCCEEDED.
    Thread host = TestHost.answerUninstalls();

    Bundle result = delete();

    host.interrupt();
    host.join();
    assertEquals(PackageManager.DELETE_SUCCEEDED, code(result));
  }

  @Test
  public void delete_refusedForStrangerOrWithoutPermission() throws Exception {
    // With DELETE_PACKAGES denied, the result is -10002. Once permissions are granted again, a
    // stranger caller gets -10006, so the permission check and the caller check report distinct
    // codes.
    shadowOf(app).denyPermissions(Manifest.permission.DELETE_PACKAGES);
    assertEquals(-10002, code(delete()));

    TestHost.grantInstallerPermissions();
    callAsStranger();
    assertEquals(-10006, code(delete()));
  }

  @Test
  public void setPackageState_changesStateForTrustedCallerOnly() throws Exception {
    assertEquals(1, code(setState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED)));
    assertEquals(
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        app.getPackageManager().getApplicationEnabledSetting(TARGET));

    // For a stranger, the refusal comes back inside the Bundle as code -10003 with the
    // SecurityException text. It is not thrown across Binder as in the kill-switch case.
    callAsStranger();
    Bundle refused = setState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    assertEquals(-10003, code(refused));
    assertTrue(refused.getString("installer_exception_string").startsWith("java.lang.SecurityException"));
  }

  @Test
  public void install_checksPermissionWritableFileAndDeprecatedFlag() throws Exception {
    File apk = TestHost.apk("firstparty");

    // The test apk is refused with -10005 even with permissions granted, and the deprecated flag
    // throws before any result is produced. Denying INSTALL_PACKAGES turns the same call into
    // -10002.
    assertEquals(-10005, code(install(apk.getPath(), false)));
    assertThrows(IllegalArgumentException.class, () -> install(apk.getPath(), true));
    shadowOf(app).denyPermissions(Manifest.permission.INSTALL_PACKAGES);
    assertEquals(-10002, code(install(apk.getPath(), false)));
  }

  @Test
  public void oculusCaller_refusedWhileKillSwitchIsOn() throws Exception {
    TestHost.callAsOculus();
    assertEquals(1, code(transact(4, data -> {})));

    // The status call succeeded before the flag was set and throws afterwards on the same binder,
    // so the kill switch takes effect after the service has been bound.
    FeatureFlags.setOculusKillSwitchEnabled(app, true);

    SecurityException refused = assertThrows(SecurityException.class, () -> transact(4, data -> {}));
    assertEquals("Access denied (kill switch).", refused.getMessage());
  }

  @Test
  public void crashBroadcast_goesToAppManager() {
    // The broadcast must be addressed to the app-manager package and carry the exception both as
    // text and as a Bundle, with no redirect extra.
    CrashBroadcaster.broadcastCrash(app, new IllegalStateException("boom"));

    Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(InstallerPackageNames.appManagerPackageName, broadcast.getPackage());
    assertTrue(broadcast.getStringExtra("installer_exception_string").contains("boom"));
    assertFalse(broadcast.hasExtra("installer_redirect_to"));
    assertNotNull(broadcast.getBundleExtra("installer_exception"));
  }
}
