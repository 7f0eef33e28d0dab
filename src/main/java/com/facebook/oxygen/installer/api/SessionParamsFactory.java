/*
 * Wraps the PackageInstaller.SessionParams constructor, passing installReason through as its
 * session mode argument.
 */
package com.facebook.oxygen.installer.api;

import android.content.pm.PackageInstaller;

/** Factory class used for {@link PackageInstaller.SessionParams} instantiation */
public class SessionParamsFactory {

  public static PackageInstaller.SessionParams createSessionParams(int installReason)
  {
    return new PackageInstaller.SessionParams(installReason);
  }
}
