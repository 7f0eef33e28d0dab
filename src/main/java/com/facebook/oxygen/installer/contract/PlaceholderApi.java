/*
 * Declares an empty public class with no fields or methods.
 */
package com.facebook.oxygen.installer.contract;

public class PlaceholderApi {}
