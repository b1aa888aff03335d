/*
 * Two-step transport contract: stage bytes once with setData, then call send, which
 * WriteController may repeat on retry.
 */
package oaf.datahub.aio;

public interface DataWriter {
    void setData(byte[] data);
    boolean send();
}
