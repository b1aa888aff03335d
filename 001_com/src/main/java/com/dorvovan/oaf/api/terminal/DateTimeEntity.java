/*
 * Holds a terminal date and time as strings, built either from two given strings or from a buffer
 * whose first 8 bytes are the date and next 6 the time, each decoded as UTF-8.
 */
package com.dorvovan.oaf.api.terminal;

import java.io.UnsupportedEncodingException;

/**
 * @Description
 * 终端时间日期定义
 */
public class DateTimeEntity {
    /**
     * 日期
     */
    private String date;

    /**
     * 时间
     */
    private String time;

    public DateTimeEntity(String date, String time) {
        this.date = date;
        this.time = time;
    }

    public DateTimeEntity(byte[] data) {
        // Null or empty input leaves both fields null; any other buffer must hold at least 14
        // bytes.
        if(null == data || data.length <= 0) {
            return;
        }

        byte[] dateByte = new byte[8];
        byte[] timeByte = new byte[6];
        System.arraycopy(data, 0, dateByte, 0, 8);
        System.arraycopy(data, 8, timeByte, 0, 6);
        try {
            date = new String(dateByte, "UTF-8");
            time = new String(timeByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

}
