package com.motorola.imagertuning;

public final class BuildConfig {
    public final static String APPLICATION_ID = "com.motorola.imagertuning_V2";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "V2";
    public final static String MOT_CFG = "V1O37eyQ";
    public final static String VERSION_NAME = "1.21.40";
    public final static int VERSION_CODE = 12104000;

    public static final boolean DEBUG =false;
}
