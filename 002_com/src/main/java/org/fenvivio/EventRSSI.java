/*
 * Event holding one RSSI reading, which SessionManager scales and logs.
 */
package org.fenvivio;

public class EventRSSI {
    private int rssi;

    public EventRSSI(int rssi){
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
