package oaf.datahub.session;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * Traces each record of the session (instruction with its parameters or its response) as hex;
 * it keeps none of them.
 */
public class SessionRecorder {
    private static SessionRecorder instance = new SessionRecorder();

    private SessionRecorder() {
    }

    public static SessionRecorder getInstance() {
        return instance;
    }

    public void record(byte[] data) {
        LogUtils.trace("session record: {}", ByteUtils.byteArray2HexStringWithSpace(data));
    }
}
