/*
 * Compile-time constants marking a release build with debugging disabled.
 */
package com.selvitro.kit;

public final class BuildConfig2 {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.smartuskit";
  public static final String BUILD_TYPE = "release";
}
