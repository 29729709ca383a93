package com.dorrezo.taxipilot;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dorrezo.taxipilot.ur5trial";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.3.3-ur5-trial2";
    public static final int VERSION_CODE = 2;
    public static final String SERVER_ORIGIN = "https://origin.example";
    public static final boolean UR5_FIELD_TRIAL = true;
}
