package com.dortarix.anysend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortarix.anysend";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lf_x6_elatec";
  public static final int VERSION_CODE = 10916;
  public static final String VERSION_NAME = "1.9.16-X6el";
  public static final boolean DEFAULT_RFID_STATE = true;
  public static final boolean DEFAULT_SHOW_NOTIFCAION = true;
  public static final String RFID_READER = "LfReader";
  public static final String GIT_HASH = "bfef625";
}
