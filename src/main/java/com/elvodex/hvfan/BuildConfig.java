package com.elvodex.hvfan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvodex.hvfan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.5";
  public static final int VERSION_CODE = 53;
}
