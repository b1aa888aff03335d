package com.dorvovan.oaf.apiv3.platform;

/**
 * The entity class of the blind PIN pad's audio files.
 */
public class BlindPinPadAudioEntity {

    /**
     * Audio file of the key 5
     */
    private String number5AudioName;

    /**
     * Audio file of the left area
     */
    private String leftAreaAudioName;

    /**
     * Audio file of the central area
     */
    private String centralAreaAudioName;

    /**
     * Audio file of the right area
     */
    private String rightAreaAudioName;

    /**
     * Audio file of the cancel key
     */
    private String cancelAudioName;

    /**
     * Audio file of the clear key
     */
    private String clearAudioName;

    /**
     * Audio file of the OK key
     */
    private String okAudioName;

    public String getNumber5AudioName() {
        return number5AudioName;
    }

    public void setNumber5AudioName(String number5AudioName) {
        this.number5AudioName = number5AudioName;
    }

    public String getLeftAreaAudioName() {
        return leftAreaAudioName;
    }

    public void setLeftAreaAudioName(String leftAreaAudioName) {
        this.leftAreaAudioName = leftAreaAudioName;
    }

    public String getCentralAreaAudioName() {
        return centralAreaAudioName;
    }

    public void setCentralAreaAudioName(String centralAreaAudioName) {
        this.centralAreaAudioName = centralAreaAudioName;
    }

    public String getRightAreaAudioName() {
        return rightAreaAudioName;
    }

    public void setRightAreaAudioName(String rightAreaAudioName) {
        this.rightAreaAudioName = rightAreaAudioName;
    }

    public String getCancelAudioName() {
        return cancelAudioName;
    }

    public void setCancelAudioName(String cancelAudioName) {
        this.cancelAudioName = cancelAudioName;
    }

    public String getClearAudioName() {
        return clearAudioName;
    }

    public void setClearAudioName(String clearAudioName) {
        this.clearAudioName = clearAudioName;
    }

    public String getOkAudioName() {
        return okAudioName;
    }

    public void setOkAudioName(String okAudioName) {
        this.okAudioName = okAudioName;
    }
}
