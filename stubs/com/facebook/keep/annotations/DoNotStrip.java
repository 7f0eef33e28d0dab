/*
 * Stand-in for the maker's keep annotation: marks code that a shrinker must leave in place.
 */
package com.facebook.keep.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DoNotStrip {}
