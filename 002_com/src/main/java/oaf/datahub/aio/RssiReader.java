/*
 * Single operation for requesting a signal-strength read, implemented over GATT by GattRssiReader.
 */
package oaf.datahub.aio;

public interface RssiReader{
    void readRssi();
}
