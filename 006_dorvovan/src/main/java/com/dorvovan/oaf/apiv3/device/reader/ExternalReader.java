/*
 * Drives an external contactless reader on native serial port 0, set to 38400 baud, 8 data bits, 1
 * stop bit and parity value 0, with ExternalComm doing the framing. The anonymous CommInterface
 * passes ExternalComm's I/O to Ddi COM calls. powerOn and exchangeApdu send a frame, wait 100 for
 * an ack, read the response frame, then close the port. activate and powerOff use
 * sectionFrameData. Every command carries the same two header bytes and starts its payload with
 * 0x40, 'A', 'B' or 'C'.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.Arrays;

public class ExternalReader {
    private int comPort;
    private StrComAttr comAttr = new StrComAttr();
    private com.dorvovan.external.CommInterface commInterface;
    private com.dorvovan.external.ExternalComm externalComm;

    public ExternalReader() {
        initComAttr();
        commInterface = new com.dorvovan.external.CommInterface() {
            @Override
            public int commOpen() {
                int result = Ddi.ddi_com_open(comPort, comAttr);
                return result;
            }

            @Override
            public int commWrite(byte[] buf, int len) {
                int result = Ddi.ddi_com_write(comPort, buf, len);
                return result;

            }

            @Override
            public int commRead(byte[] buf, int len) {
                // A driver result of -1 is reported to ExternalComm as zero bytes read, and any
                // other result of zero or below as -1.
                int result = Ddi.ddi_com_read(comPort, buf, len);
                if (result == -1) {
                    return 0;
                }
                if (result <= 0) {
                    return -1;
                }
                return result;
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(comPort);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(comPort);
            }
        };

        externalComm = new com.dorvovan.external.ExternalComm(commInterface);
    }

    private void initComAttr() {
        comAttr.setBaud(38400);
        comAttr.setParity(0);
        comAttr.setDatabits(8);
        comAttr.setStopbits(1);

        // The port number is fixed here, and every Ddi COM call uses it.
        comPort = 0;
    }

    public int powerOn(int timeout, byte[] recvData) {
        int pos = 0;
        byte[] cmdData = new byte[8];
        byte[] respData = new byte[16];
        byte[] atr = new byte[4];
        cmdData[pos++] = 0x40;
        cmdData[pos++] = 0x03;

        int result = externalComm.sendFrameData((byte) (0x12), (byte) (0xDB), Arrays.copyOf(cmdData, pos));
        if (result != 0) {
            LogUtils.debug("sendFrameData err {}", result);
            return -1;
        }

        result = externalComm.receiveAckFrame(100);
        if (result != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        // A non-zero result from this step is returned as is, and the port is not closed on this
        // path.
        result = externalComm.receiveTextFrame(timeout, 12);
        LogUtils.debug("powerOn {}", result);
        if (result != 0) {
            return result;
        }
        result = externalComm.receiveFrameData(respData, timeout);
        if (result < 0) {
            LogUtils.debug("search ret = {}", result);
        } else {
            // The frame must start with 'F' and its data must fit recvData. For example, a 10-byte
            // response passes 8 bytes, taken from index 2, into recvData starting at index 0.
            if(result >= 2 && result <= respData.length && result - 2 <= recvData.length && respData[0] == 'F') {
                byte status = respData[1];
                byte cid = respData[2];
                byte cardType = respData[3];
                System.arraycopy(respData, 4, atr, 0, 4);
                byte sak = respData[result - 1];
                LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", status, cid, cardType, sak, ByteUtils.byteArray2HexString(atr));

                recvData[0] = (byte)(result - 2);
                System.arraycopy(respData, 2, recvData, 0, result - 2);
                // On success 0 is returned, a badly formed frame gives -1, and a negative receive
                // code is passed through.
                result = 0;
            } else {
                result = -1;
            }
        }
        commInterface.commClose();
        return result;
    }

    public int activate() {
        int pos = 0;
        byte[] cmdData = new byte[8];
        byte[] respData = new byte[64];
        cmdData[pos++] = 'A';

        // Sends the single byte 'A' with a 64-byte response buffer and a timeout of 1000, and
        // returns ExternalComm's result as is.
        int result = externalComm.sectionFrameData((byte) (0x12), (byte) (0xDB), Arrays.copyOf(cmdData, pos), respData, 1000);
        LogUtils.debug("active {}", result);
        return result;
    }

    public int powerOff() {
        byte[] cmdData = new byte[1];
        cmdData[0] = 'C';
        // Sends 'C' with no response buffer and a timeout of 500.
        int result = externalComm.sectionFrameData((byte) (0x12), (byte) (0xDB), cmdData, null, 500);
        LogUtils.debug("powerOff {}", result);
        return result;
    }

    public int exchangeApdu(byte[] capduData, byte[] rapduData, int[] rapduLen, int timeout) {
        int pos = 0;
        // The 384-byte buffer holds the two header bytes plus at most 382 APDU bytes; a longer
        // capduData makes arraycopy throw.
        byte[] cmdData = new byte[256 + 100 + 28];
        byte[] respData = new byte[256];
        cmdData[pos++] = 'B';
        cmdData[pos++] = 0x00;
        System.arraycopy(capduData, 0, cmdData, pos, capduData.length);
        pos += capduData.length;

        int result = externalComm.sendFrameData((byte) (0x12), (byte) (0xDB), Arrays.copyOf(cmdData, pos));
        if (result != 0) {
            LogUtils.debug("exchangeApdu err {}", result);
            return -1;
        }

        result = externalComm.receiveAckFrame(100);
        if (result != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        result = externalComm.receiveFrameData(respData, timeout);
        if (result < 0) {
            LogUtils.debug("search ret = {}", result);
        } else {
            // The response must echo 'B' and 0x00, and the RAPDU starts at index 3. For example, a
            // 7-byte frame gives rapduLen[0] = 4.
            if(result >= 3 && result <= respData.length && result - 3 <= rapduData.length
                    && respData[0] == 'B' && respData[1] == 0x00) {
                rapduLen[0] = result - 3;
                System.arraycopy(respData, 3, rapduData, 0, result - 3);
                LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(respData, 3, result)));
                result = 0;
            } else {
                result = -1;
            }

        }
        // The buffer is cleared and the port closed only on this path, because send or ack
        // failures return earlier.
        commInterface.commClearBuffer();
        commInterface.commClose();
        return result;
    }
}
