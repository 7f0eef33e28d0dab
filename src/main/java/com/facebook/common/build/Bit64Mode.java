/*
 * Works out once, when the class loads, whether the current process is 64-bit, and caches the
 * result. API 23 and later ask the platform directly, API 21–22 inspect the executable's link
 * target, and older releases report false.
 */
package com.facebook.common.build;

import android.annotation.TargetApi;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

import com.facebook.keep.annotations.DoNotStrip;

public class Bit64Mode {
   /**
    * Written only by the static initializer, so the probe runs once per class load.
    */
   private static final Boolean IS_64_BIT;

   private static boolean detect64Bit() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Bit64Mode.MarshmallowSysdeps.isProcess64Bit();
      } else {
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
               ?Bit64Mode.LollipopSysdeps.isExePath64Bit():false;
      }
   }

   static {
      IS_64_BIT = Boolean.valueOf(detect64Bit());
   }

   @DoNotStrip
   @TargetApi(Build.VERSION_CODES.M)
   private static final class MarshmallowSysdeps {
      public static boolean isProcess64Bit() {
         return android.os.Process.is64Bit();
      }
   }

   @DoNotStrip
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private static final class LollipopSysdeps {
      // Before API 23 the process bitness is guessed from the path of the running executable.
      public static boolean isExePath64Bit() {
         try {
            // Any link target containing "64" anywhere counts as 64-bit; if readlink fails, the
            // answer is false.
            return Os.readlink("/proc/self/exe").contains("64");
         } catch (ErrnoException e) {
            return false;
         }
      }
   }
}
