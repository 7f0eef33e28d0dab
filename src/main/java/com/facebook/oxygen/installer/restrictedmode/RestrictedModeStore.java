/*
 * Process-wide holder of the two restricted-mode flags, each persisted as the presence of an empty
 * file in the app's restricted_mode directory. State is read from disk on first use and cached.
 * Setters update the cache, then create or delete the file and check that its existence matches.
 */
package com.facebook.oxygen.installer.restrictedmode;

import android.content.Context;

import com.facebook.oxygen.installer.config.BuildInfo;
import com.facebook.oxygen.installer.config.SignatureType;

import java.io.File;
import java.io.IOException;

public class RestrictedModeStore {

  private static RestrictedModeStore instance;
  private final File firstPartyFlag;
  private final File vrFlag;
  private boolean loaded;
  private boolean firstPartyUnrestricted;
  private boolean vrUnrestricted;

  RestrictedModeStore(Context context) {
    File directory = context.getDir("restricted_mode", Context.MODE_PRIVATE);
    firstPartyFlag = new File(directory, "fp-unrestricted");
    vrFlag = new File(directory, "vr-unrestricted");
  }

  public static synchronized RestrictedModeStore getInstance(Context context) {
    if (instance == null) {
      // Keeping the application context stops the singleton from holding whichever component asked
      // for it first.
      instance = new RestrictedModeStore(context.getApplicationContext());
    }
    return instance;
  }

  private synchronized void loadState() {
    if (!loaded) {
      firstPartyUnrestricted = firstPartyFlag.exists();
      vrUnrestricted = vrFlag.exists();
      // Old-signature builds report both flags as unrestricted regardless of the files. A later
      // setter still overwrites the cached value for the rest of the process.
      if (BuildInfo.getSignatureType() == SignatureType.OldSignature) {
        firstPartyUnrestricted = true;
        vrUnrestricted = true;
      }
      loaded = true;
    }
  }

  public synchronized void setFirstPartyUnrestricted(boolean isUnrestricted) {
    loadState();
    firstPartyUnrestricted = isUnrestricted;
    writeFlag(firstPartyUnrestricted, firstPartyFlag);
  }

  public boolean isFirstPartyUnrestricted() {
    loadState();
    return firstPartyUnrestricted;
  }

  public synchronized void setVrUnrestricted(boolean isUnrestricted) {
    loadState();
    vrUnrestricted = isUnrestricted;
    writeFlag(vrUnrestricted, vrFlag);
  }

  public boolean isVrUnrestricted() {
    loadState();
    return vrUnrestricted;
  }

  void writeFlag(boolean enable, File file) {
    if (enable) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      file.delete();
    }
    // The result of delete is ignored, and createNewFile on an existing file is harmless. This
    // existence check is what detects a failed write.
    if (enable != file.exists()) {
      throw new IllegalStateException("Failed to set state.");
    }
  }
}
