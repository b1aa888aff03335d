package com.dorvovan.oaf.datahub.io.message;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.BuildConfig;
import com.dorvovan.oaf.datahub.util.ByteUtils;

/**
 * The class StateResult can get the result status of a response frame.
 */
public class StateResult implements JsonConvertible {
    public int state;

    private String describe;

    /**
     * Transient, so Gson leaves it out; the JSON holds only state and describe.
     */
    private transient String[] describes = null;

    public StateResult(String[] describes) {
        this.describes = describes;
    }

    public StateResult() {
    }

    /**
     * Verify the state.
     *
     * @param bs indicate the response frame.
     */
    public void check(byte[] bs) {
        AppLogger.d(BuildConfig.TAG, ByteUtils.byteArray2HexStringWithSpace(bs));
        // bs[0] is signed, so bytes 0x80 and above give a negative state. Empty input throws here.
        state = bs[0];
        if (describes != null) {
            // Out-of-range states map to the last entry, which acts as the fallback description.
            // describes must be non-empty.
            if (state < 0 || state >= describes.length - 1) {
                state = describes.length - 1;
            }
            describe = describes[state];
        }
    }

    /**
     * Convert the data to Json string.
     *
     * @param bytes indicate the response frame
     * @return the result string of Json format.
     */
    @Override
    public String toJson(byte[] bytes) {
        check(bytes);
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public int getState() {
        return state;
    }
}
