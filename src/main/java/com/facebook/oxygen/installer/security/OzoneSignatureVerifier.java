/*
 * Checks a detached Ozone signature (SHA256withECDSA) over a whole APK file against this build's
 * Ozone public key (generated for this build with keytool, EC P-256). No signature bytes never
 * verify.
 */
package com.facebook.oxygen.installer.security;

import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class OzoneSignatureVerifier {

  private static final String OZONE_PUBLIC_KEY =
      "3059301306072a8648ce3d020106082a8648ce3d030107034200045dcbfa5ed5214bac497a996853582ac233b7"
          + "8534bd24d22d30e896ee71a35e92b2cfa23875b77fa9b156a2980c05b7ef5cd3013b6e1846b64f0dd85e"
          + "66521ecb";

  public boolean verify(File apk, byte[] signatureBytes)
      throws IOException, GeneralSecurityException {
    if (signatureBytes == null) {
      return false;
    }
    final PublicKey key =
        KeyFactory.getInstance("EC")
            .generatePublic(
                new X509EncodedKeySpec(BaseEncoding.base16().lowerCase().decode(OZONE_PUBLIC_KEY)));
    final Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(key);
    signature.update(Files.toByteArray(apk));
    return signature.verify(signatureBytes);
  }
}
