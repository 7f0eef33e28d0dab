/*
 * The installer's private APK files. Staging files live under staging/<uid>/, one per staging id,
 * and are written by the caller. Before an APK is checked and installed it is copied to
 * sandbox/<uid>/, where the caller can no longer change it. cleanup removes leftovers of both: all
 * of them when forced, otherwise only those untouched for a day.
 */
package com.facebook.oxygen.installer.storage;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ApkStorage {

  private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);

  private final File stagingDir;
  private final File sandboxDir;

  public ApkStorage(Context context) {
    stagingDir = context.getDir("staging", Context.MODE_PRIVATE);
    sandboxDir = context.getDir("sandbox", Context.MODE_PRIVATE);
  }

  /** The staging file of the given name for the caller uid. */
  public File fileFor(int uid, String name) throws IOException {
    return new File(uidDir(stagingDir, uid), name);
  }

  /** A private copy of a staging file, for checking and installing. */
  public File sandbox(int uid, File file) throws IOException {
    return copyApk(uid, file);
  }

  /** A private copy of an APK that the caller names by path. */
  public File copyApk(int uid, File file) throws IOException {
    final File copy = File.createTempFile("apk", ".apk", uidDir(sandboxDir, uid));
    Files.copy(file, copy);
    return copy;
  }

  /** Deletes staged and sandboxed files: all when forced, else those older than a day. */
  public void cleanup(boolean force) {
    final long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
    for (File root : new File[] {stagingDir, sandboxDir}) {
      final File[] uidDirs = root.listFiles();
      for (File uidDir : uidDirs != null ? uidDirs : new File[0]) {
        final File[] files = uidDir.listFiles();
        for (File file : files != null ? files : new File[0]) {
          if (force || file.lastModified() < oldest) {
            file.delete();
          }
        }
      }
    }
  }

  private static File uidDir(File root, int uid) throws IOException {
    final File dir = new File(root, Integer.toString(uid));
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Failed to create directory: " + dir);
    }
    return dir;
  }
}
