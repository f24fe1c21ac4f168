package com.selvitro.kit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.smartkit";
  public static final String BUILD_TYPE = "release";
}
