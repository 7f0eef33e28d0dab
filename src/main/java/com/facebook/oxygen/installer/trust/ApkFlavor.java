/*
 * Tags a SignatureSpec as carrying no extra signature bytes, or Ozone ones.
 */
package com.facebook.oxygen.installer.trust;

public enum ApkFlavor {
  NONE,
  OZONE,
}
