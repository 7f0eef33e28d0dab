/*
 * Wraps the PackageInstaller.SessionParams constructor, passing the session mode through.
 */
package com.facebook.oxygen.installer.api;

import android.content.pm.PackageInstaller;

/** Factory class used for {@link PackageInstaller.SessionParams} instantiation */
public class SessionParamsFactory {

  public static PackageInstaller.SessionParams createSessionParams(int mode)
  {
    return new PackageInstaller.SessionParams(mode);
  }
}
