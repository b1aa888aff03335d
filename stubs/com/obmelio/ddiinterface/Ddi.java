/*
 * Hands driver calls to static models in the sim package, so the terminal's state lives there and
 * this class keeps none. Most methods pass their arguments through unchanged. Some add fixed
 * values: the cipher family and direction given to KeyStore.crypt, the memory card model name
 * chosen from a struct's type, the DESFire authentication mode 0, 1 or 2, and the +1 or -1 passed
 * to Mifare.change. The open and close calls for the inner key, keypad, DUKPT and LED, the pinpad
 * close and both FeliCa setters return 0 without touching any model. Several signatures take
 * arguments the model never receives, such as the PIN input flag, the printer parameters after
 * type and the DUKPT counter step.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.Cards;
import com.obmelio.ddiinterface.sim.Crypt;
import com.obmelio.ddiinterface.sim.Desfire;
import com.obmelio.ddiinterface.sim.Dukpt;
import com.obmelio.ddiinterface.sim.Hsm;
import com.obmelio.ddiinterface.sim.KeyStore;
import com.obmelio.ddiinterface.sim.Memory;
import com.obmelio.ddiinterface.sim.Mifare;
import com.obmelio.ddiinterface.sim.PinInput;
import com.obmelio.ddiinterface.sim.Printer;
import com.obmelio.ddiinterface.sim.Serial;
import com.obmelio.ddiinterface.sim.Sys;
import com.obmelio.ddiinterface.sim.Tags;
import com.obmelio.ddiinterface.struct.StrAT24CXX;
import com.obmelio.ddiinterface.struct.StrAT88CXX;
import com.obmelio.ddiinterface.struct.StrAT88CXXReadEc;
import com.obmelio.ddiinterface.struct.StrAT88CXXVerify;
import com.obmelio.ddiinterface.struct.StrComAttr;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.ddiinterface.struct.StrIs23sc1604;
import com.obmelio.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.obmelio.ddiinterface.struct.StrIs23sc1604Verify;
import com.obmelio.ddiinterface.struct.StrMfAuth;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;
import com.obmelio.ddiinterface.struct.StrSle4428;
import com.obmelio.ddiinterface.struct.StrSle4442;

/**
 * Stand-in for the terminal's native driver layer (the static entry points of the secure
 * processor, card readers, printer, serial ports, LEDs). Only the members the SDK calls; each hands
 * on to the terminal model in {@code com.obmelio.ddiinterface.sim} (hooks for runs in
 * {@code sim.Terminal}). Codes: 0 ok, -1 error, -2 timeout, -3 busy, -4 no device/card, -5 no
 * access, -6 invalid, -7 I/O, -8 data, -9 protocol, -11 null, -12 array length, -14 not open.
 * Nothing here loads a native library or throws.
 */
public class Ddi {

    // ---- system and engine start ----

    public static int ddi_ddi_sys_init() {
        return Sys.init();
    }

    public static int ddi_sys_set_timeout(int ms) {
        return Sys.setTimeout(ms);
    }

    public static int ddi_sys_read_dsn(byte[] buf) {
        return Sys.readDsn(buf);
    }

    public static int ddi_sys_get_firmwarever(byte[] buf, int type) {
        return Sys.firmwareVersion(buf, type);
    }

    public static int ddi_thk88_read_version(byte[] buf, int len) {
        return Sys.gmVersion(buf, len);
    }

    public static int ddi_sys_pin_blind_support() {
        return Sys.blindPinSupport();
    }

    public static int ddi_sys_reset_sp() {
        return Sys.resetSp();
    }

    public static int ddi_general_interface(int cmd, int wlen, byte[] wbuf, int[] rLen, byte[] rbuf, int[] rStatus) {
        return Sys.general(cmd, wlen, wbuf, rLen, rbuf, rStatus);
    }

    public static int ddi_write_custom_info(int infoType, byte[] data, int len) {
        return Sys.writeCustomInfo(infoType, data, len);
    }

    public static int ddi_read_custom_info(int infoType, byte[] buf, int[] len) {
        return Sys.readCustomInfo(infoType, buf, len);
    }

    public static int ddi_write_custom_beep_volum(int mode, int volume) {
        return Sys.beepVolume(mode, volume);
    }

    // ---- key store and crypto ----

    public static int ddi_innerkey_open() {
        return 0;
    }

    public static int ddi_innerkey_close() {
        return 0;
    }

    public static int ddi_innerkey_inject(int area, int slot, byte[] key) {
        return KeyStore.inject(area, slot, key);
    }

    public static int ddi_innerkey_update_mk(int algCode, int slot, byte[] key, int keyLen) {
        return KeyStore.updateMk(algCode, slot, key, keyLen);
    }

    public static int ddi_innerkey_update_mk_cipher(byte algCode, byte srcSlot, byte destSlot, byte cipherMode, byte[] iv,
                                                    byte[] encKey, int len, byte flag, byte[] out) {
        return KeyStore.updateMkCipher(algCode, srcSlot, destSlot, cipherMode, iv, encKey, len);
    }

    public static int ddi_innerkey_update_wk(int algCode, int mkSlot, int wkSlot, int cipherMode, byte[] iv, byte[] encKey,
                                             int len, byte[] kcv, int kcvLen) {
        return KeyStore.updateWk(algCode, mkSlot, wkSlot, cipherMode, iv, encKey, len, kcv, kcvLen);
    }

    public static int ddi_innerkey_decrypt(int area, int slot, int len, byte[] in, byte[] out) {
        return KeyStore.decrypt(area, slot, len, in, out);
    }

    public static int ddi_innerkey_ioctl_tkey_inject(int area, int slot) {
        return KeyStore.tkeyInject(area, slot);
    }

    public static int ddi_innerkey_encrypt(int area, int slot, int len, byte[] in, byte[] out) {
        return KeyStore.crypt(Crypt.DES, true, area, slot, 0, 0, null, in, len, out, null, false);
    }

    public static int ddi_innerkey_des_encrypt(int area, int slot, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return KeyStore.crypt(Crypt.DES, true, area, slot, 0, mode, iv, in, len, out, null, false);
    }

    public static int ddi_innerkey_des_decrypt(int area, int slot, int destSlot, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return KeyStore.crypt(Crypt.DES, false, area, slot, destSlot, mode, iv, in, len, out, null, true);
    }

    public static int ddi_innerkey_nes_sm4_encrypt(int area, int slot, byte mode, byte[] iv, byte[] in, int len, byte[] out, int[] outLen) {
        return KeyStore.crypt(Crypt.SM4, true, area, slot, 0, mode, iv, in, len, out, outLen, false);
    }

    public static int ddi_innerkey_nes_sm4_decrypt(int area, int slot, int destSlot, byte mode, byte[] iv, byte[] in, int len,
                                                   byte[] out, int[] outLen) {
        return KeyStore.crypt(Crypt.SM4, false, area, slot, destSlot, mode, iv, in, len, out, outLen, true);
    }

    public static int ddi_innerkey_aes_encrypt(int area, int slot, byte mode, byte[] iv, byte[] in, int len, byte[] out) {
        return KeyStore.crypt(Crypt.AES, true, area, slot, 0, mode, iv, in, len, out, null, false);
    }

    public static int ddi_innerkey_aes_decrypt(int area, int slot, int destSlot, byte mode, byte[] iv, byte[] in, int len, byte[] out) {
        return KeyStore.crypt(Crypt.AES, false, area, slot, destSlot, mode, iv, in, len, out, null, true);
    }

    public static int ddi_innerkey_ioctl_key_check(int area, int slot) {
        return KeyStore.keyCheck(area, slot);
    }

    public static int ddi_innerkey_delete_key(int area, int slot) {
        return KeyStore.delete(area, slot);
    }

    public static int ddi_innerkey_ioctl_hkey_encrypt(StrHkey hkey) {
        return KeyStore.hkey(true, hkey);
    }

    public static int ddi_innerkey_ioctl_hkey_decrypt(StrHkey hkey) {
        return KeyStore.hkey(false, hkey);
    }

    public static int ddi_innerkey_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return KeyStore.ioctlForJava(cmd, inLen, in, outLen, out);
    }

    public static int ddi_innerkey_get_pinblock_encrypt(byte alg, int tpkSlot, byte mode, byte[] iv, int panLen, byte[] pan,
                                                        int[] len, byte[] block) {
        return KeyStore.pinBlock(alg, tpkSlot, mode, iv, panLen, pan, len, block);
    }

    public static int ddi_innerkey_account_encrypt(int pinEncryptType, int group, int keyId, byte[] data, int len, byte[] iv, byte[] out) {
        return Dukpt.accountEncrypt(pinEncryptType, group, keyId, data, len, iv, out);
    }

    public static int ddi_auk_data_process(byte op, byte alg, byte aukIdx, int part, byte cipherMode, byte[] iv, byte[] data,
                                           int len, byte[] out) {
        return KeyStore.auk(op, alg, aukIdx, part, cipherMode, iv, data, len, out);
    }

    public static int ddi_innerkey_ioctl_identity_card(StrRfIdcApdu in, StrRfIdcApdu out) {
        return Cards.identityCard(in, out);
    }

    public static int ddi_innerkey_nes_sm2_gen_keypair(int mode, int keyIndex, byte[] pub, byte[] priv) {
        return Hsm.sm2GenKeyPair(mode, keyIndex, pub, priv);
    }

    public static int ddi_innerkey_nes_sm2_delete_key(int keyIndex) {
        return Hsm.sm2Delete(keyIndex);
    }

    public static int ddi_innerkey_nes_sm2_encrypt(int keyIndex, byte[] plain, int len, byte[] out, int[] outLen) {
        return Hsm.sm2Crypt(true, keyIndex, plain, len, out, outLen);
    }

    public static int ddi_innerkey_nes_sm2_decrypt(int keyIndex, byte[] cipher, int len, byte[] out, int[] outLen) {
        return Hsm.sm2Crypt(false, keyIndex, cipher, len, out, outLen);
    }

    public static int ddi_innerkey_nes_sm2_sign(int keyIndex, byte[] userId, int idLen, byte[] msg, int msgLen, byte[] rs) {
        return Hsm.sm2Sign(keyIndex, userId, idLen, msg, msgLen, rs);
    }

    public static int ddi_innerkey_nes_sm2_verify(int keyIndex, byte[] userId, int idLen, byte[] msg, int msgLen, byte[] rs) {
        return Hsm.sm2Verify(keyIndex, userId, idLen, msg, msgLen, rs);
    }

    public static int ddi_innerkey_nes_sm3_hash(byte part, byte[] data, int len, byte[] hash) {
        return Hsm.sm3(part, data, len, hash);
    }

    public static int ddi_innerkey_nes_sm3_id_hash(int keyIndex, byte[] userId, int idLen, byte[] data, int len, byte[] hash) {
        return Hsm.sm3IdHash(keyIndex, userId, idLen, data, len, hash);
    }

    // ---- PIN entry and keypad ----

    public static int ddi_pin_input(int minLen, int maxLen, int timeout, int flag) {
        return PinInput.start(minLen, maxLen, timeout);
    }

    public static int ddi_pin_input_press(byte[] key) {
        return PinInput.press(key);
    }

    public static int ddi_pin_input_cancel() {
        return PinInput.cancel();
    }

    public static int ddi_pin_set_random_mode(int mode) {
        PinInput.setRandomMode(mode);
        return 0;
    }

    public static int ddi_pin_set_clear_mode(int mode) {
        PinInput.setClearMode(mode);
        return 0;
    }

    public static int ddi_enter_pinMode(int mode, int[] layout) {
        return PinInput.enterPinMode(mode, layout);
    }

    public static int ddi_exit_pinMode() {
        return PinInput.exitPinMode();
    }

    public static int ddi_pin_getPinRandom(byte[] layout) {
        return PinInput.pinRandom(layout);
    }

    public static int ddi_pin_getonlinepinblock(int mode, int tpkSlot, int panLen, byte[] pan, byte[] block) {
        return KeyStore.pinBlock(0, tpkSlot, 0, null, panLen, pan, null, block);
    }

    public static int ddi_key_open() {
        return 0;
    }

    public static int ddi_key_close() {
        return 0;
    }

    public static int ddi_key_clear() {
        return PinInput.keyClear();
    }

    public static int ddi_key_read(int[] keys) {
        return PinInput.keyRead(keys);
    }

    public static int ddi_security_rand(int len, byte[] out) {
        return PinInput.rand(len, out);
    }

    public static int ddi_sys_input_card_read(byte[] len, byte[] data) {
        return PinInput.typedCard(len, data);
    }

    // ---- DUKPT ----

    public static int ddi_dukpt_open() {
        return 0;
    }

    public static int ddi_dukpt_close() {
        return 0;
    }

    public static int ddi_dukpt_inject(byte group, byte index, int keyType, byte[] key, byte keyLen, byte[] ksn, byte ksnLen) {
        return Dukpt.inject(group, index, keyType, key, keyLen, ksn, ksnLen);
    }

    public static int ddi_dukpt_getksn(int group, int index, int[] len, byte[] ksn) {
        return Dukpt.getKsn(group, index, len, ksn);
    }

    public static int ddi_dukpt_add_ksncnt(int group, int index, byte step) {
        return Dukpt.next(group, index);
    }

    public static int ddi_dukpt_get_pin(byte group, int index, int mode, byte[] pan, byte[] block) {
        return Dukpt.pinBlock(group, index, pan, block);
    }

    public static int ddi_dukpt_get_mac(byte group, int index, int alg, int mode, byte[] data, int len, byte[] mac) {
        return Dukpt.mac(group, index, alg, mode, data, len, mac);
    }

    public static int ddi_dukpt_encrypt(int group, int index, byte mode, byte[] iv, int keyMode, byte[] data, int len, byte[] out) {
        return Dukpt.encrypt(group, index, mode, iv, keyMode, data, len, out);
    }

    // ---- pinpad device commands, RSA, UnionPay terminal data ----

    public static int ddi_pinpad_opendevice(int mode, int[] handle) {
        return Hsm.openDevice(mode, handle);
    }

    public static int ddi_pinpad_closedevice(int mode, int[] handle) {
        return 0;
    }

    public static int ddi_pinpad_deal_cmd(int handle, int type, int op, int len, byte[] cmd, int[] outLen, byte[] out) {
        return Hsm.dealCmd(type, op, len, cmd, outLen, out);
    }

    public static int ddi_pinpad_loadmkdata(int handle, int pinNum, byte secType, int mkIdx, int padKeyId, int cnt, int keyLen,
                                            byte[] keyData) {
        return Hsm.loadMk(secType, mkIdx, padKeyId, keyLen, keyData);
    }

    public static int ddi_pinpad_querykey(int handle, int keyMode, int group, byte keyIndex) {
        return Hsm.queryKey(keyMode, group, keyIndex);
    }

    public static int ddi_pinpad_readsigninfo(int handle, int keyId, byte size, int[] len, byte[] info) {
        return Hsm.signInfo(keyId, size, len, info);
    }

    // The security module sends (key number, slot, offset); the PIN pad (mode 0, 0, slot).
    public static int ddi_pinpad_getrsadata(int handle, int keyNum, int rsaIndex, int offset, int[] len, byte[] data) {
        return Hsm.rsaPublic(keyNum == 0 && rsaIndex == 0 ? offset : rsaIndex, len, data);
    }

    // The security module sends (slot, padding 0 PKCS#1 else none, key 0 public / 1 private, 1 encrypt / 0
    // decrypt); the PIN pad (mode bits, 0, slot, the data's length).
    public static int ddi_pinpad_rsacaldata(int handle, int rsaIndex, int padType, int fillMode, int encrypt, byte[] in,
                                            int[] outLen, byte[] out) {
        if (in != null && encrypt == in.length) {
            return Hsm.rsaCalc(rsaIndex, fillMode, encrypt, in, outLen, out);
        }
        int priv = fillMode & 1;
        int mode = priv | ((priv == 1) != (encrypt != 0) ? 4 : 0) | (padType != 0 ? 8 : 0);
        return Hsm.rsaCalc(mode, rsaIndex, in == null ? 0 : in.length, in, outLen, out);
    }

    public static int ddi_pinpad_getpinblock(int handle, int mode, int group, int keyIdx, int panLen, byte[] pan, int[] len,
                                             byte[] block) {
        return Dukpt.p2pePinBlock(mode, group, keyIdx, panLen, pan, len, block);
    }

    public static int ddi_get_pci_unipay_terminfo(byte[] buf, int type) {
        return Hsm.terminalInfo(buf, type);
    }

    public static int ddi_get_pci_unipay_cipher_info(byte[] mac, int macLen, byte[] macCipher, byte[] macRandom, int type) {
        return Hsm.cipherInfo(mac, macLen, macCipher, macRandom, type);
    }

    // ---- security / SRED (P2PE) ----

    public static int ddi_sys_get_sred_state() {
        return Sys.sredState();
    }

    public static int ddi_sys_check_app_sred_whitelist() {
        return Sys.sredWhitelist();
    }

    public static int ddi_security_sred_pan_mask(int prefixLen, int suffixLen, int[] len, byte[] pan) {
        return Dukpt.panMask(prefixLen, suffixLen, len, pan);
    }

    public static int ddi_security_sred_read_cipher(int cipherType, int aesDukptMode, int keyType, int group, int keyIdx, int alg,
                                                    int dukptReqMode, int cipherMode, byte[] iv, int leftLen, byte[] left,
                                                    int rightLen, byte[] right, int padMode, byte padChar, int[] len, byte[] cipher) {
        return Dukpt.sredCipher(cipherType, group, keyIdx, cipherMode, iv, leftLen, left, rightLen, right, padChar, len, cipher);
    }

    public static int ddi_security_sred_read_cipher_transArmor(int aesDukptMode, int keyType, int group, int keyIdx, byte alg,
                                                               int dukptReqMode, int cipherMode, byte[] iv, int rulesLen,
                                                               byte[] rules, int padMode, int padChar, int[] len, byte[] cipher) {
        return Dukpt.sredCipher(0, group, keyIdx, cipherMode, iv, 0, null, 0, null, (byte) padChar, len, cipher);
    }

    // ---- ICC / PSAM ----

    public static int ddi_iccpsam_open(int slot) {
        return Cards.iccOpen(slot);
    }

    public static int ddi_iccpsam_close(int slot) {
        return Cards.iccClose(slot);
    }

    public static int ddi_iccpsam_get_status(int slot) {
        return Cards.iccStatus(slot);
    }

    public static int ddi_iccpsam_poweron(int slot, byte[] buf) {
        return Cards.iccPowerOn(slot, buf);
    }

    public static int ddi_iccpsam_poweroff(int slot) {
        return Cards.iccPowerOff(slot);
    }

    public static int ddi_iccpsam_exchange_apdu(int slot, byte[] cApdu, int cLen, byte[] rApdu, int[] rLen, int maxLen) {
        return Cards.iccApdu(slot, cApdu, cLen, rApdu, rLen, maxLen);
    }

    public static int ddi_iccpsam_ioctl_etud(byte slot, byte etu) {
        return Cards.iccEtu(slot & 0xFF, etu & 0xFF);
    }

    // ---- memory cards ----

    public static int ddi_iccpsam_ioctl_memory_poweroff() {
        return Memory.powerOff();
    }

    public static int ddi_iccpsam_ioctl_AT24CXX_read(StrAT24CXX s, byte[] data, int[] len) {
        return Memory.read("AT24C" + s.getType(), 0, s.getAddr(), s.getLe(), data, len);
    }

    public static int ddi_iccpsam_ioctl_AT24CXX_write(StrAT24CXX s, byte[] data, int len) {
        return Memory.write("AT24C" + s.getType(), 0, s.getAddr(), data, len);
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_reset(byte selector) {
        return Memory.reset(selector == 0 ? "AT88SC153" : "AT88SC1608");
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_read(StrAT88CXX s, byte[] data, int[] len) {
        return Memory.read(s.getType() == 1 ? "AT88SC153" : "AT88SC1608", s.getZone(), s.getAddr(), s.getLe(), data, len);
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_write(StrAT88CXX s, byte[] data, int len) {
        return Memory.write(s.getType() == 1 ? "AT88SC153" : "AT88SC1608", s.getZone(), s.getAddr(), data, len);
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_verify(StrAT88CXXVerify s, int[] retries) {
        return Memory.verify(s.getType() == 1 ? "AT88SC153" : "AT88SC1608", s.getIndex(), s.getKey(), retries);
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_readec(StrAT88CXXReadEc s, int[] retries) {
        return Memory.readEc(s.getType() == 1 ? "AT88SC153" : "AT88SC1608", s.getIndex(), retries);
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_updatesc(StrAT88CXXVerify s) {
        return Memory.updateSc(s.getType() == 1 ? "AT88SC153" : "AT88SC1608", s.getIndex(), s.getKey());
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_reset() {
        return Memory.reset("IS23SC1604");
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_read(StrIs23sc1604 s, byte[] data, int[] len) {
        return Memory.read(Memory.is23(s.getType()), s.getZoneId(), s.getAddr(), s.getLe(), data, len);
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_write(StrIs23sc1604 s, byte[] data, int len) {
        return Memory.write(Memory.is23(s.getType()), s.getZoneId(), s.getAddr(), data, len);
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_erase(StrIs23sc1604 s) {
        return Memory.erase(Memory.is23(s.getType()), s.getZoneId(), s.getAddr(), s.getLe());
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_verify(StrIs23sc1604Verify s, int[] retries) {
        return Memory.verify(Memory.is23(s.getType()), s.getZone(), s.getKey(), retries);
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_readec(StrIs23sc1604ReadRc s, int[] retries) {
        return Memory.readEc(Memory.is23(s.getType()), s.getZone(), retries);
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_updatesc(StrIs23sc1604Verify s) {
        return Memory.updateSc(Memory.is23(s.getType()), s.getZone(), s.getKey());
    }

    public static int ddi_iccpsam_ioctl_sle4442_reset() {
        return Memory.reset("SLE4442");
    }

    public static int ddi_iccpsam_ioctl_sle4442_read(StrSle4442 s, byte[] data, int[] len) {
        return Memory.read("SLE4442", s.getArea(), s.getAddr(), s.getLe(), data, len);
    }

    public static int ddi_iccpsam_ioctl_sle4442_write(StrSle4442 s, byte[] data, int len) {
        return Memory.write("SLE4442", s.getArea(), s.getAddr(), data, len);
    }

    public static int ddi_iccpsam_ioctl_sle4442_verify(byte[] psc, int[] retries) {
        return Memory.verify("SLE4442", 0, psc, retries);
    }

    public static int ddi_iccpsam_ioctl_sle4442_readec(int[] retries) {
        return Memory.readEc("SLE4442", 0, retries);
    }

    public static int ddi_iccpsam_ioctl_sle4442_updatesc(byte[] psc) {
        return Memory.updateSc("SLE4442", 0, psc);
    }

    public static int ddi_iccpsam_ioctl_sle4428_reset() {
        return Memory.reset("SLE4428");
    }

    public static int ddi_iccpsam_ioctl_sle4428_read(StrSle4428 s, byte[] data, int[] len) {
        return Memory.read("SLE4428", s.getProtect(), s.getAddr(), s.getLe(), data, len);
    }

    public static int ddi_iccpsam_ioctl_sle4428_write(StrSle4428 s, byte[] data, int len) {
        return Memory.write("SLE4428", s.getProtect(), s.getAddr(), data, len);
    }

    public static int ddi_iccpsam_ioctl_sle4428_verify(byte[] psc, int[] retries) {
        return Memory.verify("SLE4428", 0, psc, retries);
    }

    public static int ddi_iccpsam_ioctl_sle4428_readec(int[] retries) {
        return Memory.readEc("SLE4428", 0, retries);
    }

    public static int ddi_iccpsam_ioctl_sle4428_updatesc(byte[] psc) {
        return Memory.updateSc("SLE4428", 0, psc);
    }

    // ---- contactless ----

    public static int ddi_rf_open() {
        return Cards.rfOpen();
    }

    public static int ddi_rf_close() {
        return Cards.rfClose();
    }

    public static int ddi_rf_poweron(int pollFlags) {
        return Cards.rfPowerOn(pollFlags);
    }

    public static int ddi_rf_poweroff() {
        return Cards.rfPowerOff();
    }

    public static int ddi_rf_get_status() {
        return Cards.rfStatus();
    }

    public static int ddi_rf_ioctl_Sak(byte[] sak) {
        return Cards.rfSak(sak);
    }

    public static int ddi_rf_ioctl_Uid(byte[] buf) {
        return Cards.rfUid(buf);
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccAInfo info) {
        return Cards.piccInfo(info);
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccBInfo info) {
        return Cards.piccInfo(info);
    }

    public static int ddi_rf_iotrl_felica_set_reqcode(byte reqCode) {
        return 0;
    }

    public static int ddi_rf_iotrl_felica_set_syscode(byte[] sysCode) {
        return 0;
    }

    public static int ddi_rf_activate() {
        return Cards.rfActivate();
    }

    public static int ddi_rf_exchange_apdu(byte[] cApdu, int cLen, byte[] rApdu, int[] rLen, int maxLen) {
        return Cards.rfApdu(cApdu, cLen, rApdu, rLen, maxLen);
    }

    public static int ddi_rf_remove() {
        return Cards.rfRemove();
    }

    public static int ddi_rf_ioctl_Mf_Auth(StrMfAuth auth) {
        return Mifare.auth(auth);
    }

    public static int ddi_rf_ioctl_readRaw(byte block, byte[] data) {
        return Mifare.readRaw(block, data);
    }

    public static int ddi_rf_ioctl_writeRaw(byte block, byte[] data) {
        return Mifare.writeRaw(block, data);
    }

    public static int ddi_rf_ioctl_readValue(byte block, int[] value) {
        return Mifare.readValue(block, value);
    }

    public static int ddi_rf_ioctl_writeValue(byte block, int value) {
        return Mifare.writeValue(block, value);
    }

    public static int ddi_rf_ioctl_incValue(byte block, int amount) {
        return Mifare.change(block, amount, 1);
    }

    public static int ddi_rf_ioctl_decValue(byte block, int amount) {
        return Mifare.change(block, amount, -1);
    }

    public static int ddi_rf_ioctl_baclupValue(byte srcBlock, byte destBlock) {
        return Mifare.backup(srcBlock, destBlock);
    }

    public static int ddi_rf_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return Tags.ioctl(cmd, inLen, in, outLen, out);
    }

    // ---- magnetic stripe ----

    public static int ddi_mag_open() {
        return Cards.magOpen();
    }

    public static int ddi_mag_close() {
        return Cards.magClose();
    }

    public static int ddi_mag_clear() {
        return Cards.magClear();
    }

    public static int ddi_mag_read(byte[] tk1, byte[] tk2, byte[] tk3) {
        return Cards.magRead(tk1, tk2, tk3);
    }

    public static int ddi_mag_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return Cards.magMode(cmd, inLen, in);
    }

    // ---- thermal printer ----

    public static int ddi_thmprn_open() {
        return Printer.open();
    }

    public static int ddi_thmprn_close() {
        return Printer.close();
    }

    public static int ddi_thmprn_get_status() {
        return Printer.status();
    }

    public static int ddi_thmprn_ioctl_setGray(int level) {
        return Printer.setGray(level);
    }

    public static int ddi_thmprn_param_set(byte type, int p1, int p2, int p3, int p4) {
        return Printer.paramSet(type);
    }

    public static int ddi_thmprn_print_oneBitBMPImageByBuffer(byte[] bmp, int len) {
        return Printer.print(bmp, len);
    }

    public static int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] bmp, int len) {
        return Printer.print(bmp, len);
    }

    public static int ddi_thmprn_feed_paper(int dots) {
        return Printer.feed(dots);
    }

    // ---- serial port ----

    public static int ddi_com_open(int port, StrComAttr attr) {
        return Serial.open(port, attr);
    }

    public static int ddi_com_write(int port, byte[] data, int len) {
        return Serial.write(port, data, len);
    }

    public static int ddi_com_read(int port, byte[] buf, int len) {
        return Serial.read(port, buf, len);
    }

    public static int ddi_com_clear(int port) {
        return Serial.clear(port);
    }

    public static int ddi_com_close(int port) {
        return Serial.close(port);
    }

    // ---- LED and beeper ----

    public static int ddi_led_open() {
        return 0;
    }

    public static int ddi_led_close() {
        return 0;
    }

    public static int ddi_led_sta_set(int led, int on) {
        return Sys.led(led, on);
    }

    public static int ddi_sys_set_beep(int ms) {
        return Sys.beep(ms);
    }

    // ---- DESFire ----

    public static int ddi_rf_desfire_abort_transaction() {
        return Desfire.abort();
    }

    public static int ddi_rf_desfire_authenticate(byte keyNo, byte[] key) {
        return Desfire.authenticate(keyNo, key, 0);
    }

    public static int ddi_rf_desfire_authenticate_aes(byte keyNo, byte[] key) {
        return Desfire.authenticate(keyNo, key, 2);
    }

    public static int ddi_rf_desfire_authenticate_iso(byte keyNo, byte[] key) {
        return Desfire.authenticate(keyNo, key, 1);
    }

    public static int ddi_rf_desfire_authenticate_rndAB(byte mode, byte keyNo, byte[] rndA, int len, byte[] out, int[] outLen) {
        return Desfire.rndAB(mode, keyNo, rndA, len, out, outLen);
    }

    public static int ddi_rf_desfire_authenticate_rndB(byte mode, byte keyNo, byte[] rndB, int[] len) {
        return Desfire.rndB(mode, keyNo, rndB, len);
    }

    public static int ddi_rf_desfire_change_app_key(byte keyType, byte keyNo, byte[] currentKey, byte[] newKey, byte newKeyVer) {
        return Desfire.changeAppKey(keyType, keyNo, currentKey, newKey, newKeyVer);
    }

    public static int ddi_rf_desfire_change_filesettings(byte fileNo, byte comm, byte rd, byte wr, byte rw, byte ch) {
        return Desfire.changeFileSettings(fileNo, comm, rd, wr, rw, ch);
    }

    public static int ddi_rf_desfire_change_key_settings(byte settings) {
        return Desfire.changeKeySettings(settings);
    }

    public static int ddi_rf_desfire_change_picc_masterkey(byte keyType, byte[] key, byte keyVer) {
        return Desfire.changePiccMasterKey(keyType, key, keyVer);
    }

    public static int ddi_rf_desfire_clear_recordfile(byte fileNo) {
        return Desfire.clearRecordFile(fileNo);
    }

    public static int ddi_rf_desfire_commit_transaction() {
        return Desfire.commit();
    }

    public static int ddi_rf_desfire_create_application(byte[] aid, int keySettings, int numKeys, byte keyType, byte supFid,
                                                        byte supIsoFid, byte[] isoFid, byte nameLen, byte[] dfName, byte reserved) {
        return Desfire.createApplication(aid, keySettings, numKeys, keyType, isoFid, nameLen, dfName);
    }

    public static int ddi_rf_desfire_create_backup_datafile(byte fileNo, byte isoFlag, byte[] isoFid, int comm, int rd, int wr,
                                                            int rw, int ch, int size) {
        return Desfire.createDataFile(true, fileNo, isoFid, comm, rd, wr, rw, ch, size);
    }

    public static int ddi_rf_desfire_create_cyclic_recordfile(byte fileNo, byte isoFlag, byte[] isoFid, int comm, int rd, int wr,
                                                              int rw, int ch, int recordSize, int maxRecords, int randomOption,
                                                              int randomAllowed) {
        return Desfire.createRecordFile(true, fileNo, isoFid, comm, rd, wr, rw, ch, recordSize, maxRecords);
    }

    public static int ddi_rf_desfire_create_linear_recordfile(byte fileNo, byte isoFlag, byte[] isoFid, int comm, int rd, int wr,
                                                              int rw, int ch, int recordSize, int maxRecords, int randomOption,
                                                              int randomAllowed) {
        return Desfire.createRecordFile(false, fileNo, isoFid, comm, rd, wr, rw, ch, recordSize, maxRecords);
    }

    public static int ddi_rf_desfire_create_std_datafile(byte fileNo, byte isoFlag, byte[] isoFid, int comm, int rd, int wr, int rw,
                                                         int ch, int size) {
        return Desfire.createDataFile(false, fileNo, isoFid, comm, rd, wr, rw, ch, size);
    }

    public static int ddi_rf_desfire_create_valuefile(byte fileNo, int comm, int rd, int wr, int rw, int ch, int lower, int upper,
                                                      int value, byte limitedEnabled) {
        return Desfire.createValueFile(fileNo, comm, rd, wr, rw, ch, lower, upper, value, limitedEnabled);
    }

    public static int ddi_rf_desfire_credit(byte fileNo, byte comm, int value) {
        return Desfire.changeValue(fileNo, value, 0);
    }

    public static int ddi_rf_desfire_debit(byte fileNo, byte comm, int value) {
        return Desfire.changeValue(fileNo, value, 1);
    }

    public static int ddi_rf_desfire_delete_application(byte[] aid) {
        return Desfire.deleteApplication(aid);
    }

    public static int ddi_rf_desfire_delete_file(byte fileNo) {
        return Desfire.deleteFile(fileNo);
    }

    public static int ddi_rf_desfire_format_picc() {
        return Desfire.formatPicc();
    }

    public static int ddi_rf_desfire_free_memory(int[] free) {
        return Desfire.freeMemory(free);
    }

    public static int ddi_rf_desfire_get_application_ids(byte[] count, byte[] aids) {
        return Desfire.applicationIds(count, aids);
    }

    public static int ddi_rf_desfire_get_card_uid(byte[] uid) {
        return Desfire.cardUid(uid);
    }

    public static int ddi_rf_desfire_get_dfnames(byte[] count, byte[] records) {
        return Desfire.dfNames(count, records);
    }

    public static int ddi_rf_desfire_get_fid(byte[] count, byte[] fids) {
        return Desfire.fileIds(count, fids);
    }

    public static int ddi_rf_desfire_get_filesetting(byte fileNo, byte[] type, byte[] comm, byte[] rd, byte[] wr, byte[] rw,
                                                     byte[] ch, int[] size, int[] lower, int[] upper, int[] limited,
                                                     byte[] limitedEnabled, int[] recordSize, int[] maxRecords, int[] curRecords) {
        return Desfire.fileSettings(fileNo, type, comm, rd, wr, rw, ch, size, lower, upper, limited, limitedEnabled, recordSize,
                maxRecords, curRecords);
    }

    public static int ddi_rf_desfire_get_key_settings(byte[] settings, byte[] maxKeys) {
        return Desfire.getKeySettings(settings, maxKeys);
    }

    public static int ddi_rf_desfire_get_key_version(byte keyNo, byte[] version) {
        return Desfire.getKeyVersion(keyNo, version);
    }

    public static int ddi_rf_desfire_get_value(byte fileNo, byte comm, int[] value) {
        return Desfire.getValue(fileNo, value);
    }

    public static int ddi_rf_desfire_get_version(byte[] hwVendor, byte[] hwType, byte[] hwSubType, byte[] hwMajor, byte[] hwMinor,
                                                 byte[] hwSize, byte[] hwProtocol, byte[] swVendor, byte[] swType, byte[] swSubType,
                                                 byte[] swMajor, byte[] swMinor, byte[] swSize, byte[] swProtocol, byte[] uid,
                                                 byte[] batch, byte[] week, byte[] year) {
        return Desfire.version(new byte[][]{hwVendor, hwType, hwSubType, hwMajor, hwMinor, hwSize, hwProtocol, swVendor, swType,
                swSubType, swMajor, swMinor, swSize, swProtocol, uid, batch, week, year});
    }

    public static int ddi_rf_desfire_limited_credit(byte fileNo, byte comm, int value) {
        return Desfire.changeValue(fileNo, value, 2);
    }

    public static int ddi_rf_desfire_read_data(byte fileNo, byte comm, int offset, int length, int[] len, byte[] data) {
        return Desfire.readData(fileNo, offset, length, len, data);
    }

    public static int ddi_rf_desfire_read_records(byte fileNo, byte comm, int offset, int count, int recordSize, int[] len,
                                                  byte[] data) {
        return Desfire.readRecords(fileNo, offset, count, len, data);
    }

    public static int ddi_rf_desfire_select_application(byte[] aid) {
        return Desfire.selectApplication(aid);
    }

    public static int ddi_rf_desfire_set_configuration(byte option, byte len, byte[] data) {
        return Desfire.setConfiguration(option, len, data);
    }

    public static int ddi_rf_desfire_write_data(byte fileNo, byte comm, int offset, int length, byte[] data) {
        return Desfire.writeData(fileNo, offset, length, data);
    }

    public static int ddi_rf_desfire_write_record(byte fileNo, byte comm, int offset, int length, byte[] data) {
        return Desfire.writeRecord(fileNo, offset, length, data);
    }
}
