/*
 * Tells whether an APK is signed with this build's VR certificate (generated for this build with
 * keytool, EC P-256).
 */
package com.facebook.oxygen.installer.security;

import android.content.pm.Signature;

import com.facebook.oxygen.installer.apk.ApkSignatures;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class VrSignatureVerifier {

  /**
   * The certificate is built from its hex-encoded DER form. android.content.pm.Signature compares
   * by its raw bytes, so the match below needs the exact same certificate bytes.
   */
  private static final Signature VR_CERTIFICATE =
      new Signature("308201663082010ba0030201020208343daff79b03d7b3300a06082a8648ce3d040302302631173015060355040a130e496e7374616c6c65722054657374310b30090603550403130276723020170d3236313231373031303134335a180f32313236313132333031303134335a302631173015060355040a130e496e7374616c6c65722054657374310b30090603550403130276723059301306072a8648ce3d020106082a8648ce3d030107034200045c0c6d3ec9c199a4af4b48d461d7c727887cc3b17aff4f866293847ca14b4a1906a1965145e0c3d7676e5f8cb88df6a4517bbf520ad5497d720037fb67d77e7ea321301f301d0603551d0e04160414ea3bd0d26c96bf2863d405b8eb42340c49864537300a06082a8648ce3d0403020349003046022100f0b1fe4a6e47c3d0f2c5eb03c935f6e359470fe3ecd17cc022ae1fe3eb65c963022100dfd2edf1d353a70f9004662423015008fc686f5475e04214f19ca49d44b71504");

  public boolean verify(File apk) throws IOException, GeneralSecurityException {
    // Returns true when any one of the APK's signatures equals the VR certificate, so an APK with
    // additional signers still passes. An empty signature array gives false.
    return Arrays.asList(ApkSignatures.read(apk)).contains(VR_CERTIFICATE);
  }
}
