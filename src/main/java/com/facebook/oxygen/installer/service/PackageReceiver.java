/*
 * Broadcast receiver whose onReceive does nothing with the delivered context or intent.
 */
package com.facebook.oxygen.installer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
