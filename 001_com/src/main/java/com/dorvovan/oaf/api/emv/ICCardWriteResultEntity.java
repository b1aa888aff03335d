/*
 * Parses the response of a second authorization step: a two-byte length followed by TLV data. From
 * that data, tag DF75 gives a success flag and tag DF31 the script bytes. All parsing happens in
 * the byte-array constructor; the copy constructor shares the source's arrays.
 */
package com.dorvovan.oaf.api.emv;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

public class ICCardWriteResultEntity {
    private boolean writeIcDataSuccess = false;
    private byte[] icWritebackData;
    private byte[] resultData;
    private byte[] resultScript;
    private int dataLength;

    /**
     * A buffer under 2 bytes, or a length of 0 or less, leaves the flag false and both arrays
     * null. The length is clamped to the bytes present: a declared 40 in a 30-byte buffer copies
     * 28.
     */
    public ICCardWriteResultEntity(byte[] buffer) {
        if (buffer.length >= 2) {
            dataLength = ByteUtils.bcdByteArray2Int(buffer[0], buffer[1]);
            if (dataLength > 0) {
                dataLength = Math.min(dataLength, buffer.length - 2);
                resultData = new byte[dataLength];
                System.arraycopy(buffer, 2, resultData, 0, dataLength);
                LogUtils.info("PbocSecondAuthorize result: {}", ByteUtils.byteArray2HexStringWithSpace(resultData));
                try {
                    icWritebackData = resultData;
                    String result = ByteUtils.decodingTLV(ByteUtils.byteArray2HexString(resultData), "DF75");
                    if (!TextUtils.isEmpty(result)) {
                        // Only the DF75 values "01" and "04" count as success; an empty or any
                        // other value means failure.
                        if ("01".equals(result) || "04".equals(result)) {
                            writeIcDataSuccess = true;
                        } else {
                            writeIcDataSuccess = false;
                        }
                    } else {
                        writeIcDataSuccess = false;
                    }

                    resultScript = ByteUtils.hexString2ByteArray(ByteUtils.decodingTLV(ByteUtils.byteArray2HexString(resultData), "DF31"));
                } catch (Exception e) {
                    writeIcDataSuccess = false;
                    icWritebackData = null;
                    resultScript = null;
                }
            }
        }
    }

    /**
     * A null source leaves the defaults. The arrays are the source's own objects, not copies, and
     * resultData and dataLength are not carried over.
     */
    public ICCardWriteResultEntity(ICCardWriteResultEntity respData) {
        if (respData == null) {
            return;
        }
        writeIcDataSuccess = respData.isWriteIcDataSuccess();
        icWritebackData = respData.getIcWritebackData();
        resultScript = respData.getResultScript();
    }

    public boolean isWriteIcDataSuccess() {
        return writeIcDataSuccess;
    }

    public byte[] getResultScript() {
        return resultScript;
    }

    public byte[] getIcWritebackData() {
        return icWritebackData;
    }
}
