/*
 * Creates the frame decoder under the class lock. When the SrtDecoder constructor throws
 * UnsupportedOperationException for the given frame size, it returns a ZbarDecoder instead.
 */
package com.dorvovan.oaf.apiv3.device.camerascan;

import com.dorvovan.common.LogUtils;

public class DecoderFactory {

    /**
     * 优先使用SrtDecoder，不支持时退回ZbarDecoder
     */
    public static Decoder2 createDecoder(int width, int height) {
        synchronized (DecoderFactory.class) {
            try {
                Decoder2 decoder2 = new SrtDecoder(width, height);
                LogUtils.info("使用NTJ解码");
                return decoder2;
            } catch (UnsupportedOperationException e) {
                Decoder2 decoder2 = new ZbarDecoder();
                LogUtils.info("使用Zbar解码");
                return decoder2;
            }
        }
    }
}
