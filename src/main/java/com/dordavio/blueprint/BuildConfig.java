package com.dordavio.blueprint;

/** The build's constants, as the build types and flavour would generate them. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "aepohio";
    public static final String[] API_ENV = {"Production", "Staging", "Dev"};
    public static final boolean COREAPI_DEBUGGING = false;
}
