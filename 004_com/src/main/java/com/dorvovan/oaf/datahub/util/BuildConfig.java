package com.dorvovan.oaf.datahub.util;

public final class BuildConfig {

    public static final String TAG = "datahub";
}
