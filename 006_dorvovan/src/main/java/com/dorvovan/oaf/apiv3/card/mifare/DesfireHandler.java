/*
 * Operations on a DESFire card: authentication, key and application management, file creation, and
 * reads and writes of data, value and record files. Each authenticate variant comes in two forms.
 * One takes the key bytes, and the other takes a DesfireAuthenticationListener that handles the
 * rndB and rndAB steps. Creation calls take entity objects, while file operations take a file
 * number plus a communication-mode byte. Most methods return an int status; the read, list and
 * settings getters return the data itself.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import java.util.List;

public interface DesfireHandler {
    int authenticate(byte keyNo, byte[] key);

    int authenticateIso(byte keyNo, byte[] key);

    int authenticateAes(byte keyNo, byte[] key);

    int changeKeySettings(byte keySettings);

    KeySettingsEntity getKeySettings();

    int changePiccMasterkey(KeyTypeEnum kte, byte[] key, byte keyVer);

    int changeAppKey(KeyTypeEnum kte, byte keyNo, byte[] currentKey, byte[] newKey, byte newKeyVer);

    byte getKeyVersion(byte keyNo);

    int createApplication(ApplicationEntity entity);

    int deleteApplication(byte[] aid);

    List<byte[]> getAids();

    List<DfNameEntity> getDfNames();

    int selectApplication(byte[] aid);

    int formatPicc();

    VersionEntity getVersion();

    int getFreeMemory();

    int setConfiguration(byte option, byte[] data);

    byte[] getCardUid();

    List<byte[]> getFids();

    List<byte[]> getIsoFids();

    FileSettingsEntity getFileSettings(byte fileNo);

    /**
     * Takes, as separate bytes, the same access-right key numbers that DataFileEntity and
     * RecordFileEntity carry.
     */
    int changeFileSettings(byte fileNo, byte commSett, byte rdAccessKeyNo, byte wrAccessKeyNo, byte rdWrAccessKeyNo, byte chAccessKeyNo);

    int createStdDataFile(byte fileNo, DataFileEntity entity);

    int createBackupDatafile(byte fileNo, DataFileEntity entity);

    int createValueFile(byte fileNo, ValueFileEntity entity);

    int createLinearRecordFile(byte fileNo, RecordFileEntity entity);

    int createCyclicRecordFile(byte fileNo, RecordFileEntity entity);

    int deleteFile(byte fileID);

    byte[] readData(byte fileNo, byte commMode, int offset, int dataLength);

    int writeData(byte fileNo, byte commMode, int offset, byte[] dataValue);

    int getValue(byte fileNo, byte commMode);

    int credit(byte fileNo, byte commMode, int value);

    int debit(byte fileNo, byte commMode, int value);

    int limitedCredit(byte fileNo, byte commMode, int value);

    int writeRecord(byte fileNo, byte commMode, int offset, int length, byte[] data);

    byte[] readRecords(byte fileNo, byte commMode, int offset, int recordCount, int recordSize);

    int clearRecordFile(byte fileNo);

    int commitTransaction();

    int abortTransaction();

    /**
     * Overloads of the key-byte authenticate methods above, in which the listener answers the
     * exchange instead of the handler being given a key.
     */
    int authenticate(byte keyNo, DesfireAuthenticationListener listener);

    int authenticateIso(byte keyNo, DesfireAuthenticationListener listener);

    int authenticateAes(byte keyNo, DesfireAuthenticationListener listener);
}
