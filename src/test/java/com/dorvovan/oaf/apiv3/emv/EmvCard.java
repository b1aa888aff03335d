/*
 * Stands in for a contact or contactless EMV card. Each command arrives as bytes through apply, is
 * logged as upper-case hex in seen, and answer picks a reply from the command's leading bytes;
 * every reply is hex ending in a status word. Tests change the package fields before inserting the
 * card to shape the SELECT, READ RECORD, GET DATA and EXTERNAL AUTHENTICATE replies. Afterwards
 * they read seen to check what the handler sent.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.obmelio.ddiinterface.sim.Cards;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The EMV card the tests put in the driver stand-in's slot or field: answers SELECT for its
 * applications, GPO, READ RECORD, GENERATE AC (the cryptogram type asked for), EXTERNAL
 * AUTHENTICATE, script commands and GET DATA; keeps the commands it saw.
 */
final class EmvCard implements Function<byte[], byte[]> {

    /**
     * Keyed by AID hex, with the label that SELECT returns in tag 50 as the value; the
     * LinkedHashMap keeps the order the AIDs were added.
     */
    final Map<String, String> apps = new LinkedHashMap<>();
    final Map<String, String> getData = new LinkedHashMap<>();
    /**
     * Extra READ RECORD answers keyed by P1P2 hex, such as 015C; key 010C is answered from
     * record1() before this map is consulted.
     */
    final Map<String, String> records = new LinkedHashMap<>();
    /**
     * Goes into tag 8E of record 1: two zero amounts, then one rule. 0200 asks for an enciphered
     * PIN online; the offline test swaps it for 1F00, no CVM.
     */
    String cvmList = "00000000000000000200";
    String expiry = "251231";
    String extAuthSw = "9000";
    final List<String> seen = new ArrayList<>();

    EmvCard() {
        apps.put("A0000000031010", "CREDIT");
    }

    /** The 70 template of record 1 of SFI 1. */
    String record1() {
        // Rebuilt on each call, so changes to expiry or cvmList show up; with expiry 251231, tlv
        // gives 5F2403251231.
        return tlv("70", "57134761739001010119D25122011143804400000F" + "5A084761739001010119"
                + tlv("5F24", expiry) + "5F340101" + tlv("8C", "9F02069A039F3704") + tlv("8D", "8A02")
                + tlv("8E", cvmList));
    }

    @Override
    public byte[] apply(byte[] c) {
        String cmd = hex(c);
        // Logged before answering, so seen holds every command in arrival order, including those
        // answered 6D00.
        seen.add(cmd);
        String rsp = answer(cmd);
        return Cards.hex(rsp);
    }

    private String answer(String cmd) {
        if (cmd.startsWith("00A40400")) {
            // Lc sits at hex index 8-10 and gives the AID length in bytes:
            // 00A4040007A0000000031010 has Lc 07, so the AID is the 14 hex digits from index 10.
            String aid = cmd.substring(10, 10 + 2 * Integer.parseInt(cmd.substring(8, 10), 16));
            String label = apps.get(aid);
            if (label == null) {
                return "6A82";
            }
            // The FCI gets a BF0C template only when 9F4D or DF4D is set in getData, which is how
            // the log tests expose their log entry.
            String logs = (getData.containsKey("9F4D") ? tlv("9F4D", getData.get("9F4D")) : "")
                    + (getData.containsKey("DF4D") ? tlv("DF4D", getData.get("DF4D")) : "");
            String fci = tlv("50", hex(label.getBytes())) + "870101" + (logs.isEmpty() ? "" : tlv("BF0C", logs));
            return tlv("6F", tlv("84", aid) + tlv("A5", fci)) + "9000";
        }
        if (cmd.startsWith("80A8")) {
            // Fixed GPO reply: AIP 1C00 and an AFL (08 01 01 00) naming only record 1 of SFI 1,
            // the record that record1() builds.
            return "80061C00080101009000";
        }
        if (cmd.startsWith("00B2")) {
            // Record number followed by P2, where P2 is SFI*8+4: SFI 1 gives 0C and SFI 11 gives
            // 5C.
            String key = cmd.substring(4, 8);
            if ("010C".equals(key)) {
                return record1() + "9000";
            }
            return records.containsKey(key) ? records.get(key) + "9000" : "6A83";
        }
        if (cmd.startsWith("80AE")) {
            // Echoes P1 as the cryptogram type, so a request with P1 40 (TC) gets 40 back, and
            // tests can look for 80AE40 or 80AE00 in seen.
            return "800B" + cmd.substring(4, 6) + "0001" + "1122334455667788" + "9000";
        }
        if (cmd.startsWith("0082")) {
            // A test sets 6300 here to make issuer authentication fail; the default is 9000.
            return extAuthSw;
        }
        if (cmd.startsWith("04DA")) {
            return "9000";
        }
        if (cmd.startsWith("80CA")) {
            String tag = cmd.substring(4, 8);
            String v = getData.get(tag);
            return v == null ? "6A88" : tlv(tag, v) + "9000";
        }
        return "6D00";
    }

    static String tlv(String tag, String valueHex) {
        // The length is the value's byte count as two hex digits: tlv("8D", "8A02") gives
        // 8D028A02.
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2) {
            // Takes two hex digits per byte, so the input needs an even length: "0840" gives bytes
            // 08 and 40.
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }
}
