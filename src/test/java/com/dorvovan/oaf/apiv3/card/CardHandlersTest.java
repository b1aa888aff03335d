/*
 * Drives each card handler the engine hands out against cards placed in Terminal: PSAM and
 * contactless CPU cards, MIFARE Classic, SLE4442 and AT24C02 memory cards, DESFire, Ultralight C
 * and ISO 15693 tags. Contact cards go in through Terminal.insertCard or insertMemoryCard, and
 * most contactless ones through field(), which puts the card in Terminal and opens the reader's RF
 * slot. Terminal.table pairs a command in hex with its answer in hex, as the PSAM test shows: 00
 * 84 00 00 08 returns 11 to 88 followed by 90 00. setUp gives each test a fresh engine and
 * Terminal.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SmartPos;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.ReadECEntity;
import com.dorvovan.oaf.apiv3.card.memory.ReadEntity;
import com.dorvovan.oaf.apiv3.card.memory.VerifyEntity;
import com.dorvovan.oaf.apiv3.card.memory.WriteEntity;
import com.dorvovan.oaf.apiv3.card.mifare.ApplicationEntity;
import com.dorvovan.oaf.apiv3.card.mifare.AuthEntity;
import com.dorvovan.oaf.apiv3.card.mifare.BlockEntity;
import com.dorvovan.oaf.apiv3.card.mifare.DataFileEntity;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.KeyTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardOperTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.M1KeyTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.RecordFileEntity;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.obmelio.ddiinterface.sim.RfCard;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The card handlers the engine hands out, on cards in the driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardHandlersTest {

    /**
     * Four-byte UID shared by the type A and MIFARE cards; readUid gives it back as the hex string
     * 04112233.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};

    private DeviceEngine engine;

    @Before
    public void setUp() {
        engine = SmartPos.engine();
    }

    /**
     * Must run before any contactless handler is used. The MIFARE test calls it again after a
     * failed authentication, so the retry starts on a newly placed card with the field reopened.
     */
    private void field(RfCard card) {
        Terminal.putRfCard(card);
        engine.getCardReader().open(CardSlotTypeEnum.RF);
    }

    @Test
    public void psamPowersOnAndExchangesApdus() {
        // Card in PSAM slot 1 with a four-byte ATR and one command/answer pair. PSAM2 stays empty,
        // so its powerOn below fails.
        Terminal.insertCard(1, new byte[]{0x3B, 0x02, 0x14, 0x50}, Terminal.table("0084000008", "11223344556677889000"));
        CPUCardHandler psam = engine.getCPUCardHandler(CardSlotTypeEnum.PSAM1);
        byte[] atr = new byte[64];
        assertTrue(psam.powerOn(atr));
        // powerOn writes the ATR length first and then the ATR: 4, then 3B 02 14 50.
        assertArrayEquals(new byte[]{4, 0x3B, 0x02, 0x14, 0x50}, Arrays.copyOf(atr, 5));
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x90, 0x00},
                psam.exchangeAPDUCmd(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
        // Same command sent as an entity: only INS and Le are set, and the table holds only 00 84
        // 00 00 08, so the other header fields are expected to go out as zero. The answer comes
        // back split: SWA 0x90 and 8 data bytes.
        APDUEntity apdu = new APDUEntity();
        apdu.setIns((byte) 0x84);
        apdu.setLe(8);
        assertEquals(0, psam.exchangeAPDUCmd(apdu));
        assertEquals(0x90, apdu.getSwa());
        assertEquals(8, apdu.getDataOutLen());
        assertFalse(engine.getCPUCardHandler(CardSlotTypeEnum.PSAM2).powerOn(new byte[64]));
    }

    @Test
    public void contactlessCpuCardIsActivatedAndAnswers() {
        field(RfCard.typeA(UID, null, Terminal.table("00A4040007A0000003330101", "6F0384015A9000")));
        CPUCardHandler rf = engine.getCPUCardHandler(CardSlotTypeEnum.RF);
        // active() must succeed before readUid or any APDU on the RF slot.
        assertTrue(rf.active());
        assertEquals("04112233", rf.readUid());
        byte[] r = rf.exchangeAPDUCmd(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xA0, 0, 0, 0x03, 0x33, 0x01, 0x01});
        // Only the trailing status word 90 00 is checked; the bytes before it are the table's
        // answer data.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(r, r.length - 2, r.length));
    }

    @Test
    public void mifareAuthenticatesReadsWritesAndCountsValues() {
        field(RfCard.mifare(false, UID));
        M1CardHandler m1 = engine.getM1CardHandler();
        AuthEntity auth = new AuthEntity();
        auth.setKeyType(M1KeyTypeEnum.KEYTYPE_A);
        auth.setUid(m1.readUid());
        auth.setBlkNo(4);
        // A wrong key A for block 4 must fail with -10301.
        auth.setPwd(new byte[]{0, 0, 0, 0, 0, 1});
        assertEquals(-10301, m1.authority(auth));
        field(RfCard.mifare(false, UID));
        // Six 0xFF bytes are the key this card accepts. Authenticating block 4 opens its sector,
        // which holds blocks 4 to 7, so blocks 5 and 6 can be used below.
        auth.setPwd(new byte[]{-1, -1, -1, -1, -1, -1});
        assertEquals(0, m1.authority(auth));

        byte[] data = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        BlockEntity block = new BlockEntity();
        // The sixteen ASCII characters fill one 16-byte block and must read back unchanged.
        block.setBlkNo(6);
        block.setBlkData(data);
        assertEquals(0, m1.writeBlock(block));
        BlockEntity read = new BlockEntity();
        read.setBlkNo(6);
        assertEquals(0, m1.readBlock(read));
        assertArrayEquals(data, read.getBlkData());

        BlockEntity value = new BlockEntity();
        // Worked trace: block 4 is written as a value of 100 and incremented by 5 to 105. BACKUP
        // then copies block 4 into DesBlkNo 5, so reading block 5 as a value gives 105.
        value.setBlkNo(4);
        value.setBlkValue(100);
        assertEquals(0, m1.writeBlockValue(value));
        value.setOperType(M1CardOperTypeEnum.INCREMENT);
        value.setBlkValue(5);
        assertEquals(0, m1.operateBlock(value));
        BlockEntity backup = new BlockEntity();
        backup.setBlkNo(4);
        backup.setDesBlkNo(5);
        backup.setOperType(M1CardOperTypeEnum.BACKUP);
        assertEquals(0, m1.operateBlock(backup));
        BlockEntity copy = new BlockEntity();
        copy.setBlkNo(5);
        assertEquals(0, m1.readBlockValue(copy));
        assertEquals(105, copy.getBlkValue());
    }

    @Test
    public void sle4442VerifiesThenWritesAndReads() {
        byte[] image = new byte[256];
        // 256-byte card image with PSC 12 34 56; reset must return 0 before verify, read or write.
        Terminal.insertMemoryCard("SLE4442", image, new byte[]{0x12, 0x34, 0x56});
        MemoryCardHandler mem = engine.getMemoryCardHandler(CardSlotTypeEnum.ICC1);
        assertEquals(0, mem.reset(CardTypeEnum.SLE4442));

        VerifyEntity wrong = new VerifyEntity();
        wrong.setCardType(CardTypeEnum.SLE4442);
        wrong.setPwd(new byte[]{0, 0, 0});
        // The wrong PSC's result is not checked. Its effect shows in the error counter, which
        // readEC then reports as 2.
        mem.verify(wrong);
        ReadECEntity ec = new ReadECEntity();
        ec.setCardType(CardTypeEnum.SLE4442);
        assertEquals(2, mem.readEC(ec));

        VerifyEntity right = new VerifyEntity();
        right.setCardType(CardTypeEnum.SLE4442);
        right.setPwd(new byte[]{0x12, 0x34, 0x56});
        // The right PSC returns 3, the counter value after a successful verify.
        assertEquals(3, mem.verify(right));

        WriteEntity write = new WriteEntity();
        write.setCardType(CardTypeEnum.SLE4442);
        // Four bytes at address 0x20, written only after verification.
        write.setAddress(0x20);
        write.setWriteData(new byte[]{1, 2, 3, 4});
        write.setWriteLen(4);
        assertEquals(0, mem.write(write));
        ReadEntity read = new ReadEntity();
        read.setCardType(CardTypeEnum.SLE4442);
        read.setAddress(0x20);
        read.setReadLen(4);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, mem.read(read));
        // Terminal's card image holds the written byte, so the write reached the card rather than
        // staying in the handler.
        assertEquals(1, Terminal.memoryImage()[0x20]);
    }

    @Test
    public void at24cReadsAndWritesWithoutAReset() {
        // No PSC (null) and no reset: the AT24C02 is read and written straight away.
        Terminal.insertMemoryCard("AT24C02", new byte[256], null);
        MemoryCardHandler mem = engine.getMemoryCardHandler(CardSlotTypeEnum.ICC1);
        WriteEntity write = new WriteEntity();
        write.setCardType(CardTypeEnum.AT24C02);
        write.setAddress(0x10);
        write.setWriteData(new byte[]{7, 8});
        write.setWriteLen(2);
        assertEquals(0, mem.write(write));
        ReadEntity read = new ReadEntity();
        read.setCardType(CardTypeEnum.AT24C02);
        read.setAddress(0x10);
        read.setReadLen(2);
        assertArrayEquals(new byte[]{7, 8}, mem.read(read));
    }

    @Test
    public void desfireCreatesAnApplicationAndAFile() {
        field(RfCard.desfire(new byte[]{4, 1, 2, 3, 4, 5, 6}));
        // The DESFire card is activated through the RF CPU handler before the DesfireHandler is
        // taken.
        engine.getCPUCardHandler(CardSlotTypeEnum.RF).active();
        DesfireHandler d = engine.getDesfireHandler();
        // AID 00 00 00 selects the card level, where the application is created after
        // authenticating with key 0.
        assertEquals(0, d.selectApplication(new byte[3]));
        assertEquals(0, d.authenticate((byte) 0, new byte[16]));
        ApplicationEntity app = new ApplicationEntity();
        app.setAid(new byte[]{1, 2, 3});
        app.setMasterKeySetting((byte) 0x0F);
        app.setNumberOfKey((byte) 1);
        app.setDfName(new byte[0]);
        app.setKeyType(KeyTypeEnum.DES_TDES_128);
        assertEquals(0, d.createApplication(app));
        // The new application must be selected before files are created in it.
        assertEquals(0, d.selectApplication(new byte[]{1, 2, 3}));
        DataFileEntity file = new DataFileEntity();
        file.setCommSettings((byte) 0);
        file.setReadAccessRightKeyNum((byte) 0x0E);
        file.setWriteAccessRightKeyNum((byte) 0x0E);
        file.setReadAndWriteAccessRightKeyNum((byte) 0x0E);
        file.setChangeAccessRightKeyNum((byte) 0);
        file.setFileSize(32);
        assertEquals(0, d.createStdDataFile((byte) 1, file));
        // File 1 is written and read with comm mode 0 from offset 0; five bytes go in and come
        // back.
        assertEquals(0, d.writeData((byte) 1, (byte) 0, 0, "HELLO".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("HELLO", new String(d.readData((byte) 1, (byte) 0, 0, 5), StandardCharsets.US_ASCII));
        assertEquals(32, d.getFileSettings((byte) 1).getFileSize());
        RecordFileEntity records = new RecordFileEntity();
        records.setReadAccessRightKeyNum((byte) 0x0E);
        records.setWriteAccessRightKeyNum((byte) 0x0E);
        records.setRecordSize(16);
        records.setMaxNumberOfRecords(4);
        assertEquals(0, d.createLinearRecordFile((byte) 2, records));
        // Two 3-byte writes go to the same record file at offset 0.
        assertEquals(0, d.writeRecord((byte) 2, (byte) 0, 0, 3, "OLD".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, d.writeRecord((byte) 2, (byte) 0, 0, 3, "NEW".getBytes(StandardCharsets.US_ASCII)));
        // Two records of 16 bytes give 2 x 16 = 32 bytes. The test expects OLD in the second slot,
        // at byte 16.
        byte[] both = d.readRecords((byte) 2, (byte) 0, 0, 2, 16);
        assertEquals(32, both.length);
        assertEquals("OLD", new String(both, 16, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void ultralightCAuthenticatesAndWritesAPage() {
        byte[] key = "BREAKMEIFYOUCAN!".getBytes(StandardCharsets.US_ASCII);
        field(RfCard.ultralightC(new byte[]{4, 1, 2, 3, 4, 5, 6}, key));
        UltralightCCardHandler ulc = engine.getUltralightCCardHandler();
        // The same 16-byte key given to the card when it was placed must authenticate with 0.
        assertEquals(0, ulc.authority(key));
        assertEquals(0, ulc.writeBlock((byte) 4, new byte[]{9, 8, 7, 6}));
        // Page 4 gets four bytes. Only the first four bytes of the read are compared, as readBlock
        // may return more.
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Arrays.copyOf(ulc.readBlock((byte) 4), 4));
    }

    @Test
    public void iso15693TagInfoAndBlocks() {
        byte[] uid = {(byte) 0xE0, 0x04, 1, 2, 3, 4, 5, 6};
        // The 15693 tag is placed without field(); open() on its handler starts it.
        Terminal.putRfCard(RfCard.iso15693(uid, 4, 28));
        Rf15693CardHandler tag = engine.getRf15693CardHandler();
        assertTrue(tag.open());
        assertArrayEquals(uid, tag.getCardInfo().getCardUid());
        assertEquals(0, tag.writeSingleBlock((byte) 0, (byte) 2, new byte[]{1, 2, 3, 4}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, tag.readSingleBlock((byte) 0, (byte) 2));
        // Block 0 was never written and reads as four zero bytes.
        assertArrayEquals(new byte[4], tag.readSingleBlock((byte) 0, (byte) 0));
        // Once block 2 is locked, writing it again fails with -1.
        assertEquals(0, tag.lockBlock((byte) 2));
        assertEquals(-1, tag.writeSingleBlock((byte) 0, (byte) 2, new byte[]{5, 6, 7, 8}));
    }
}
