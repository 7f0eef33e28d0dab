package com.facebook.oxygen.installer.contract;

import android.net.Uri;

/**
 * A collection of Uri-related utilities used for APK staging.
 */
public class StagingUris {

  /** Builds the staging Uri under the given authority Uri. */
  public static Uri buildStagingUri(Uri authorityUri) {
    return authorityUri.buildUpon().appendPath("install").appendPath("staging").build();
  }
}
