/*
 * This build's fixed facts, like a generated BuildConfig: a release build, signed with no key the
 * installer knows.
 */
package com.facebook.oxygen.installer.config;

public class BuildInfo {

  private static final boolean DEBUG = false;

  public static boolean isDebug() {
    return DEBUG;
  }

  public static SignatureType getSignatureType() {
    return SignatureType.UnknownSignature;
  }
}
