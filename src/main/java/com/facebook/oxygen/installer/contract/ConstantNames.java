/*
 * Finds the name of an int constant by its value, for logs: the first public static int field of
 * the class whose name starts with the prefix and whose value matches, or the fallback.
 */
package com.facebook.oxygen.installer.contract;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConstantNames {

  public static String nameOf(Class<?> clazz, String prefix, int value, String fallback) {
    for (Field field : clazz.getFields()) {
      if (Modifier.isStatic(field.getModifiers())
          && field.getType() == int.class
          && field.getName().startsWith(prefix)) {
        try {
          if (field.getInt(null) == value) {
            return field.getName();
          }
        } catch (IllegalAccessException e) {
          // Public fields are always readable; skip any that is not.
        }
      }
    }
    return fallback;
  }
}
