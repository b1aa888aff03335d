package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Terminal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Stands in for the external contactless card reader on a serial port of the driver stand-in (the
 * reader the SDK's ExternalReader drives on port 0). Every request is a frame id 0x12, CMD 0xDB;
 * each write is answered at once, whole: an ACK and, with a card in its field, the reply frames
 * (id 0x12, CMD 0xF4). Requests: {@code 40 03} search and power on (a 12-byte status frame, then
 * {@code 46 00 01 41 <UID 4> 20}: status, cid, card type 'A', UID, SAK), {@code 41} activate
 * ({@code 41 00}), {@code 42 00 <C-APDU>} exchange ({@code 42 00 00 <R-APDU>} from the card's
 * responder), {@code 43} power off ({@code 43 00}). Without a card: only the ACK for a search, a
 * 0x2F frame for activate, {@code 42 01} for an exchange.
 */
public class ExternalCardReaderDevice implements BiFunction<Integer, byte[], byte[]> {

    private byte[] uid;
    private Function<byte[], byte[]> responder;
    private final List<String> requests = new ArrayList<>();

    /** A new reader attached to serial port {@code port}. */
    public static ExternalCardReaderDevice attach(int port) {
        ExternalCardReaderDevice device = new ExternalCardReaderDevice();
        Terminal.attachSerialDevice(port, device);
        return device;
    }

    /** Puts a card (4-byte UID, C-APDU to R-APDU with SW) in the reader's field. */
    public synchronized void putCard(byte[] uid4, Function<byte[], byte[]> responder) {
        this.uid = Arrays.copyOf(uid4, 4);
        this.responder = responder;
    }

    /** The requests seen, as hex of their payloads. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public synchronized byte[] apply(Integer port, byte[] in) {
        // SOH run, id 0x12, CMD 0xDB, LEN, payload, ETX, check byte
        int p = 0;
        while (p < in.length && in[p] == 0x01) {
            p++;
        }
        if (p == 0 || p + 3 > in.length || in[p] != 0x12 || in[p + 1] != (byte) 0xDB) {
            return ExtPinPadDevice.UNKNOWN;
        }
        int len = in[p + 2] & 0xFF;
        p += 3;
        if (len == 0 || p + len + 2 > in.length || in[p + len] != 0x03) {
            return ExtPinPadDevice.BAD_CHECK;
        }
        byte[] d = Arrays.copyOfRange(in, p, p + len);
        StringBuilder hex = new StringBuilder();
        for (byte b : d) {
            hex.append(String.format("%02X", b));
        }
        requests.add(hex.toString());
        boolean card = uid != null;
        switch (d[0]) {
            case 0x40: {
                if (!card) {
                    return ExtPinPadDevice.ACK;
                }
                byte[] status = ExtPinPadDevice.concat(new byte[]{1}, ExtPinPadDevice.reply(0x12, (byte) 0, (byte) 0));
                byte[] found = ExtPinPadDevice.reply(0x12, (byte) 'F', (byte) 0, (byte) 1, (byte) 'A',
                        uid[0], uid[1], uid[2], uid[3], (byte) 0x20);
                return ExtPinPadDevice.concat(ExtPinPadDevice.ACK, status, found);
            }
            case 0x41:
                return ExtPinPadDevice.ackAnd(card ? ExtPinPadDevice.reply(0x12, (byte) 0x41, (byte) 0)
                        : ExtPinPadDevice.frame(0x12, 0x2F, new byte[0]));
            case 0x42: {
                if (!card || len < 2) {
                    return ExtPinPadDevice.ackAnd(ExtPinPadDevice.reply(0x12, (byte) 0x42, (byte) 1));
                }
                byte[] r = responder.apply(Arrays.copyOfRange(d, 2, d.length));
                return ExtPinPadDevice.ackAnd(ExtPinPadDevice.reply(0x12, ExtPinPadDevice.concat(new byte[]{0x42, 0, 0}, r)));
            }
            case 0x43:
                return ExtPinPadDevice.ackAnd(ExtPinPadDevice.reply(0x12, (byte) 0x43, (byte) 0));
            default:
                return ExtPinPadDevice.UNKNOWN;
        }
    }
}
