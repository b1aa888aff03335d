package oaf.datahub.session;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.util.LinkedList;

/**
 * Keeps the last records of the session (instruction with its parameters or its response) in
 * memory and traces each one as hex.
 */
public class SessionRecorder {
    private static final int MAX_RECORDS = 100;
    private static SessionRecorder instance = new SessionRecorder();

    private final LinkedList<byte[]> records = new LinkedList<>();

    private SessionRecorder() {
    }

    public static SessionRecorder getInstance() {
        return instance;
    }

    public synchronized void record(byte[] data) {
        LogUtils.trace("session record: {}", ByteUtils.byteArray2HexStringWithSpace(data));
        records.add(data);
        if (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }
}
