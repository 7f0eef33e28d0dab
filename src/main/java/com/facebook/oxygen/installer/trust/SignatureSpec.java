/*
 * Pairs an ApkFlavor with signature bytes; the private constructor means NONE always holds an
 * empty array, and only OZONE bytes reach the Ozone verifier.
 */
package com.facebook.oxygen.installer.trust;

import java.util.Arrays;

public class SignatureSpec {

  private final ApkFlavor flavor;
  private final byte[] bytes;

  private SignatureSpec(ApkFlavor flavor, byte[] bytes) {
    this.flavor = flavor;
    this.bytes = bytes;
  }

  public static SignatureSpec ofNone() {
    return new SignatureSpec(ApkFlavor.NONE, new byte[0]);
  }

  public static SignatureSpec ofOzone(byte[] bytes) {
    return new SignatureSpec(ApkFlavor.OZONE, bytes);
  }

  public ApkFlavor getFlavor() {
    return flavor;
  }

  /**
   * Each call returns a fresh copy, so edits to the result never reach the stored array.
   */
  public byte[] getBytes() {
    return Arrays.copyOf(bytes, bytes.length);
  }
}
