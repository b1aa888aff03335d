/*
 * Dot-matrix image names, each constant mapped to the string getImgName returns.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum DotMatrixImgNameEnum {
    LOGO("logo");

    private final String imgName;

    DotMatrixImgNameEnum(String imgName) {
        this.imgName = imgName;
    }

    public String getImgName() {
        return imgName;
    }
}
