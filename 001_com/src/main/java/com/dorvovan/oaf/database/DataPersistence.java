package com.dorvovan.oaf.database;

/**
 * Keeps data of the connected device in memory (its serial number, set from the terminal info at
 * connect).
 */
public class DataPersistence {
    private static DataPersistence instance;
    private String deviceSn;

    private DataPersistence() {
    }

    public static synchronized DataPersistence getInstance() {
        if (null == instance) {
            instance = new DataPersistence();
        }
        return instance;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }
}
