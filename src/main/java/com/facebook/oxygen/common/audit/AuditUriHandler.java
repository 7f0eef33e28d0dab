/*
 * Serves the audit store under its authority's root uri: query returns every entry as a row of
 * key and value, update stores each given value under its key and returns how many it stored. Any
 * other uri is unsupported.
 */
package com.facebook.oxygen.common.audit;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AuditUriHandler {

  private static final int CODE_ENTRIES = 1;

  public static UriMatcher matcher(String authority) {
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(authority, null, CODE_ENTRIES);
    return matcher;
  }

  public static Cursor query(Uri uri, UriMatcher matcher, AuditDataStore store) {
    checkSupported(uri, matcher);
    final MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
    for (Map.Entry<String, String> entry : store.entries().entrySet()) {
      cursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
    }
    return cursor;
  }

  public static int update(
      Uri uri, UriMatcher matcher, AuditDataStore store, ContentValues values) {
    checkSupported(uri, matcher);
    final Map<String, String> entries = new HashMap<>();
    for (String key : values.keySet()) {
      entries.put(key, values.getAsString(key));
    }
    store.putAll(entries);
    return entries.size();
  }

  private static void checkSupported(Uri uri, UriMatcher matcher) {
    if (matcher.match(uri) != CODE_ENTRIES) {
      throw new UnsupportedOperationException("Unsupported uri: " + uri);
    }
  }
}
