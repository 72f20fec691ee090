package com.renmetro.shared;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renmetro.go";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goProd";
  public static final int VERSION_CODE = 3127;
  public static final String VERSION_NAME = "2.114.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String FLAVOR_app = "go";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String FLAVOR_variant = "prod";
}
