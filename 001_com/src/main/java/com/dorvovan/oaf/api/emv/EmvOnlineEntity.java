/*
 * Holds the reply to an online card authorization and turns it into one TLV byte block through
 * getTLVData. The block carries the response code under tag 8a, then the authorization code under
 * tag 89 when that code is not empty, then the authenticate hex string appended as it stands. The
 * defaults give a response code of hex 3030 and a preset authenticate value, so a default instance
 * still produces a complete block.
 */
package com.dorvovan.oaf.api.emv;

import com.dorvovan.common.ByteUtils;

/**
 * Emv联机
 */
public class EmvOnlineEntity {

    private final String authRespCodeTag = "8a";
    private final String authCodeTag = "89";
    private final String issuerAuthTag = "91";

    private String authorizationResponse = "3030";
    private String authorizationCode = "";
    private String extraDataOne = "";
    private String extraDataTwo = "";
    private String authenticate = "0012910AB8FFD0E6C054917E3030";

    public EmvOnlineEntity() {
        authorizationResponse = "3030";
        authorizationCode = "";
        extraDataOne = "";
        extraDataTwo = "";
        authenticate = "0012910AB8FFD0E6C054917E3030";
    }

    /**
     * Stores every argument as given. authorizationCode must be non-null, because getTLVData calls
     * equals on it, and authenticate and authorizationResponse must be hex strings.
     */
    public EmvOnlineEntity(String authorizationResponse, String authorizationCode, String extraDataOne, String extraDataTwo, String authenticate) {
        this.authorizationResponse = authorizationResponse;
        this.authorizationCode = authorizationCode;
        this.extraDataOne = extraDataOne;
        this.extraDataTwo = extraDataTwo;
        this.authenticate = authenticate;
    }

    public String getAuthorizationResponse() {
        return authorizationResponse;
    }

    public void setAuthorizationResponse(String authorizationResponse) {
        this.authorizationResponse = authorizationResponse;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(String authenticate) {
        this.authenticate = authenticate;
    }

    /**
     * Writes into a 1024-byte scratch buffer and returns a copy trimmed to the bytes written. Each
     * entry built here is tag, one length byte, then value. With the default response code "3030",
     * the first entry is tag 8a, length 02 and the two decoded bytes.
     */
    public byte[] getTLVData() {
        byte[] outbuf = new byte[1024];
        int offset = 0;

        byte[] tagBuf = ByteUtils.hexString2ByteArray(authRespCodeTag);
        byte[] respCodeBuf = ByteUtils.hexString2ByteArray(authorizationResponse);
        System.arraycopy(tagBuf, 0, outbuf, offset, tagBuf.length);
        offset += tagBuf.length;
        outbuf[offset++] = (byte) respCodeBuf.length;
        System.arraycopy(respCodeBuf, 0, outbuf, offset, respCodeBuf.length);
        offset += respCodeBuf.length;

        // An empty authorizationCode leaves tag 89 out entirely instead of sending a zero-length
        // entry.
        if (!authorizationCode.equals("")) {
            tagBuf = ByteUtils.hexString2ByteArray(authCodeTag);
            byte[] authCodeBuf = ByteUtils.hexString2ByteArray(authorizationCode);
            System.arraycopy(tagBuf, 0, outbuf, offset, tagBuf.length);
            offset += tagBuf.length;
            outbuf[offset++] = (byte) authCodeBuf.length;
            System.arraycopy(authCodeBuf, 0, outbuf, offset, authCodeBuf.length);
            offset += authCodeBuf.length;
        }

        // authenticate 为已组好的TLV，原样追加
        byte[] authenticateBuf = ByteUtils.hexString2ByteArray(authenticate);
        System.arraycopy(authenticateBuf, 0, outbuf, offset, authenticateBuf.length);
        offset += authenticateBuf.length;

        byte[] resultBuf = new byte[offset];
        System.arraycopy(outbuf, 0, resultBuf, 0, offset);
        return resultBuf;
    }
}
