/*
 * Reads the signing certificates of an APK from its JAR signature. Every entry is read in full so
 * that JarFile verifies it; a tampered entry throws SecurityException. An unsigned APK gives an
 * empty array.
 */
package com.facebook.oxygen.installer.apk;

import android.content.pm.Signature;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkSignatures {

  public static Signature[] read(File apk) throws IOException {
    final Set<Signature> signatures = new LinkedHashSet<>();
    try (JarFile jar = new JarFile(apk, true)) {
      final Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        final JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        try (InputStream in = jar.getInputStream(entry)) {
          ByteStreams.exhaust(in);
        }
        final CodeSigner[] signers = entry.getCodeSigners();
        for (CodeSigner signer : signers != null ? signers : new CodeSigner[0]) {
          signatures.add(
              new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IOException("Failed to read the signing certificate of " + apk, e);
    }
    return signatures.toArray(new Signature[0]);
  }
}
