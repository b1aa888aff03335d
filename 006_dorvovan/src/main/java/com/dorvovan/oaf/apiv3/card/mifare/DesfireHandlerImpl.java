/*
 * Wraps the native Ddi MIFARE DESFire calls behind the DesfireHandler interface, turning
 * out-parameters (one-element arrays the native side fills) into Java return values and entity
 * objects. Each public method makes a single native call, except the three listener-based
 * authenticate variants, which make two native calls with a caller-supplied listener step before
 * and after the second. Methods that report a status pass the native code through
 * convertResultCode, while query methods return null, -1, an empty array or an empty list on
 * failure. Every native call sits in a try that also catches NoSuchMethodError and
 * UnsatisfiedLinkError, so a missing native library or function yields a failure value instead of
 * an error reaching the caller.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no state between calls beyond the context given at construction; every method allocates
 * fresh buffers for its own native call.
 */
public class DesfireHandlerImpl implements DesfireHandler {

    private Context context;

    /**
     * Only stores the context; no native call or card access happens here.
     */
    public DesfireHandlerImpl(Context context) {
        this.context = context;
    }

    /**
     * Collapses native status codes into four values: 0 stays 0, -2 becomes -3, -6 becomes -2, and
     * every other code, positive or negative, becomes -1. For example a native -5 or 1 is returned
     * as -1. The listener-based authenticate methods also send the listener's own int through
     * here, so a listener returning -6 yields -2.
     */
    private int convertResultCode(int ret) {
        switch (ret) {
            case 0:
                return 0;
            case -0x02:
                return -3;
            case -6:
                return -2;
            default:
                return -1;
        }
    }

    @Override
    public int authenticate(byte keyNo, byte[] key) {
        // The key bytes go straight to the native call; a native status is mapped by
        // convertResultCode, while a thrown exception or link error is printed and reported as -1
        // after the catch.
        try {
            int ret = Ddi.ddi_rf_desfire_authenticate(keyNo, key);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int authenticateIso(byte keyNo, byte[] key) {
        // Same shape as authenticate(byte, byte[]), using the native ISO variant.
        try {
            int ret = Ddi.ddi_rf_desfire_authenticate_iso(keyNo, key);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int authenticateAes(byte keyNo, byte[] key) {
        // Same shape as authenticate(byte, byte[]), using the native AES variant.
        try {
            int ret = Ddi.ddi_rf_desfire_authenticate_aes(keyNo, key);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int changeKeySettings(byte keySettings) {
        try {
            // The settings byte is forwarded unchanged; only the status comes back.
            int ret = Ddi.ddi_rf_desfire_change_key_settings(keySettings);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public KeySettingsEntity getKeySettings() {
        try {
            // One-element arrays act as out-parameters that the native call fills.
            byte[] pKeySettings = new byte[1];
            byte[] pMaxKeyNum = new byte[1];
            int ret = Ddi.ddi_rf_desfire_get_key_settings(pKeySettings, pMaxKeyNum);
            // Any nonzero native code yields null, so callers get no detail about why the read
            // failed.
            if (ret != 0) {
                return null;
            }
            KeySettingsEntity entity = new KeySettingsEntity();
            entity.keySettings = pKeySettings[0];
            entity.maxKeyNum = pMaxKeyNum[0];
            return entity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int changePiccMasterkey(KeyTypeEnum kte, byte[] key, byte keyVer) {
        // Maps the key type to the native type byte: AES 2, TDES_192 1, DES_TDES_128 0. The switch
        // runs before the try, so a null kte throws NullPointerException to the caller instead of
        // returning -1.
        int type = 0;
        switch (kte) {
            case AES:
                type = 2;
                break;
            case TDES_192:
                type = 1;
                break;
            case DES_TDES_128:
                type = 0;
                break;
        }
        try {
            int ret = Ddi.ddi_rf_desfire_change_picc_masterkey((byte) type, key, keyVer);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int changeAppKey(KeyTypeEnum kte, byte keyNo, byte[] currentKey, byte[] newKey, byte newKeyVer) {
        // Same key-type mapping as changePiccMasterkey, also evaluated before the try, so a null
        // kte escapes as NullPointerException.
        int type = 0;
        switch (kte) {
            case AES:
                type = 2;
                break;
            case TDES_192:
                type = 1;
                break;
            case DES_TDES_128:
                type = 0;
                break;
        }
        try {
            int ret = Ddi.ddi_rf_desfire_change_app_key((byte) type, keyNo, currentKey, newKey, newKeyVer);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte getKeyVersion(byte keyNo) {
        try {
            // Returns -1 on any failure; since a version byte of 0xFF also reads as -1, callers
            // cannot tell that version apart from an error.
            byte[] pKeyVersion = new byte[1];
            int ret = Ddi.ddi_rf_desfire_get_key_version(keyNo, pKeyVersion);
            if (ret != 0) {
                return -1;
            }
            return pKeyVersion[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createApplication(ApplicationEntity entity) {
        // This switch is outside the try as well, so a null entity or null key type throws to the
        // caller.
        int type = 0;
        switch (entity.getKeyType()) {
            case DES_TDES_128:
                type = 0;
                break;
            case TDES_192:
                type = 1;
                break;
            case AES:
                type = 2;
                break;
        }
        try {
            // The native call takes a fixed 16-byte name buffer plus the real length, so the name
            // is copied into a zero-filled 16-byte array; a 5-byte name sets bytes 0..4, leaves
            // 5..15 at zero and sends length 5. A name longer than 16 bytes makes arraycopy throw,
            // and a null name throws too; the catch turns both into -1.
            byte[] dfName = new byte[16];
            System.arraycopy(entity.getDfName(), 0, dfName, 0, entity.getDfName().length);
            // Boolean options are sent as 0x01 or 0x00 bytes.
            int ret = Ddi.ddi_rf_desfire_create_application(entity.getAid(),
                    entity.getMasterKeySetting(),
                    entity.getNumberOfKey(),
                    (byte) type,
                    (byte) (entity.isSupFid() ? 0x01 : 0x00),
                    (byte) (entity.isSupIsoFid() ? 0x01 : 0x00),
                    entity.getIsoFid(),
                    (byte) entity.getDfName().length,
                    dfName,

                    (byte) 0
            );
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int deleteApplication(byte[] aid) {
        try {
            int ret = Ddi.ddi_rf_desfire_delete_application(aid);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public List<byte[]> getAids() {
        // Returns an empty list, never null, when the native call fails.
        List<byte[]> listRet = new ArrayList<>();
        try {
            byte[] pDFCount = new byte[1];
            final int AID_LEN = 3;
            final int MAX_AID_COUNT = 28;
            // Room for 28 AIDs of 3 bytes each, 84 bytes in all.
            byte[] pAIDList = new byte[AID_LEN * MAX_AID_COUNT];
            int ret = Ddi.ddi_rf_desfire_get_application_ids(pDFCount, pAIDList);
            if (ret != 0) {
                return listRet;
            }
            // The count byte is signed, so the loop runs only while i is below its signed value.
            // Entry i is bytes i*3 to i*3+2, so the second AID is bytes 3..5.
            for (int i = 0; i < pDFCount[0]; i++) {
                listRet.add(Arrays.copyOfRange(pAIDList, i * AID_LEN, i * AID_LEN + AID_LEN));
            }
            return listRet;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // If something throws after some entries were added, the partly filled list is returned.
        return listRet;
    }

    @Override
    public List<DfNameEntity> getDfNames() {
        List<DfNameEntity> listRet = new ArrayList<>();
        try {
            byte[] pDFCount = new byte[1];
            final int AID_LEN = 3;
            final int DF_NAME_LEN = 16;
            final int ISO_FID_LEN = 2;
            // each entry: AID, ISO FID, name length, DF name
            final int ENTRY_LEN = 24;
            final int MAX_NUM = 28;
            int idx = 0;

            // Room for 28 slots of 24 bytes, 672 bytes in all.
            final int MAX_SPACE = ENTRY_LEN * MAX_NUM;
            byte[] pDFNamesList = new byte[MAX_SPACE];
            int ret = Ddi.ddi_rf_desfire_get_dfnames(pDFCount, pDFNamesList);
            if (ret != 0) {
                return listRet;
            }

            for (int i = 0; i < pDFCount[0]; i++) {
                DfNameEntity entity = new DfNameEntity();
                int offset = i * ENTRY_LEN;
                // Each record is parsed from its own 24-byte slot; the fields read (3 + 2 + 1 +
                // 16) cover 22 bytes, so the last 2 bytes of each slot are not read.
                byte[] singleEntity = Arrays.copyOfRange(pDFNamesList, offset, offset + ENTRY_LEN);
                idx = 0;
                // idx advances through the slot as each field is cut: AID at 0..2, ISO FID at
                // 3..4, length byte at 5, name at 6..21. For the second entry the slot starts at
                // offset 24, so its length byte is pDFNamesList[29].
                entity.aid = Arrays.copyOfRange(singleEntity, idx, (idx += AID_LEN));
                entity.isoFid = Arrays.copyOfRange(singleEntity, idx, (idx += ISO_FID_LEN));
                byte pLen = singleEntity[idx++];
                byte[] dfName = Arrays.copyOfRange(singleEntity, idx, (idx += DF_NAME_LEN));
                // Trims the 16-byte name field to the reported length; a length of 4 keeps the
                // first 4 bytes. copyOfRange pads with zeros for a length above 16 and throws for
                // a negative one, which ends parsing through the catch with the entries collected
                // so far.
                entity.dfName = Arrays.copyOfRange(dfName, 0, pLen);
                listRet.add(entity);
            }
            return listRet;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return listRet;
        }
    }

    @Override
    public int selectApplication(byte[] aid) {
        try {
            // Only the mapped status is returned; the AID bytes are passed through unchanged.
            int ret = Ddi.ddi_rf_desfire_select_application(aid);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int formatPicc() {
        try {
            // Takes no arguments; only the mapped status comes back.
            int ret = Ddi.ddi_rf_desfire_format_picc();
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public VersionEntity getVersion() {
        try {
            // Each hardware and software field is a separate one-byte out-parameter; only the UID
            // (7 bytes) and batch number (5 bytes) are multi-byte.
            byte[] pHwVendorID = new byte[1];
            byte[] pHwType = new byte[1];
            byte[] pHwSubType = new byte[1];
            byte[] pHwMajVer = new byte[1];
            byte[] pHwMinVer = new byte[1];
            byte[] pHwSize = new byte[1];
            byte[] pHwProtType = new byte[1];
            byte[] pSwVendorID = new byte[1];
            byte[] pSwType = new byte[1];
            byte[] pSwSubType = new byte[1];
            byte[] pSwMajVer = new byte[1];
            byte[] pSwMinVer = new byte[1];
            byte[] pSwSize = new byte[1];
            byte[] pSwProtType = new byte[1];
            final int UID_LEN = 7;
            byte[] pUID = new byte[UID_LEN];
            final int BATCH_LEN = 5;
            byte[] pBatchNo = new byte[BATCH_LEN];
            byte[] pWeek = new byte[1];
            byte[] pYear = new byte[1];
            int ret = Ddi.ddi_rf_desfire_get_version(pHwVendorID, pHwType, pHwSubType, pHwMajVer, pHwMinVer,
                    pHwSize, pHwProtType, pSwVendorID, pSwType, pSwSubType, pSwMajVer, pSwMinVer,
                    pSwSize, pSwProtType, pUID, pBatchNo, pWeek, pYear);
            // Null on any nonzero code, so no partial version data ever reaches the caller.
            if (ret != 0) {
                return null;
            }
            VersionEntity entity = new VersionEntity();
            entity.hwVendorId = pHwVendorID[0];
            entity.hwType = pHwType[0];
            entity.hwSubType = pHwSubType[0];
            entity.hwMajorVer = pHwMajVer[0];
            entity.hwMinorVer = pHwMinVer[0];
            entity.hwSize = pHwSize[0];
            entity.hwProtocol = pHwProtType[0];
            entity.swVendorId = pSwVendorID[0];
            entity.swType = pSwType[0];
            entity.swSubType = pSwSubType[0];
            entity.swMajorVer = pSwMajVer[0];
            entity.swMinorVer = pSwMinVer[0];
            entity.swSize = pSwSize[0];
            entity.swProtocol = pSwProtType[0];
            // The UID and batch arrays were allocated in this call, so the entity holds the only
            // references to them.
            entity.uid = pUID;
            entity.batchNo = pBatchNo;
            entity.weekOfProduction = pWeek[0];
            entity.yearOfProduction = pYear[0];
            return entity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getFreeMemory() {
        try {
            int[] free = new int[1];
            // The free size arrives through an int out-parameter; -1 signals failure.
            int ret = Ddi.ddi_rf_desfire_free_memory(free);
            if (ret != 0) {
                return -1;
            }
            return free[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int setConfiguration(byte option, byte[] data) {
        try {
            // The length is narrowed to a byte, so 200 bytes of data are announced as (byte) 200 =
            // -56. A null data array throws NullPointerException here, which the catch returns as
            // -1.
            int ret = Ddi.ddi_rf_desfire_set_configuration(option, (byte) data.length, data);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] getCardUid() {
        try {
            final int UID_LEN = 7;
            // Fixed 7-byte buffer returned as is on success, null otherwise.
            byte[] pPiccUID = new byte[UID_LEN];
            int ret = Ddi.ddi_rf_desfire_get_card_uid(pPiccUID);
            if (ret != 0) {
                return null;
            }
            return pPiccUID;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<byte[]> getFids() {
        List<byte[]> listRet = new ArrayList<>();
        try {
            byte[] pFileCount = new byte[1];
            final int MAX_FILE_COUNT = 32;
            // One byte per file number, up to 32 entries; each number is wrapped in its own 1-byte
            // array so the list type matches getIsoFids.
            byte[] pList = new byte[MAX_FILE_COUNT];
            int ret = Ddi.ddi_rf_desfire_get_fid(pFileCount, pList);
            if (ret != 0) {
                return listRet;
            }
            for (int i = 0; i < pFileCount[0]; i++) {
                listRet.add(new byte[]{pList[i]});
            }
            return listRet;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return listRet;
    }

    @Override
    public List<byte[]> getIsoFids() {
        List<byte[]> listRet = new ArrayList<>();
        try {
            byte[] pFileCount = new byte[1];
            final int ISO_FID_LEN = 2;
            final int MAX_FILE_COUNT = 32;
            // Calls the same native function as getFids but with a 64-byte buffer, reading it as
            // 2-byte entries: entry i is bytes 2i and 2i+1, e.g. entry 3 is bytes 6 and 7.
            byte[] pList = new byte[ISO_FID_LEN * MAX_FILE_COUNT];
            int ret = Ddi.ddi_rf_desfire_get_fid(pFileCount, pList);
            if (ret != 0) {
                return listRet;
            }
            for (int i = 0; i < pFileCount[0]; i++) {
                listRet.add(Arrays.copyOfRange(pList, i * ISO_FID_LEN, i * ISO_FID_LEN + ISO_FID_LEN));
            }
            return listRet;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return listRet;
    }

    @Override
    public FileSettingsEntity getFileSettings(byte fileNo) {
        try {
            byte[] pFileType = new byte[1];
            byte[] pComSett = new byte[1];
            byte[] pRdAccesskeyNo = new byte[1];
            byte[] pWrAccessKeyNO = new byte[1];
            byte[] pWrRdAccessKeyNO = new byte[1];
            byte[] pChAccessKeyNO = new byte[1];
            int[] pFileSize = new int[1];
            int[] pLoLimit = new int[1];
            int[] pUpLimit = new int[1];
            int[] pLimitCreditValue = new int[1];
            byte[] pLimitedPresent = new byte[1];
            int[] pRecSize = new int[1];
            int[] pMaxrec = new int[1];
            int[] pCurRec = new int[1];
            // One native call fills every field through its own out-parameter, and all of them are
            // copied into the entity regardless of file type.
            int ret = Ddi.ddi_rf_desfire_get_filesetting(fileNo, pFileType, pComSett,
                    pRdAccesskeyNo, pWrAccessKeyNO, pWrRdAccessKeyNO, pChAccessKeyNO, pFileSize,
                    pLoLimit, pUpLimit, pLimitCreditValue, pLimitedPresent, pRecSize, pMaxrec,
                    pCurRec);
            if (ret != 0) {
                return null;
            }
            FileSettingsEntity entity = new FileSettingsEntity();
            entity.fileType = pFileType[0];
            entity.commSettings = pComSett[0];
            entity.readAccessRightKeyNum = pRdAccesskeyNo[0];
            entity.writeAccessRightKeyNum = pWrAccessKeyNO[0];
            entity.readAndWriteAccessRightKeyNum = pWrRdAccessKeyNO[0];
            entity.changeAccessRightKeyNum = pChAccessKeyNO[0];
            entity.fileSize = pFileSize[0];
            entity.lowerLimit = pLoLimit[0];
            entity.upperLimit = pUpLimit[0];
            entity.limitedCreditValue = pLimitCreditValue[0];
            // Only an exact 0x01 counts as enabled; any other byte, including other nonzero
            // values, gives false.
            entity.limitedCreditEnabled = (pLimitedPresent[0] == 0x01);
            entity.recordSize = pRecSize[0];
            entity.maxNumberOfRecords = pMaxrec[0];
            entity.currentNumberOfRecords = pCurRec[0];
            return entity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int changeFileSettings(byte fileNo, byte commSett, byte rdAccessKeyNo, byte wrAccessKeyNo, byte rdWrAccessKeyNo, byte chAccessKeyNo) {
        try {
            // All six settings bytes are forwarded unchanged in one call.
            int ret = Ddi.ddi_rf_desfire_change_filesettings(fileNo, commSett, rdAccessKeyNo, wrAccessKeyNo, rdWrAccessKeyNo, chAccessKeyNo);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createStdDataFile(byte fileNo, DataFileEntity entity) {
        try {
            // The entity's fields are unpacked into the native argument list, with the ISO FID
            // flag sent as 0x01 or 0x00. A null entity throws inside the try and returns -1.
            int ret = Ddi.ddi_rf_desfire_create_std_datafile(fileNo, (byte) (entity.isIsoFidEnable() ? 0x01 : 0x00),
                    entity.getIsoFid(),
                    entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(),
                    entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(),
                    entity.getChangeAccessRightKeyNum(),
                    entity.getFileSize());
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createBackupDatafile(byte fileNo, DataFileEntity entity) {
        try {
            // Same arguments as createStdDataFile, sent to the backup data file native call.
            int ret = Ddi.ddi_rf_desfire_create_backup_datafile(fileNo, (byte) (entity.isIsoFidEnable() ? 0x01 : 0x00),
                    entity.getIsoFid(),
                    entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(),
                    entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(),
                    entity.getChangeAccessRightKeyNum(),
                    entity.getFileSize());
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createValueFile(byte fileNo, ValueFileEntity entity) {
        try {
            // Unlike the data and record file creators, no ISO FID flag or ISO FID is passed; the
            // limited-credit flag is sent as 0x01 or 0x00.
            int ret = Ddi.ddi_rf_desfire_create_valuefile(fileNo, entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(),
                    entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(),
                    entity.getChangeAccessRightKeyNum(),
                    entity.getLowerLimit(),
                    entity.getUpperLimit(),
                    entity.getInitValue(),
                    (byte) (entity.isLimitedCreditEnabled() ? 0x01 : 0x00)
            );
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createLinearRecordFile(byte fileNo, RecordFileEntity entity) {
        try {
            // The random-write flag is passed as the int 0x01 or 0x00, without the byte cast the
            // ISO FID flag gets.
            int ret = Ddi.ddi_rf_desfire_create_linear_recordfile(fileNo, (byte) (entity.isIsoFidEnable() ? 0x01 : 0x00),
                    entity.getIsoFid(),
                    entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(),
                    entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(),
                    entity.getChangeAccessRightKeyNum(),
                    entity.getRecordSize(),
                    entity.getMaxNumberOfRecords(),
                    entity.getSpecifiesRandomWriteAccessOption(),
                    entity.isAllowedRandomWriteAccess() ? 0x01 : 0x00
            );
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int createCyclicRecordFile(byte fileNo, RecordFileEntity entity) {
        try {
            // Argument list matches createLinearRecordFile; only the native call differs.
            int ret = Ddi.ddi_rf_desfire_create_cyclic_recordfile(fileNo, (byte) (entity.isIsoFidEnable() ? 0x01 : 0x00),
                    entity.getIsoFid(),
                    entity.getCommSettings(),
                    entity.getReadAccessRightKeyNum(),
                    entity.getWriteAccessRightKeyNum(),
                    entity.getReadAndWriteAccessRightKeyNum(),
                    entity.getChangeAccessRightKeyNum(),
                    entity.getRecordSize(),
                    entity.getMaxNumberOfRecords(),
                    entity.getSpecifiesRandomWriteAccessOption(),
                    entity.isAllowedRandomWriteAccess() ? 0x01 : 0x00
            );
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int deleteFile(byte fileID) {
        try {
            // The file number is forwarded unchanged and the status mapped.
            int ret = Ddi.ddi_rf_desfire_delete_file(fileID);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readData(byte fileNo, byte commMode, int offset, int dataLength) {
        try {
            int[] pLen = new int[1];
            // The buffer is sized to the requested length and the result is cut to the length the
            // native call reports, so asking for 32 bytes with pLen 20 returns 20 bytes. Failure
            // yields an empty array, not null; a negative dataLength throws
            // NegativeArraySizeException, caught the same way.
            byte[] pData = new byte[dataLength];
            int ret = Ddi.ddi_rf_desfire_read_data(fileNo, commMode, offset, dataLength, pLen, pData);
            if (ret == 0) {
                return Arrays.copyOfRange(pData, 0, pLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public int writeData(byte fileNo, byte commMode, int offset, byte[] dataValue) {
        try {
            // The length comes from the array itself; null data throws and returns -1.
            int ret = Ddi.ddi_rf_desfire_write_data(fileNo, commMode, offset, dataValue.length, dataValue);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getValue(byte fileNo, byte commMode) {
        try {
            int[] pValue = new int[1];
            // Returns -1 on failure, so callers cannot tell failure apart from a returned value of
            // -1.
            int ret = Ddi.ddi_rf_desfire_get_value(fileNo, commMode, pValue);
            if (ret != 0) {
                return -1;
            }
            return pValue[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int credit(byte fileNo, byte commMode, int value) {
        try {
            // credit, debit and limitedCredit share this shape: the amount is forwarded unchanged
            // and only the mapped status returns.
            int ret = Ddi.ddi_rf_desfire_credit(fileNo, commMode, value);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int debit(byte fileNo, byte commMode, int value) {
        try {
            int ret = Ddi.ddi_rf_desfire_debit(fileNo, commMode, value);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int limitedCredit(byte fileNo, byte commMode, int value) {
        try {
            int ret = Ddi.ddi_rf_desfire_limited_credit(fileNo, commMode, value);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeRecord(byte fileNo, byte commMode, int offset, int length, byte[] data) {
        try {
            // length is forwarded as given and is not checked against data.length here.
            int ret = Ddi.ddi_rf_desfire_write_record(fileNo, commMode, offset, length, data);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readRecords(byte fileNo, byte commMode, int offset, int recordCount, int recordSize) {
        try {
            int[] pLen = new int[1];
            // A recordSize of 0 falls back to a 4096-byte buffer; otherwise the buffer is
            // recordCount * recordSize, so 4 records of 16 bytes give 64 bytes. A product that
            // overflows int to a negative size throws and ends as an empty array.
            byte[] pData = new byte[recordSize == 0 ? 4096 : recordCount * recordSize];
            int ret = Ddi.ddi_rf_desfire_read_records(fileNo, commMode, offset, recordCount, recordSize, pLen, pData);
            if (ret == 0) {
                return Arrays.copyOfRange(pData, 0, pLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public int clearRecordFile(byte fileNo) {
        try {
            // The file number is forwarded unchanged and the status mapped.
            int ret = Ddi.ddi_rf_desfire_clear_recordfile(fileNo);
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int commitTransaction() {
        try {
            // No arguments; the mapped native status is returned.
            int ret = Ddi.ddi_rf_desfire_commit_transaction();
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int abortTransaction() {
        try {
            // No arguments; the mapped native status is returned.
            int ret = Ddi.ddi_rf_desfire_abort_transaction();
            return convertResultCode(ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int authenticate(byte keyNo, DesfireAuthenticationListener listener) {
        // Out-buffers for the two native rounds: 128-byte data buffers, with each returned length
        // written to index 0 of its int array.
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndALen = new int[10];
        byte[] rndKey = new byte[128];
        int[] rndABLen = new int[10];
        byte[] rndAB = new byte[128];

        int ret = -1;
        // A null listener fails with -1 before any native call, since the exchange cannot continue
        // without it.
        if (listener == null) {
            return -1;
        }
        try {
            // First round: the native side returns rndB and its length for the given key. This
            // method passes mode byte 0x0A to both native rounds, while authenticateIso and
            // authenticateAes pass 0x1A and 0xAA.
            int getRet = Ddi.ddi_rf_desfire_authenticate_rndB((byte) 0x0A, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndB result = {}", getRet);
            if (getRet != 0) {
                // A failed first round returns the mapped native code and the listener is never
                // called.
                return convertResultCode(getRet);
            }

            // 2、鉴权接口为返回结果进行解密运算
            byte[] rndA = listener.authenticateRndB(rndB, rndBLen[0]);

            // A null reply from the listener aborts with -1 without starting the second round.
            if (rndA == null) {
                return -1;
            }
            // The second round sends rndA with its real length taken from the listener's array.
            rndALen[0] = rndA.length;

            // 3、 将解密后的数据发送给 PPS 继续获取 SessionKey
            getRet = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) 0x0A, keyNo, rndA, rndALen[0], rndAB, rndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndAB result = {}", getRet);
            if (getRet != 0) {
                return convertResultCode(getRet);
            } else {
                // 鉴权接口进行A自己计算验证keyA的有效性
                int authRet = listener.authenticateRndAB(rndAB, rndABLen[0]);
                LogUtils.debug("authenticateRndAB result = {}", authRet);
                ret = convertResultCode(authRet);
            }

            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Exceptions thrown by either listener callback are caught here as well and reported as
        // -1.
        ret = -1;
        return ret;
    }

    @Override
    public int authenticateIso(byte keyNo, DesfireAuthenticationListener listener) {
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndALen = new int[10];
        byte[] rndKey = new byte[128];
        int[] rndABLen = new int[10];
        byte[] rndAB = new byte[128];

        int ret = -1;
        if (listener == null) {
            return -1;
        }
        try {
            // Same two-round flow as authenticate(byte, DesfireAuthenticationListener) with mode
            // byte 0x1A; ret is reused for each stage's result.
            ret = Ddi.ddi_rf_desfire_authenticate_rndB((byte) 0x1A, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndB result = {}", ret);
            if (ret != 0) {

                ret = convertResultCode(ret);
                return ret;
            }

            byte[] rndA = listener.authenticateRndB(rndB, rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}", ret);
            LogUtils.debug("authenticateRndB rndABLen = {}", rndALen);
            // A null rndA stops the exchange with -1 before the second native round.
            if (rndA == null) {
                return -1;
            }
            rndALen[0] = rndA.length;
            ret = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) 0x1A, keyNo, rndA, rndALen[0], rndAB, rndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndAB result = {}", ret);
            if (ret != 0) {

                ret = convertResultCode(ret);
                return ret;
            } else {
                // The listener's check of rndAB decides the outcome once the native round
                // succeeds.
                ret = listener.authenticateRndAB(rndAB, rndABLen[0]);
                LogUtils.debug("authenticateRndAB result = {}", ret);
                ret = convertResultCode(ret);
            }
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, including one from a listener callback.
        ret = -1;
        return ret;
    }

    @Override
    public int authenticateAes(byte keyNo, DesfireAuthenticationListener listener) {
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndALen = new int[10];
        byte[] rndKey = new byte[128];
        int[] rndABLen = new int[10];
        byte[] rndAB = new byte[128];

        int ret = -1;
        if (listener == null) {
            return -1;
        }
        try {
            // Same two-round flow with mode byte 0xAA in both native calls.
            ret = Ddi.ddi_rf_desfire_authenticate_rndB((byte) 0xAA, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndB result = {}", ret);
            if (ret != 0) {

                ret = convertResultCode(ret);
                return ret;
            }

            byte[] rndA = listener.authenticateRndB(rndB, rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}", ret);
            // A null rndA stops the exchange with -1 before the second native round.
            if (rndA == null) {
                return -1;
            }
            rndALen[0] = rndA.length;
            ret = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) 0xAA, keyNo, rndA, rndALen[0], rndAB, rndABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndAB result = {}", ret);
            if (ret != 0) {

                ret = convertResultCode(ret);
                return ret;
            } else {
                // The listener's int, mapped by convertResultCode, is the method's result.
                ret = listener.authenticateRndAB(rndAB, rndABLen[0]);
                LogUtils.debug("authenticateRndAB result = {}", ret);
                ret = convertResultCode(ret);
            }

            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, including one thrown by the listener.
        ret = -1;
        return ret;
    }
}
