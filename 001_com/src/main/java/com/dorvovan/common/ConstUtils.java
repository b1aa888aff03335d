package com.dorvovan.common;

import android.os.Environment;

import java.io.File;

public class ConstUtils {

    /** Scratch directory the firmware zip is unpacked into; cleared before each update. */
    public static final String UNZIPPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "dorvovan_unzip" + File.separator;
}
