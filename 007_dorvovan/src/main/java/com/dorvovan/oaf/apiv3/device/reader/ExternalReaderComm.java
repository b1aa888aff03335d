/*
 * Talks to an external card reader over serial port handle 0, adapting the Ddi serial functions to
 * the CommInterface that ExternalComm uses for framing. Each command method builds a small buffer
 * whose first byte selects the operation and sends it with the same two header bytes, 0x12 and
 * 0xdb. Search and APDU exchange send a frame, wait for an acknowledgement and parse the data
 * frame themselves, closing the port once they have tried to receive it, while activate and
 * power-off use ExternalComm's combined send-and-receive call. powerOnSearch and exchangeApdu
 * return 0 on success.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.external.ExternalComm;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.Arrays;

/**
 * 外部读卡器通信
 *
 */
public class ExternalReaderComm {
    private ExternalComm externalComm;
    private CommInterface commInterface;
    /**
     * Serial settings (38400 baud, 8 data bits, 1 stop bit, parity 0) are filled in by
     * configureComm before the interface is built.
     */
    private StrComAttr commAttr = new StrComAttr();
    private int comHandle;

    public ExternalReaderComm() {
        configureComm();

        commInterface = new CommInterface() {
            @Override
            public int commOpen() {
                return Ddi.ddi_com_open(comHandle, commAttr);
            }

            @Override
            public int commWrite(byte[] data, int datalen) {
                return Ddi.ddi_com_write(comHandle, data, datalen);
            }

            @Override
            public int commRead(byte[] data, int timeout) {
                // A native -1 becomes 0 bytes read, any other result of 0 or below becomes -1, and
                // a positive count is passed on.
                int ret = Ddi.ddi_com_read(comHandle, data, timeout);
                if(ret == -1) {
                    return 0;
                } else if (ret <= 0) {
                    return -1;
                } else {
                    return ret;
                }
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(comHandle);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(comHandle);
            }
        };

        externalComm = new ExternalComm(commInterface);
    }

    private void configureComm() {
        commAttr.setBaud(38400);
        commAttr.setParity(0);
        commAttr.setDatabits(8);
        commAttr.setStopbits(1);

        comHandle = 0;
    }

    public int powerOnSearch(int timeout, byte[] outData) {
        int index = 0;
        int sendRet = 0;
        int len = 0;
        byte[] cmd = new byte[8];
        byte[] rapdu = new byte[16];
        byte[] data = new byte[4];

        // Search command: operation 0x40 followed by 0x03.
        cmd[index++] = (byte) 0x40;
        cmd[index++] = (byte) 0x03;
        sendRet = externalComm.sendFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, index));
        if (sendRet != 0) {
            LogUtils.debug("sendFrameData err {}", sendRet);
            return -1;
        }

        // Any send or acknowledgement error gives -1 without reading a data frame.
        sendRet = externalComm.receiveAckFrame(100);
        if (sendRet != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        // A nonzero result from receiveTextFrame is returned unchanged.
        sendRet = externalComm.receiveTextFrame(timeout, 12);
        LogUtils.debug("powerOn {}", sendRet);
        if (sendRet != 0) {
            return sendRet;
        }

        len = externalComm.receiveFrameData(rapdu, timeout);
        if (len < 0) {
            LogUtils.debug("search ret = {}", len);
        } else if (rapdu[0] != 'F') {
            len = -1;
        } else if (len < 4 + data.length || len > rapdu.length || len - 1 > outData.length) {
            LogUtils.debug("search frame length invalid = {}", len);
            len = -1;
        } else {
            byte status = rapdu[1];
            byte cid = rapdu[2];
            byte cardType = rapdu[3];
            byte SAK;

            System.arraycopy(rapdu, 4, data, 0, 4);
            SAK = rapdu[len - 1];

            LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", status, cid, cardType, SAK, ByteUtils.byteArray2HexString(data));

            // outData[0] holds the count of bytes copied after it.
            outData[0] = (byte) (len - 2);
            // After that length, outData gets the bytes from index 2 onward; a 10-byte response
            // copies rapdu[2..9], 8 bytes. On success 0 is returned, a bad frame gives -1, and a
            // negative receive result is returned unchanged.
            System.arraycopy(rapdu, 2, outData, 1, len-2);

            len = 0;
        }

        // Closes the port on every path that reached receiveFrameData.
        commInterface.commClose();
        return len;
    }

    public int activate() {
        int index = 0;
        int sendRet = 0;
        byte[] cmd = new byte[8];
        byte[] rapdu = new byte[64];

        // Activate command; the reply goes into a 64-byte buffer that is not used, and
        // sectionFrameData's result with a 1000 timeout is returned as is.
        cmd[index++] = (byte) 0x41; // ACTIVATE
        sendRet = externalComm.sectionFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, index),
                rapdu, 1000);

        LogUtils.debug("active {}", sendRet);
        return sendRet;
    }

    public int powerOff() {
        int index = 0;
        int sendRet = 0;
        byte[] cmd = new byte[1];

        cmd[index++] = (byte) 0x43; // POWER OFF
        // Power-off command sent with no reply buffer and a 500 timeout; the result is returned as
        // is.
        sendRet = externalComm.sectionFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, index),
                null, 500);

        LogUtils.debug("powerOff {}", sendRet);
        return sendRet;
    }

    public int exchangeApdu(byte[] inData, byte[] outData, int[] outDataLen, int timeout) {
        int index = 0;
        int sendRet = 0;
        int len = 0;
        byte[] cmd = new byte[384];
        byte[] rapdu = new byte[256];

        cmd[index++] = (byte) 0x42; // EXCHANGE APDU
        cmd[index++] = (byte) 0x00;
        // inData follows the 0x42 0x00 prefix; the 384-byte buffer holds at most 382 bytes of
        // inData, and a longer array makes arraycopy throw.
        System.arraycopy(inData, 0, cmd, index, inData.length);
        index += inData.length;

        sendRet = externalComm.sendFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, index));
        if (sendRet != 0) {
            LogUtils.debug("exchangeApdu err {}", sendRet);
            return -1;
        }

        sendRet = externalComm.receiveAckFrame(100);
        if (sendRet != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        len = externalComm.receiveFrameData(rapdu, timeout);
        if (len < 0) {
            LogUtils.debug("search ret = {}", len);
        } else if (len < 3 || len > rapdu.length || len - 3 > outData.length) {
            LogUtils.debug("exchangeApdu frame length invalid = {}", len);
            len = -1;
        } else if (rapdu[0] == 'B' && rapdu[1] == 0x00) {
            outDataLen[0] = len - 3;
            System.arraycopy(rapdu, 3, outData, 0, len - 3);

            LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rapdu, 3, len)));

            len = 0;
        } else {
            len = -1;
        }

        // The receive buffer is cleared and the port closed after every data-frame attempt.
        commInterface.commClearBuffer();
        commInterface.commClose();

        return len;
    }
}
