/*
 * Reports how important a package's running processes currently are. It scans ActivityManager's
 * running processes and keeps the lowest importance value found among processes that list the
 * package. It returns IMPORTANCE_GONE when none do.
 */
package com.facebook.oxygen.installer.core;

import android.app.ActivityManager;

import com.facebook.oxygen.installer.logging.Logger;
import com.facebook.oxygen.installer.caller.CallerInfo;

import java.util.List;

/**
 * Implements package priority retrieval.
 */
public class ProcessPriorityGetter {

  private static final String TAG = "ProcessPriorityGetter";

  private final ActivityManager activityManager;

  public ProcessPriorityGetter(final ActivityManager activityManager) {
    this.activityManager = activityManager;
  }

  /**
   * Retrieves the lowest importance value among the running processes of the specified package.
   */
  public int getPriority(CallerInfo caller, String packageName) {
    Logger.debug(TAG, "getPriority(): packageName=%s, caller=%s", packageName, caller);

    // May be null when nothing is running; the check below then leaves IMPORTANCE_GONE as the
    // result.
    final List<ActivityManager.RunningAppProcessInfo> processes = this.activityManager.getRunningAppProcesses();

    // Lower importance values mean more important processes, so the search starts from
    // IMPORTANCE_GONE and only moves down.
    int priority = ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
    if (processes != null) {
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pkgList != null) {
                for (String processPkgName : process.pkgList) {
                    // Keeps the minimum across all matching processes. Example: matching processes
                    // at 300 and 100 give 100 (IMPORTANCE_FOREGROUND).
                    if (packageName.equals(processPkgName) && process.importance < priority) {
                        priority = process.importance;
                    }
                }
            }
        }

        Logger.debug(TAG, "getPriority(): result %d", priority);
    }

    // With no running processes this returns IMPORTANCE_GONE without logging a result.
    return priority;
  }
}
