/*
 * Handles callback broadcasts from IM. Each intent is logged, with every extra logged as well at
 * verbose level. A "request_complete" action is forwarded to the IntentSender carried in the
 * intent, and any other action is reported to the crash reporter. redirectResult copies the extras
 * except the redirect target into a fresh intent and sends it with RESULT_OK. A missing target or
 * a failed send is reported rather than thrown.
 */
package com.facebook.oxygen.installer.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.reporting.CrashReporter;

/**
 * Receives and processes callback intents from IM.
 */
public class InstallationManagerCallbackReceiver extends BroadcastReceiver {

  private static final String TAG = "InstallationManagerCallbackReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.debug(TAG, "onReceive(): %s", intent);
    // The extras are walked only when verbose logging is enabled for this tag.
    if (Logger.isLoggable(TAG, Log.VERBOSE)) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Logger.verbose(TAG, "  %s = %s", key, extras.get(key));
        }
      }
    }

    // A null action also fails this check and ends in the unknown-action report.
    if ("request_complete".equals(intent.getAction())) {
      redirectResult(context, intent);
      return;
    }
    CrashReporter.report(
        "InstallationManagerCallbackReceiver_UNKNOWN_ACTION",
        intent.getAction(),
        new IllegalArgumentException());
  }

  /**
   * Redirects IM results to the target carried in the intent.
   */
  private void redirectResult(Context context, Intent intent) {
    // Returns null when the extra is absent.
    final IntentSender target = intent.getParcelableExtra("installer_redirect_to");

    if (target == null) {
      CrashReporter.report(
          "InstallationManagerCallbackReceiver_REDIRECTION_MISSING",
          "No target to redirect results to: " + intent,
          new IllegalArgumentException());
    } else {
      // Create and configure the intent to send back
      final Bundle result = new Bundle(intent.getExtras());
      // The redirect target is stripped, so the recipient gets only the IM result extras.
      result.remove("installer_redirect_to");
      final Intent backIntent = new Intent();
      backIntent.putExtras(result);

      // Send the intent back to the target
      try {
        Logger.debug(
            TAG, "onHandleRedirection(): sending result to '%s'", target.getCreatorPackage());
        // The code is always RESULT_OK whatever outcome the extras carry, and no completion
        // callback, handler or permission is given.
        target.sendIntent(context, Activity.RESULT_OK, backIntent, null, null, null);
      } catch (IntentSender.SendIntentException e) {
        // A failed send is reported, not rethrown, so onReceive returns normally.
        CrashReporter.report(
            "InstallationManagerCallbackReceiver_REDIRECTION_FAILED",
            "Redirection failed to: " + target.getCreatorPackage(),
            e);
      }
    }
  }
}
