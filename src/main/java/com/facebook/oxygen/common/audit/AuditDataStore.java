/*
 * The installer's audit entries, kept as key and value strings in a private SharedPreferences
 * file, so they outlive the process.
 */
package com.facebook.oxygen.common.audit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

public class AuditDataStore {

  private final SharedPreferences prefs;

  public AuditDataStore(Context context) {
    prefs = context.getSharedPreferences("audit_data", Context.MODE_PRIVATE);
  }

  /** All entries, ordered by key. */
  public Map<String, String> entries() {
    final Map<String, String> entries = new TreeMap<>();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      entries.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    return entries;
  }

  public void putAll(Map<String, String> values) {
    final SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue());
    }
    if (!editor.commit()) {
      throw new IllegalStateException("Failed to store audit entries.");
    }
  }
}
