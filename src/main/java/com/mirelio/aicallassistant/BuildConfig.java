package com.mirelio.aicallassistant;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.mirelio.aicallassistant";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String API_BASE_URL = "http://10.136.201.17:8000/";
}
