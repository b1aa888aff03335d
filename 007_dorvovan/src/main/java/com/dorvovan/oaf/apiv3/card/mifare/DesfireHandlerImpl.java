/*
 * Connects a DESFire card API to the static native methods of Ddi. Each operation passes plain
 * Java values, or one-element arrays used as out-parameters, to one native function and turns its
 * status into a return value. Status codes go through mapDdiResult, while read-style methods
 * unpack the out-arrays into entity objects, lists or trimmed byte arrays. Every native call sits
 * in a try that also catches NoSuchMethodError and UnsatisfiedLinkError, so a missing or
 * mismatched native library gives a failure value rather than a crash. The listener-based
 * authenticate methods alternate native calls with callbacks in a fixed order.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each method wraps one native call, or in the listener-based authenticate methods a fixed
 * sequence of two, so operations differ mainly in which Ddi function runs and how its out-arrays
 * are read back. Failure values differ by return type: status methods give a mapped code, object
 * getters give null, list getters give an empty or partly filled list, byte[] readers give an
 * empty array, and numeric getters give -1.
 */
public class DesfireHandlerImpl implements DesfireHandler {
    private Context context;
    /**
     * Stores the given Context and makes no native call, so a handler can be built before any card
     * is present.
     */
    public DesfireHandlerImpl(Context context) {
        this.context = context;
    }

    // Maps native DDI result codes to the API's result codes
    private int mapDdiResult(int result){
        // A native -6 becomes -2 and -2 becomes -3. Any other nonzero code, positive or negative,
        // collapses to -1, the same value the catch blocks return, so callers cannot tell those
        // cases apart from a caught error.
        switch (result) {
            case 0:
                return 0;
            case -6:
                return -2;
            case -2:
                return -3;
            default:
                return -1;
        }
    }
    /**
     * Passes the key number and key bytes to the native call without checking the key's length,
     * and returns the mapped status.
     */
    @Override
    public int authenticate(byte keyNo, byte[] keyValue) {
        try {
            int result = Ddi.ddi_rf_desfire_authenticate(keyNo,keyValue);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the same arguments as authenticate but calls the ISO native variant. Its status is
     * mapped the same way.
     */
    @Override
    public int authenticateIso(byte keyNo, byte[] keyValue) {
        try {
            int result = Ddi.ddi_rf_desfire_authenticate_iso(keyNo, keyValue);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The AES counterpart of the two methods above, with identical argument handling and failure
     * value.
     */
    @Override
    public int authenticateAes(byte keyNo, byte[] keyValue) {
        try {
            int result = Ddi.ddi_rf_desfire_authenticate_aes(keyNo, keyValue);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the single settings byte unchanged. The mapped status is the only result, and the
     * settings are not read back here.
     */
    @Override
    public int changeKeySettings(byte keySetting) {
        try {
            int result = Ddi.ddi_rf_desfire_change_key_settings(keySetting);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The native call writes into index 0 of two one-byte arrays, since Java cannot pass bytes by
     * reference. Only a raw status of exactly 0 builds the entity. Any other status, which is not
     * mapped, or a caught error gives null, so callers must null-check.
     */
    @Override
    public KeySettingsEntity getKeySettings() {
        try {
            byte[] keySetting = new byte[1];
            byte[] maxKeyNum = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_key_settings(keySetting,maxKeyNum);
            if (result == 0) {
                KeySettingsEntity entity = new KeySettingsEntity();
                entity.keySettings = keySetting[0];
                entity.maxKeyNum = maxKeyNum[0];
                return entity;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the key type into the code the native call expects, then forwards the key bytes and
     * version unchecked and maps the status.
     */
    @Override
    public int changePiccMasterkey(KeyTypeEnum keyType, byte[] key, byte version) {
        byte type = 0;
        // DES_TDES_128 becomes 0, TDES_192 becomes 1 and AES becomes 2. Any constant not listed
        // keeps the initial 0. This switch runs before the try, so a null keyType throws
        // NullPointerException to the caller instead of returning -1.
        switch (keyType) {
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
            int result = Ddi.ddi_rf_desfire_change_picc_masterkey(type,key,version);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Uses the same enum-to-code table as changePiccMasterkey, also outside the try. It then
     * passes the type, the current key's version, the current key, the new key and the new
     * version, in that order.
     */
    @Override
    public int changeAppKey(KeyTypeEnum keyType, byte keyVersion, byte[] curKey, byte[] newKey,
                            byte newKeyVersion) {
        byte type = 0;
        switch (keyType) {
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
            int result = Ddi.ddi_rf_desfire_change_app_key(type,keyVersion,curKey,newKey,newKeyVersion);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the byte written into the one-element array on raw status 0, and -1 otherwise. The
     * status itself is neither mapped nor returned.
     */
    @Override
    public byte getKeyVersion(byte keyNo) {
        try {
            byte[] keyVersion = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_key_version(keyNo,keyVersion);
            if (result == 0) {
                return keyVersion[0];
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the key type from applicationEntity before the try, so a null entity or a null key
     * type throws NullPointerException to the caller.
     */
    @Override
    public int createApplication(ApplicationEntity applicationEntity) {
        byte type = 0;
        switch (applicationEntity.getKeyType()) {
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
            // The native call gets a 16-byte name buffer padded with zeros, and the real length is
            // passed separately. A 5-byte name fills bytes 0 to 4 and sends length 5. A name
            // longer than 16 bytes makes arraycopy throw, and a null name throws too; both are
            // caught and give -1.
            byte[] fname = new byte[16];
            System.arraycopy(applicationEntity.getDfName(),0,fname,0,applicationEntity.getDfName().length);
            // The two boolean flags become 0x01 or 0x00 bytes, and the final argument is always 0.
            int result = Ddi.ddi_rf_desfire_create_application(
                    applicationEntity.getAid(),
                    applicationEntity.getMasterKeySetting(),
                    applicationEntity.getNumberOfKey(),
                    type,
                    applicationEntity.isSupFid() ? (byte)0x01 : (byte) 0x00,
                    applicationEntity.isSupIsoFid() ? (byte)0x01 : (byte)0x00,
                    applicationEntity.getIsoFid(),
                    (byte)applicationEntity.getDfName().length,
                    fname,
                    (byte)0);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the AID array as given, without a size check, and maps the status.
     */
    @Override
    public int deleteApplication(byte[] aid) {
        try {
            int result = Ddi.ddi_rf_desfire_delete_application(aid);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * On a nonzero status or a caught error the empty list is returned, which looks the same as a
     * card reporting zero applications.
     */
    @Override
    public List<byte[]> getAids() {
        List<byte[]> aids = new ArrayList<>();
        try {
            byte[] aidNum = new byte[1];
            // Room for 28 AIDs of 3 bytes each, 84 bytes in all. The native call writes the count
            // into aidNum[0] and packs the AIDs back to back.
            byte[] tmpAids = new byte[28 * 3];
            int result = Ddi.ddi_rf_desfire_get_application_ids(aidNum, tmpAids);
            if (result == 0) {
                // Entry i covers bytes i*3 to i*3+2, so a count of 2 yields copies of bytes 0-2
                // and 3-5, each a new array. The count is a signed byte, so the loop runs only for
                // counts from 1 to 127.
                for (int i = 0; i < aidNum[0]; i++) {
                    aids.add(Arrays.copyOfRange(tmpAids, i*3, i*3 + 3));
                }
            }
            return aids;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return aids;
        }
    }

    /**
     * Like getAids, it returns an empty list both on failure and when no entries are reported.
     */
    @Override
    public List<DfNameEntity> getDfNames() {
        List<DfNameEntity> dfNames = new ArrayList<>();
        try {
            byte[] dfNameSize = new byte[1];
            // Room for 28 records of 24 bytes each, 672 bytes in all.
            byte[] dfNamesList = new byte[28 * 24];
            int result = Ddi.ddi_rf_desfire_get_dfnames(dfNameSize, dfNamesList);
            if (result == 0) {
                for (int i = 0; i < dfNameSize[0]; i++) {
                    DfNameEntity dfNameEntity = new DfNameEntity();
                    int offset = 0;
                    // Each record is cut into its own 24-byte array so the offsets below start at
                    // 0. Record 1 covers bytes 24 to 47 of the list.
                    byte[] temp = Arrays.copyOfRange(dfNamesList, i * 24, i * 24 + 24);
                    // Within a record, bytes 0-2 are the AID, 3-4 the ISO FID, byte 5 the name
                    // length and bytes 6-21 the name. Bytes 22 and 23 are not read.
                    dfNameEntity.aid = Arrays.copyOfRange(temp, offset, offset+3);
                    offset += 3;
                    dfNameEntity.isoFid = Arrays.copyOfRange(temp,offset,offset+2);
                    offset+=2;
                    byte dfNameLen = temp[offset];
                    offset+=1;
                    dfNameEntity.dfName = Arrays.copyOfRange(temp, offset, offset+16);
                    // Trims the 16 name bytes to the length byte, so a length of 5 keeps record
                    // bytes 6 to 10. A negative length makes copyOfRange throw
                    // IllegalArgumentException. That is caught below, and the records parsed so
                    // far are returned.
                    dfNameEntity.dfName = Arrays.copyOfRange(dfNameEntity.dfName, 0, dfNameLen);
                    dfNames.add(dfNameEntity);
                }
            }
            return dfNames;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return dfNames;
        }
    }

    /**
     * Forwards the AID and maps the status. No selection state is kept in this class.
     */
    @Override
    public int selectApplication(byte[] aid) {
        try {
            int result = Ddi.ddi_rf_desfire_select_application(aid);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes no arguments and returns the mapped status of the native format call.
     */
    @Override
    public int formatPicc() {
        try {
            int result = Ddi.ddi_rf_desfire_format_picc();
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Passes eighteen out-arrays: sixteen of one byte for the hardware fields, the software fields
     * and the production week and year, plus a 7-byte uid and a 5-byte batchNo.
     */
    @Override
    public VersionEntity getVersion() {
        try {
            byte[] hwVendorId = new byte[1];
            byte[] hwType = new byte[1];
            byte[] hwSubType = new byte[1];
            byte[] hwMajorVer = new byte[1];
            byte[] hwMinorVer = new byte[1];
            byte[] hwSize = new byte[1];
            byte[] hwProtocol = new byte[1];
            byte[] swVendorId = new byte[1];
            byte[] swType = new byte[1];
            byte[] swSubType = new byte[1];
            byte[] swMajorVer = new byte[1];
            byte[] swMinorVer = new byte[1];
            byte[] swSize = new byte[1];
            byte[] swProtocol = new byte[1];
            byte[] uid = new byte[7];
            byte[] batchNo = new byte[5];
            byte[] weekOfProd = new byte[1];
            byte[] yearOfProd = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_version(hwVendorId, hwType, hwSubType,
                                                        hwMajorVer, hwMinorVer, hwSize,
                                                        hwProtocol, swVendorId, swType,
                                                        swSubType, swMajorVer, swMinorVer,
                                                        swSize, swProtocol, uid,
                                                        batchNo, weekOfProd, yearOfProd);
            // Only a raw status of 0 builds the entity. Any other status returns null and drops
            // whatever the native side wrote.
            if (result == 0) {
                VersionEntity versionEntity = new VersionEntity();
                versionEntity.hwVendorId = hwVendorId[0];
                versionEntity.hwType = hwType[0];
                versionEntity.hwSubType = hwSubType[0];
                versionEntity.hwMajorVer = hwMajorVer[0];
                versionEntity.hwMinorVer = hwMinorVer[0];
                versionEntity.hwSize = hwSize[0];
                versionEntity.hwProtocol = hwProtocol[0];
                versionEntity.swVendorId = swVendorId[0];
                versionEntity.swType = swType[0];
                versionEntity.swSubType = swSubType[0];
                versionEntity.swMajorVer = swMajorVer[0];
                versionEntity.swMinorVer = swMinorVer[0];
                versionEntity.swSize = swSize[0];
                versionEntity.swProtocol = swProtocol[0];
                // The uid and batchNo arrays are stored as the buffers the native call filled.
                // They are created on each call, so the entity does not share them with later
                // calls.
                versionEntity.uid = uid;
                versionEntity.batchNo = batchNo;
                versionEntity.weekOfProduction = weekOfProd[0];
                versionEntity.yearOfProduction = yearOfProd[0];
                return versionEntity;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the size written into an int out-array on raw status 0, or -1 otherwise. The status
     * is not mapped.
     */
    @Override
    public int getFreeMemory() {
        try {
            int[] size = new int[1];
            int result = Ddi.ddi_rf_desfire_free_memory(size);
            if (result == 0) {
                return size[0];
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * The did length is narrowed to a byte, so a length of 200 arrives as -56 and 256 arrives as
     * 0. A null did throws inside the try and yields -1.
     */
    @Override
    public int setConfiguration(byte config, byte[] did) {
        try {
            int result = Ddi.ddi_rf_desfire_set_configuration(config, (byte)did.length, did);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the 7-byte buffer the native call filled, or null on any nonzero status or caught
     * error. A non-null result is always 7 bytes long.
     */
    @Override
    public byte[] getCardUid() {
        try {
            byte[] uid = new byte[7];
            int result = Ddi.ddi_rf_desfire_get_card_uid(uid);
            if (result == 0) {
                return uid;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The buffer holds up to 32 one-byte FIDs. Each reported FID is wrapped in its own 1-byte
     * array, so a count of 3 yields tmpFids[0], [1] and [2] as separate elements.
     */
    @Override
    public List<byte[]> getFids() {
        List<byte[]> fids = new ArrayList<>();
        try {
            byte[] fidNum = new byte[1];
            byte[] tmpFids = new byte[32];
            int result = Ddi.ddi_rf_desfire_get_fid(fidNum, tmpFids);
            if (result == 0) {
                for (int i = 0; i < fidNum[0]; i++) {
                    fids.add(new byte[]{tmpFids[i]});
                }
            }
            return fids;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return fids;
        }
    }

    /**
     * Splits a 64-byte buffer into 2-byte entries, where entry i is bytes i*2 and i*2+1. A count
     * of 2 yields bytes 0-1 and 2-3.
     */
    @Override
    public List<byte[]> getIsoFids() {
        List<byte[]> isoFids = new ArrayList<>();
        try {
            byte[] isoFidNum = new byte[1];
            byte[] tmpIsoFids = new byte[32 * 2];
            int result = Ddi.ddi_rf_desfire_get_fid(isoFidNum, tmpIsoFids);
            if (result == 0) {
                for (int i = 0; i < isoFidNum[0]; i++) {
                    isoFids.add(Arrays.copyOfRange(tmpIsoFids,i*2,i*2 + 2));
                }
            }
            return isoFids;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return isoFids;
        }
    }

    /**
     * Fills fourteen out-arrays: bytes for the file type, the communication setting, the four
     * access keys and the limited-credit flag, and ints for sizes, limits and record counts. All
     * of them are copied into the entity whatever file type is reported.
     */
    @Override
    public FileSettingsEntity getFileSettings(byte fileNo) {
        try {
            byte[] fileType = new byte[1];
            byte[] commSetting = new byte[1];
            byte[] accRRKey = new byte[1];
            byte[] accWRKey = new byte[1];
            byte[] accRWRKey = new byte[1];
            byte[] accCRKey = new byte[1];
            int[] fileSize = new int[1];
            int[] lowerLimit = new int[1];
            int[] upperLimit = new int[1];
            int[] limitedC = new int[1];
            byte[] limitedCEnable = new byte[1];
            int[] recordSize = new int[1];
            int[] maxRecordNum = new int[1];
            int[] curNum = new int[1];
            int result = Ddi.ddi_rf_desfire_get_filesetting(fileNo,fileType,commSetting,accRRKey,
                                                            accWRKey,accRWRKey,accCRKey,fileSize,
                                                            lowerLimit,upperLimit,limitedC,limitedCEnable,
                                                            recordSize,maxRecordNum,curNum);
            if (result == 0) {
                FileSettingsEntity entity = new FileSettingsEntity();
                entity.fileType = fileType[0];
                entity.commSettings = commSetting[0];
                entity.readAccessRightKeyNum = accRRKey[0];
                entity.writeAccessRightKeyNum = accWRKey[0];
                entity.readAndWriteAccessRightKeyNum = accRWRKey[0];
                entity.changeAccessRightKeyNum = accCRKey[0];
                entity.fileSize = fileSize[0];
                entity.lowerLimit = lowerLimit[0];
                entity.upperLimit = upperLimit[0];
                entity.limitedCreditValue = limitedC[0];
                // The flag is true only when the native byte is exactly 1. A value of 2 or any
                // other nonzero value reads as false.
                entity.limitedCreditEnabled = limitedCEnable[0] == 1;
                entity.recordSize = recordSize[0];
                entity.maxNumberOfRecords = maxRecordNum[0];
                entity.currentNumberOfRecords = curNum[0];
                return entity;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Passes the key numbers in read, write, read-and-write and change order, the same order
     * getFileSettings reads them back.
     */
    @Override
    public int changeFileSettings(byte fileNo, byte commSettings, byte readAccKey, byte wAccKey,
                                  byte rwAccKey, byte ctAccKey) {
        try {
            int result = Ddi.ddi_rf_desfire_change_filesettings(fileNo,commSettings,readAccKey,
                    wAccKey,rwAccKey,ctAccKey);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Unpacks the entity into native arguments and turns the ISO FID flag into 0x01 or 0x00. A
     * null entity throws inside the try and returns -1.
     */
    @Override
    public int createStdDataFile(byte fileNo, DataFileEntity dataFileEntity) {
        try {
            int result = Ddi.ddi_rf_desfire_create_std_datafile(fileNo,dataFileEntity.isIsoFidEnable() ? (byte)0x01 : (byte)0x00,
                    dataFileEntity.getIsoFid(), dataFileEntity.getCommSettings(), dataFileEntity.getReadAccessRightKeyNum(),
                    dataFileEntity.getWriteAccessRightKeyNum(), dataFileEntity.getReadAndWriteAccessRightKeyNum(),
                    dataFileEntity.getChangeAccessRightKeyNum(), dataFileEntity.getFileSize());
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Takes exactly the same arguments as createStdDataFile and differs only in the native
     * function called.
     */
    @Override
    public int createBackupDatafile(byte fileNo, DataFileEntity dataFileEntity) {
        try {
            int result = Ddi.ddi_rf_desfire_create_backup_datafile(fileNo,dataFileEntity.isIsoFidEnable() ? (byte)0x01 : (byte)0x00,
                    dataFileEntity.getIsoFid(), dataFileEntity.getCommSettings(), dataFileEntity.getReadAccessRightKeyNum(),
                    dataFileEntity.getWriteAccessRightKeyNum(), dataFileEntity.getReadAndWriteAccessRightKeyNum(),
                    dataFileEntity.getChangeAccessRightKeyNum(), dataFileEntity.getFileSize());
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Passes no ISO FID. The lower limit, upper limit, initial value and limited-credit flag
     * follow the four access keys.
     */
    @Override
    public int createValueFile(byte fileNo, ValueFileEntity valueFileEntity) {
        try {
            int result = Ddi.ddi_rf_desfire_create_valuefile(fileNo,valueFileEntity.getCommSettings(),
                    valueFileEntity.getReadAccessRightKeyNum(), valueFileEntity.getWriteAccessRightKeyNum(),
                    valueFileEntity.getReadAndWriteAccessRightKeyNum(), valueFileEntity.getChangeAccessRightKeyNum(),
                    valueFileEntity.getLowerLimit(), valueFileEntity.getUpperLimit(), valueFileEntity.getInitValue(),
                    valueFileEntity.isLimitedCreditEnabled() ? (byte)0x01 : (byte)0x00);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Besides the common file arguments it sends record size, maximum record count and the
     * random-write option. The random-write flag becomes an int 1 or 0 rather than a byte.
     */
    @Override
    public int createLinearRecordFile(byte fileNo, RecordFileEntity recordFileEntity) {
        try {
            int result = Ddi.ddi_rf_desfire_create_linear_recordfile(fileNo,recordFileEntity.isIsoFidEnable() ? (byte)0x01 : (byte)0x00,
                    recordFileEntity.getIsoFid(), recordFileEntity.getCommSettings(), recordFileEntity.getReadAccessRightKeyNum(),
                    recordFileEntity.getWriteAccessRightKeyNum(), recordFileEntity.getReadAndWriteAccessRightKeyNum(),
                    recordFileEntity.getChangeAccessRightKeyNum(), recordFileEntity.getRecordSize(), recordFileEntity.getMaxNumberOfRecords(),
                    recordFileEntity.getSpecifiesRandomWriteAccessOption(), recordFileEntity.isAllowedRandomWriteAccess() ? 1 : 0);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Uses the same argument mapping as createLinearRecordFile; only the native call differs.
     */
    @Override
    public int createCyclicRecordFile(byte fileNo, RecordFileEntity recordFileEntity) {
        try {
            int result = Ddi.ddi_rf_desfire_create_cyclic_recordfile(fileNo,recordFileEntity.isIsoFidEnable() ? (byte)0x01 : (byte)0x00,
                    recordFileEntity.getIsoFid(), recordFileEntity.getCommSettings(), recordFileEntity.getReadAccessRightKeyNum(),
                    recordFileEntity.getWriteAccessRightKeyNum(), recordFileEntity.getReadAndWriteAccessRightKeyNum(),
                    recordFileEntity.getChangeAccessRightKeyNum(), recordFileEntity.getRecordSize(), recordFileEntity.getMaxNumberOfRecords(),
                    recordFileEntity.getSpecifiesRandomWriteAccessOption(), recordFileEntity.isAllowedRandomWriteAccess() ? 1 : 0);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Forwards the file number and maps the status.
     */
    @Override
    public int deleteFile(byte fileNo) {
        try {
            int result = Ddi.ddi_rf_desfire_delete_file(fileNo);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Allocates exactly dataLen bytes and returns only the rLen[0] bytes the native call reports,
     * so asking for 32 and receiving 10 returns a 10-byte array. A negative dataLen throws
     * NegativeArraySizeException, which is caught here.
     */
    @Override
    public byte[] readData(byte fileNo, byte commSettings, int offset, int dataLen) {
        try {
            int[] rLen = new int[1];
            byte[] buf = new byte[dataLen];
            int result = Ddi.ddi_rf_desfire_read_data(fileNo, commSettings, offset, dataLen, rLen, buf);
            if (result == 0) {
                return Arrays.copyOfRange(buf,0,rLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached after both a nonzero status and a caught error, so failures give an empty array,
        // never null.
        return new byte[0];
    }

    /**
     * The length sent is always data.length, so the whole array is written from offset. Null data
     * throws inside the try and returns -1.
     */
    @Override
    public int writeData(byte fileNo, byte commSettings, int offset, byte[] data) {
        try {
            int result = Ddi.ddi_rf_desfire_write_data(fileNo, commSettings, offset, data.length, data);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the value from the int out-array on raw status 0, and -1 otherwise. The status is
     * not mapped.
     */
    @Override
    public int getValue(byte fileNo, byte commSettings) {
        try {
            int[] value = new int[1];
            int result = Ddi.ddi_rf_desfire_get_value(fileNo, commSettings, value);
            if (result == 0) {
                return value[0];
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The file number, communication setting and amount pass straight through, and the mapped
     * status is the only result.
     */
    @Override
    public int credit(byte fileNo, byte commSettings, int value) {
        try {
            int result = Ddi.ddi_rf_desfire_credit(fileNo,commSettings,value);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Mirrors credit, with the amount sent to the debit native call.
     */
    @Override
    public int debit(byte fileNo, byte commSettings, int value) {
        try {
            int result = Ddi.ddi_rf_desfire_debit(fileNo, commSettings, value);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the same arguments as credit and debit and calls the limited-credit native function.
     */
    @Override
    public int limitedCredit(byte fileNo, byte commSettings, int value) {
        try {
            int result = Ddi.ddi_rf_desfire_limited_credit(fileNo, commSettings, value);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike writeData, the length comes from the caller rather than from data, and it is passed
     * on without comparing it to data's size.
     */
    @Override
    public int writeRecord(byte fileNo, byte commSettings, int offset, int len, byte[] data) {
        try {
            int result = Ddi.ddi_rf_desfire_write_record(fileNo, commSettings, offset, len, data);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The buffer is len times numRec, so 16-byte records times 3 give 48 bytes. The result is
     * trimmed to rLen[0], and any failure, including a negative size, returns an empty array.
     */
    @Override
    public byte[] readRecords(byte fileNo, byte commSettings, int offset, int len, int numRec) {
        try {
            int[] rLen= new int[1];
            // numRec of 0 uses a fixed 4096-byte buffer
            byte[] buf = new byte[numRec == 0 ? 4096 : len * numRec];
            int result = Ddi.ddi_rf_desfire_read_records(fileNo,commSettings,offset,len,numRec,rLen,buf);
            if (result == 0) {
                return Arrays.copyOfRange(buf, 0, rLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return new byte[0];

    }

    /**
     * Forwards the file number and maps the status.
     */
    @Override
    public int clearRecordFile(byte fileNo) {
        try {
            int result = Ddi.ddi_rf_desfire_clear_recordfile(fileNo);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes no arguments; the commit status is mapped like the other commands.
     */
    @Override
    public int commitTransaction() {
        try {
            int result = Ddi.ddi_rf_desfire_commit_transaction();
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The abort counterpart of commitTransaction, with the same mapping and failure value.
     */
    @Override
    public int abortTransaction() {
        try {
            int result = Ddi.ddi_rf_desfire_abort_transaction();
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs a four-step exchange. The native side writes rndB and its length, the listener turns
     * rndB into a response, the native side consumes that response and writes authAB, and the
     * listener judges authAB. Any failing step ends the sequence, so each later step runs only
     * after the earlier ones succeed.
     */
    @Override
    public int authenticate(byte keyNo, DesfireAuthenticationListener listener) {
        // Only index 0 of each length array is read or written, and each byte buffer gives the
        // native side 128 bytes of room.
        int rndBLen[] = new int[10];
        byte[] rndB = new byte[16 * 8];
        int rndABLen[] = new int[10];
        byte[] rndAB = new byte[16 * 8];
        int authABLen[] = new int[10];
        byte[] authAB = new byte[16 * 8];

        // A null listener returns -1 before any native call is made.
        if (listener == null) {
            return -1;
        }

        try {
            // The leading byte 10 goes unchanged to both native calls of this method. The ISO and
            // AES variants differ from it mainly in this value, 26 and -86 respectively.
            int result = Ddi.ddi_rf_desfire_authenticate_rndB((byte) 10,keyNo,rndB,rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            byte[] ret = listener.authenticateRndB(rndB,rndBLen[0]);
            // A null response from the listener returns -1, and the second native call is never
            // made.
            if(ret == null) {
                return -1;
            }
            // The response length comes from the listener's array, not from rndBLen, so whatever
            // size the listener returns is forwarded.
            rndABLen[0] = ret.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) 10,keyNo,ret,rndABLen[0],authAB,authABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndAB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            // The listener's int verdict goes through mapDdiResult as if it were a native code. A
            // listener returning 0 gives 0, and one returning -6 gives -2.
            result = listener.authenticateRndAB(authAB, authABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}",result);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs the same four-step exchange as the listener-based authenticate, with leading byte 26 in
     * both native calls.
     */
    @Override
    public int authenticateIso(byte keyNo, DesfireAuthenticationListener listener) {
        int rndBLen[] = new int[10];
        byte[] rndB = new byte[16 * 8];
        int rndABLen[] = new int[10];
        byte[] rndAB = new byte[16 * 8];
        int authABLen[] = new int[10];
        byte[] authAB = new byte[16 * 8];

        if (listener == null) {
            return -1;
        }
        try {
            int result = Ddi.ddi_rf_desfire_authenticate_rndB((byte) 26,keyNo,rndB,rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            byte[] ret = listener.authenticateRndB(rndB,rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}",result);
            // Logs rndABLen before index 0 is set, so it still holds its default 0 at this point.
            LogUtils.debug("authenticateRndB rndABLen = {}",new Object[]{rndABLen});
            if(ret == null) {
                return -1;
            }
            rndABLen[0] = ret.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) 26,keyNo,ret,rndABLen[0],authAB,authABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndAB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            // As in authenticate, the listener's verdict is mapped through mapDdiResult rather
            // than returned raw.
            result = listener.authenticateRndAB(authAB, authABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}",result);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs the same exchange again with leading byte -86 in both native calls. A null listener or
     * a null rndB response returns -1.
     */
    @Override
    public int authenticateAes(byte keyNo, DesfireAuthenticationListener listener) {
        int rndBLen[] = new int[10];
        byte[] rndB = new byte[16 * 8];
        int rndABLen[] = new int[10];
        byte[] rndAB = new byte[16 * 8];
        int authABLen[] = new int[10];
        byte[] authAB = new byte[16 * 8];

        if (listener == null) {
            return -1;
        }
        try {
            int result = Ddi.ddi_rf_desfire_authenticate_rndB((byte) -86,keyNo,rndB,rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            byte[] ret = listener.authenticateRndB(rndB,rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}",result);
            if(ret == null) {
                return -1;
            }
            rndABLen[0] = ret.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB((byte) -86,keyNo,ret,rndABLen[0],authAB,authABLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndAB result = {}",result);
            if (result != 0) {
                return mapDdiResult(result);
            }
            // The final result depends only on the listener's verdict, mapped the same way as a
            // native status.
            result = listener.authenticateRndAB(authAB, authABLen[0]);
            LogUtils.debug("authenticateRndAB result = {}",result);
            return mapDdiResult(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
