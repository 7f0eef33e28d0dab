package com.facebook.oxygen.installer.core;

import android.app.IntentService;
import android.content.Intent;

import com.facebook.oxygen.installer.logging.Logger;

/**
 * A legacy service that receives callback {@link Intent}s from IM and forwards them as
 * broadcasts to {@link InstallationManagerCallbackReceiver}.
 *
 * @deprecated Send callback intents as broadcasts to the receiver.
 */
@Deprecated
public class InstallationManagerCallbackService extends IntentService {

  public InstallationManagerCallbackService() {
    super("InstallationManagerCallbackService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Logger.debug("InstallationManagerCallbackService", "onHandleIntent(): %s", intent);
    final Intent newIntent = new Intent(intent);
    newIntent.setClass(this, InstallationManagerCallbackReceiver.class);

    sendBroadcast(newIntent);
  }
}
