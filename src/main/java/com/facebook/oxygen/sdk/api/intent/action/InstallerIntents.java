/*
 * Intent actions that the installer sends to its client apps.
 */
package com.facebook.oxygen.sdk.api.intent.action;

public class InstallerIntents {

  /** Shows the details of the app named by the "package_name" extra. */
  public static final String APP_DETAILS = "com.facebook.oxygen.installer.APP_DETAILS";
}
