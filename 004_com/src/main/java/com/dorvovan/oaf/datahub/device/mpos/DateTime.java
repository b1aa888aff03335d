package com.dorvovan.oaf.datahub.device.mpos;

/**
 * Date and time of the device: date "yyyyMMdd", time "HHmmss".
 */
public class DateTime {
    private static final int DATE_LENGTH = 8;
    private static final int TIME_LENGTH = 6;

    private String date;

    private String time;

    public DateTime(String date, String time) {
        this.date = date;
        this.time = time;
    }

    /**
     * @param data the device's answer: 14 ASCII digits yyyyMMddHHmmss
     */
    public DateTime(byte[] data) {
        if (data != null && data.length >= DATE_LENGTH + TIME_LENGTH) {
            String text = new String(data, 0, DATE_LENGTH + TIME_LENGTH);
            this.date = text.substring(0, DATE_LENGTH);
            this.time = text.substring(DATE_LENGTH);
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
