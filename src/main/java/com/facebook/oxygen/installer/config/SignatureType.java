/*
 * Which key this build of the installer is signed with.
 */
package com.facebook.oxygen.installer.config;

public enum SignatureType {
  UnknownSignature,
  OldSignature,
}
