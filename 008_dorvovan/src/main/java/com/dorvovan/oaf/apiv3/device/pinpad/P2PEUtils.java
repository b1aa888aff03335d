/*
 * Encrypts card data for P2PE mode by turning a shared P2PEConfiguration into numeric parameters
 * for Ddi read calls, then packing the returned bytes into result entities. A caller stores the
 * configuration with setP2peConfiguration and sets isUseP2PE; every processing method returns null
 * until both are in place. The two processP2PEGetCardData overloads and
 * sredGetCustomizedCipherText each derive the same values (key group, real key index, algorithm
 * flag, DUKPT request mode, cipher mode, IV) from that configuration. They then call
 * sredGetCipherData once per field, or the customized Ddi call once. sredGetMaskPan supplies the
 * masked PAN that goes next to the encrypted PAN.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.obmelio.ddiinterface.Ddi;

public class P2PEUtils {
    /**
     * Static state shared by every caller in the process; all the processing methods read it at
     * call time, so a later setP2peConfiguration or initP2peConfiguration changes what the next
     * call encrypts with.
     */
    public static P2PEConfiguration p2peConfiguration;

    /**
     * Master switch checked first by isP2PEMode and by every processing method; while false they
     * return false or null whatever the configuration holds.
     */
    public static boolean isUseP2PE = false;

    /**
     * These codes are passed as the first argument of the Ddi read call in sredGetCipherData and
     * pick which field the device returns; CipherType_Cvv_PlainText is also compared against to
     * keep the plain CVV out of the logs.
     */
    public static int CipherType_Pan = 0x00;                    // PAN Cipher Text.
    public static int CipherType_Track1 = 0x01;                    // Track1 Cipher Text.
    public static int CipherType_Track2 = 0x02;                    // Track2 Cipher Text.
    public static int CipherType_Track3 = 0x03;                    // Track3 Cipher Text.
    public static int CipherType_ExpiredDate_PlainText = 0x04;        // ExpiredDate Plain Text.
    public static int CipherType_ExpiredDate_CipherText = 0x05;    // ExpiredDate Cipher Text.
    public static int CipherType_Cvv_CipherText = 0x06;            // Cvv Cipher Text.
    public static int CipherType_Cvv_PlainText = 0x07;            // Cvv Plain Text.

    /**
     * Get P2PE configuration.
     */
    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }

    /**
     * Init P2PEConfiguration.
     */
    public static void initP2peConfiguration() {
        // Clearing the field makes every processing method return null at its configuration check
        // until a new configuration is set.
        p2peConfiguration = null;
    }

    /**
     * Update pan padding configuration.
     */
    public static void updatePanPaddingConfiguration(P2PEPaddingConfiguration paddingConfiguration) {
        // Does nothing when no configuration is set, so calling this before setP2peConfiguration
        // has no effect. It replaces the manual PAN padding, which both manual-entry paths read:
        // every manual field in the P2PEManualEntryTypeEnum overload and the PAN in MODE_MANUAL of
        // the other overload.
        if (p2peConfiguration != null) {
            p2peConfiguration.setManualPanPaddingConfiguration(paddingConfiguration);
        }
    }

    /**
     * Set P2PE configuration.
     * @param p2peConfiguration The P2PE configuration.
     */
    public static void setP2peConfiguration(P2PEConfiguration p2peConfiguration) {
        try {
            // The assignment comes before any logging, so a failure while logging never undoes it.
            // A null argument is stored too; the getter call on the next line then throws, the
            // catch below prints the stack, and the stored configuration is null.
            P2PEUtils.p2peConfiguration = p2peConfiguration;
            LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
            LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));

            // Each padding block is logged only when present, because a null padding configuration
            // is allowed and sredGetCipherData handles it with defaults.
            if (p2peConfiguration.getMSRTrack1PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack1PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRTrack2PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack2PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRTrack3PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack3PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if (p2peConfiguration.getMSRPanPaddingConfiguration() != null) {
                LogUtils.debug("===============getPanPaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingCharacter());
            }
        } catch (Exception e) {
            // Only logging can fail inside the try, so the stored configuration stays whatever was
            // assigned above.
            e.printStackTrace();
        }
    }

    /**
     * Get current P2PE status.
     * @return True is P2PE mode,otherwise is not P2PE mode.
     */
    public static boolean isP2PEMode() {
        // Starts at -1 so that a failed or throwing Ddi call can never be read as the success
        // value 0.
        int isP2PE = -1;
        if (!isUseP2PE) {
            return false;
        }
        try {
        	// Both Exception and Error are caught, so any throwable from this call leaves isP2PE
        	// at -1 and the method reports false instead of propagating.
        	isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PE :{}", isP2PE);
        // P2PE mode requires both the isUseP2PE flag and a device state of exactly 0; any other
        // state value, including the -1 default, gives false.
        return (isP2PE == 0);
    }

    /**
     * Check app in whitelist that support P2PE.
     * @return True is in whitelist,otherwise is not in whitelist.
     */
    public static boolean isAppInWhitelist() {
        // Unlike isP2PEMode this check ignores isUseP2PE and queries the device every time; -1
        // stays in place if the call throws, so a failure reads as not whitelisted.
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("iswhitelist :{}", iswhitelist);
        // Only a return value of 0 counts as whitelisted.
        return (iswhitelist == 0);
    }

    /**
     * Get manual input info.
     * @param entryModeEnum  Manual entry type.
     * @return Manual input info.
     */
    public static ManualInputInfoEntity processP2PEGetCardData(P2PEManualEntryTypeEnum entryModeEnum) {
        // Encrypts one manually entered field, chosen by entryModeEnum, and returns it in a
        // ManualInputInfoEntity; for a PAN it also adds the masked PAN. The key and mode
        // derivation here is repeated in the card-entry overload and sredGetCustomizedCipherText,
        // so a change to the mapping must be made in all three.
        int aes_dukpt_mode = 0;
        int keyType = 0;
        // groupIdx and realKeyIndex keep these initial values only until the key scheme branch
        // below, so the two debug lines that print them before that branch always show 1 and 0.
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm = 0;
        int dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv = null;
        int cipherType = 0;
        byte[] cipherTextData = null;


        // Returns null, not an empty entity, when P2PE is off or unconfigured; callers must treat
        // null as "no data".
        if (!isUseP2PE) {
            return null;
        }

        if (p2peConfiguration == null) {
            return null;
        }

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));

        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        // The algorithm and key scheme are sent to the device as enum ordinals, so the declaration
        // order of the constants in P2PEAlgTypeEnum and P2PEKeySchemeModeEnum is part of what the
        // Ddi call receives; reordering them changes the request.
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();

        // DUKPT key indexes below 10 belong to group 0, the rest to group 1.
        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if(p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                // For example, a configured DUKPT key index of 12 becomes real index 2 in group 1,
                // while index 3 stays 3 in group 0.
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Other schemes map the key index to the real TEK index stored in the database.
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(p2peConfiguration.getKeyIndex());
            // clearKeys runs before keyBean is checked, on both the found and not-found paths; the
            // lookup result is already held in keyBean at that point.
            dbUtils.clearKeys();
            if (keyBean != null) {
                // A key found in the database is always addressed in group 1 by its stored real
                // TEK index.
                realKeyIndex = keyBean.getTekRealIndex();
                groupIdx = 1;
            } else {
                LogUtils.error("P2PE", "key not exist");
                // A missing key aborts the whole request with null before any device encryption
                // call is made.
                return null;
            }
        }

        // The algorithm flag is 1 for any of the three AES key sizes and 0 for every other
        // algorithm type.
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        } else {
            algotrithm = 0;
        }

        // The DUKPT request mode is only derived for the DUKPT scheme; for any other scheme it
        // stays 0.
        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                // With AES, only these two DUKPT key modes map to a value (5 and 7); any other
                // DUKPT key mode leaves the request mode at 0.
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 7;
                }
            } else {
                // For non-AES DUKPT the request mode is the P2PEDukptModeEnum ordinal, so the
                // order of that enum's constants is also part of the request.
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }

        // The calculation mode is likewise sent as its enum ordinal.
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();

        // A configured IV is used as is; without one a zero IV sized to the algorithm's block is
        // built.
        if (p2peConfiguration.getIv() == null) {
            if ((p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256)) {
                // 32 hex digits give 16 bytes, the AES block size.
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                // 16 hex digits give 8 bytes for any non-AES algorithm type.
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));

        LogUtils.debug("entryModeEnum :{}", entryModeEnum);
        LogUtils.debug("getExpiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("getCvvMode :{}", p2peConfiguration.getCvvMode());

        // Expiry date and CVV each have a cipher and a plain variant picked by their own mode
        // setting; every other entry type, including a null entryModeEnum, falls through to the
        // PAN.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_ExpiredDate_CipherText;
            } else {
                cipherType = CipherType_ExpiredDate_PlainText;
            }
        } else if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_Cvv_CipherText;
            } else {
                cipherType = CipherType_Cvv_PlainText;
            }
        } else {
            cipherType = CipherType_Pan;
        }

        LogUtils.debug("cipherType :{}", cipherType);

        // The manual PAN padding is used for every manual field here, the expiry date and CVV
        // included, not only the PAN.
        P2PEPaddingConfiguration paddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();

        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, paddingConfiguration);

        // Any device failure or empty output from sredGetCipherData ends the request with null
        // rather than a partly filled entity.
        if (cipherTextData == null) {
            LogUtils.debug("=======processP2PEGetCardData encrypt error====");
            return null;
        }

        // A plain text CVV is never written to the log.
        if (cipherType != CipherType_Cvv_PlainText) {
            LogUtils.debug("CipherText :{}", ByteUtils.byteArray2HexString(cipherTextData));
        }
        ManualInputInfoEntity manualInputInfoEntity = new ManualInputInfoEntity();

        // A plain-mode result holds ASCII characters and is decoded as a string; a cipher result
        // is raw bytes and is stored as a hex string.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            }
            return manualInputInfoEntity;
        }

        // Expiry date and CVV return right after their own field is set, so the masked PAN lookup
        // below runs only for a PAN entry.
        if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setCvv(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setCvv(ByteUtils.byteArray2HexString(cipherTextData));
            }
            return manualInputInfoEntity;
        }

        manualInputInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));

        LogUtils.debug("=======Start get Mask PAN=======");
        // The masked PAN is fetched only after the PAN ciphertext succeeded; if masking fails the
        // whole result is dropped, including the PAN already set on the entity.
        cipherTextData = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (cipherTextData == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        }

        manualInputInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
        LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(cipherTextData));

        return manualInputInfoEntity;
    }

    /**
     * Get card info.
     * @param entryModeEnum  Card entry mode.
     * @param dataEncryptionRules  Not used.
     * @return Card Info.
     */
    public static CardInfoEntity processP2PEGetCardData(P2PECardEntryModeEnum entryModeEnum, byte[] dataEncryptionRules) {
        // Builds a CardInfoEntity for a PAN entered manually or read from the swiped tracks. The
        // key, mode and IV derivation matches the manual-entry overload line for line. The masked
        // PAN is fetched first, then the PAN, the three tracks and the expiry date are encrypted
        // in turn. entryModeEnum must not be null because equals is called on it further down.
        int aes_dukpt_mode = 0;
        int keyType = 0;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm = 0;
        int dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv = null;
        int cipherType = 0;
        byte[] cipherTextData = null;

        if (!isUseP2PE) {
            return null;
        }

        if (p2peConfiguration == null) {
            return null;
        }

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));

        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        // Same ordinal mapping as in the manual-entry overload; the enum constant order is part of
        // the request here too.
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();

        // DUKPT key indexes below 10 belong to group 0, the rest to group 1.
        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if(p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Other schemes map the key index to the real TEK index stored in the database.
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(p2peConfiguration.getKeyIndex());
            dbUtils.clearKeys();
            if (keyBean != null) {
                realKeyIndex = keyBean.getTekRealIndex();
                groupIdx = 1;
            } else {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
        }

        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        } else {
            algotrithm = 0;
        }

        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 7;
                }
            } else {
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }

        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();

        if (p2peConfiguration.getIv() == null) {
            if ((p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256)) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));

        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        LogUtils.debug("=======Start get Mask PAN=======");
        // The masked PAN is requested before any ciphertext; when it fails, no encryption call is
        // made and null is returned.
        cipherTextData = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (cipherTextData == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        }

        cardInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
        LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(cipherTextData));

        LogUtils.debug("=======Start get PAN CipherText=======");
        cipherType = CipherType_Pan;

        // The MSR PAN padding is the default; manual entry switches to the manual PAN padding that
        // updatePanPaddingConfiguration maintains.
        P2PEPaddingConfiguration paddingConfiguration = p2peConfiguration.getMSRPanPaddingConfiguration();

        if (entryModeEnum == P2PECardEntryModeEnum.MODE_MANUAL) {
            paddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();
        }

        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, paddingConfiguration);

        // A PAN ciphertext shorter than 8 bytes is rejected like a failed call; for example 6
        // returned bytes give null for the whole card.
        if (cipherTextData == null || cipherTextData.length < 8) {
            return null;
        }

        cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));
        LogUtils.debug("CipherText PAN setCardNo:{}", ByteUtils.byteArray2HexString(cipherTextData));

        // Manual entry has no tracks or expiry date to read, so the entity is returned with only
        // the masked PAN and PAN and a null slot.
        if (entryModeEnum.equals(P2PECardEntryModeEnum.MODE_MANUAL)) {
            LogUtils.debug("=======MODE_MANUAL_STANDARD=======");
            cardInfoEntity.setCardExistslot(null);
            return cardInfoEntity;
        }

        cipherType = CipherType_Track1;

        LogUtils.debug("=======Start get Track 1 CipherText=======");
        // Track 1 is optional: a null result simply leaves tk1 unset and processing goes on.
        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack1PaddingConfiguration());

        if (cipherTextData != null) {
            cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track1 setTk1:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        LogUtils.debug("=======Start get Track2 CipherText=======");
        cipherType = CipherType_Track2;
        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack2PaddingConfiguration());

        // Track 2 is mandatory and uses the same 8-byte minimum as the PAN; when it is missing or
        // too short, the result already built, including the PAN and track 1, is discarded.
        if (cipherTextData != null && cipherTextData.length >= 8) {
            cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track2 setTk2:{}", ByteUtils.byteArray2HexString(cipherTextData));
        } else {
            return null;
        }

        cipherType = CipherType_Track3;

        LogUtils.debug("=======Start get Track 3 CipherText=======");
        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRTrack3PaddingConfiguration());
        // Track 3, like track 1, is optional and leaves tk3 unset on failure.
        if (cipherTextData != null) {
            cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track3 setTk3:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        // Only CIPHERTEXT_MODE requests the encrypted expiry date; every other mode value requests
        // the plain one.
        if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
            cipherType = CipherType_ExpiredDate_CipherText;
        } else {
            cipherType = CipherType_ExpiredDate_PlainText;
        }

        LogUtils.debug("=======Start get ExpiredDate CipherText=======");
        // The expiry date uses its own MSR padding configuration and, like tracks 1 and 3, a
        // failure only leaves the field unset.
        cipherTextData = sredGetCipherData(cipherType,
                aes_dukpt_mode,
                keyType, groupIdx,
                realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode, iv, p2peConfiguration.getMSRExpiredDatePaddingConfiguration());
        if (cipherTextData != null) {
            // The expiry date format follows the cipher type chosen above: hex for ciphertext, an
            // ASCII string for plain text.
            if (cipherType == CipherType_ExpiredDate_CipherText) {
                cardInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            }
            else {
                cardInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            }

            LogUtils.debug("CipherText ExpiredDate setExpiredDate:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        // Reaching this point means the swipe path succeeded, so the slot is fixed to SWIPE with
        // ICC and card-bin flags false.
        cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
        cardInfoEntity.setICC(false);
        cardInfoEntity.setInCardBin(false);
        return cardInfoEntity;
    }

    /**
     * Get customized encrypt text.
     * @param encryptionEntity  Customized encryption entity.
     * @return CipherText data.
     */
    public static byte[] sredGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        // Encrypts data described by caller-supplied encryption rules through a separate Ddi call,
        // using the same key and mode derivation as the card-data methods. Unlike
        // sredGetCipherData this call is not wrapped in a try, so an exception from it, or from
        // reading the entity's padding mode, reaches the caller.
        int aes_dukpt_mode = 0;
        int keyType = 0;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm = 0;
        int dukptRequestMode = 0;
        int cipher_mode = 0;
        byte[] iv = null;
        // The device writes the output length into the single slot of p_outlen and the bytes into
        // this 1024-byte buffer; only the first p_outlen[0] bytes are kept.
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[1024];
        int ret = -1;
        byte[] cipherTextData = null;

        if (!isUseP2PE) {
            return null;
        }

        if (p2peConfiguration == null) {
            return null;
        }

        // Both a null entity and an entity without encryption rules give null before any key
        // lookup or device call.
        if (encryptionEntity == null) {
            return null;
        }

        if (encryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }

        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", dukptRequestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));

        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        // Same ordinal-based mapping of algorithm and key scheme as in the card-data methods.
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();

        // DUKPT key indexes below 10 belong to group 0, the rest to group 1.
        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if(p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Other schemes map the key index to the real TEK index stored in the database.
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(p2peConfiguration.getKeyIndex());
            dbUtils.clearKeys();
            if (keyBean != null) {
                realKeyIndex = keyBean.getTekRealIndex();
                groupIdx = 1;
            } else {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
        }

        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        } else {
            algotrithm = 0;
        }

        if(p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    dukptRequestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    dukptRequestMode = 7;
                }
            } else {
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }

        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();

        if (p2peConfiguration.getIv() == null) {
            if ((p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192) ||
                    (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256)) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        } else {
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", dukptRequestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("EncryptionRules :{}", ByteUtils.byteArray2HexString(encryptionEntity.getDataEncryptionRules()));

        LogUtils.debug("=======Start sredGetCustomizedCipherText=======");

        // The rules array is passed together with its own length, and the padding mode goes as the
        // ordinal of the entity's padding enum, so that enum's constant order matters here as
        // well.
        ret = Ddi.ddi_security_sred_read_cipher_transArmor(aes_dukpt_mode, keyType, groupIdx, realKeyIndex,
                algotrithm, dukptRequestMode,
                cipher_mode,
                iv,
                encryptionEntity.getDataEncryptionRules().length,
                encryptionEntity.getDataEncryptionRules(),
                encryptionEntity.getEncryptPaddingModeEnum().ordinal(),
                encryptionEntity.getEncryptPaddingCharacter(),
                p_outlen,
                p_outdata);
        LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
        // A nonzero return code or a length of zero or less gives null; only a 0 return with
        // positive length yields data.
        if (ret != 0 || p_outlen[0] <= 0) {
            return null;
        }

        LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
        LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));

        // Copies just the reported length out of the fixed buffer, so the caller gets an array
        // exactly as long as the device output.
        cipherTextData = new byte[p_outlen[0]];
        System.arraycopy(p_outdata, 0, cipherTextData, 0, p_outlen[0]);

        LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(cipherTextData));
        return cipherTextData;
    }

    /**
     * Runs one Ddi read for the field named by cipherType and returns a copy of exactly the
     * reported output length, or null on any nonzero return, non-positive length or exception. The
     * padding configuration may be null, in which case no append data is sent and the defaults
     * below are used.
     */
    static byte[] sredGetCipherData(int cipherType,
                                    int aes_dukpt_mode,
                                    int keyType, int groupIdx,
                                    int realKeyIndex,
                                    int algotrithm, int dukptRequestMode,
                                    int cipher_mode, byte[] iv, P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        int leftAppendDataLen = 0;
        byte[] leftAppendData = null;
        int rightAppendDataLen = 0;
        byte[] rightAppendData = null;
        // Defaults used when no padding configuration is given: padding mode 1 and padding
        // character 0.
        int encryptPaddingMode = 1;
        byte encryptPaddingCharacter = 0;
        int ret = -1;
        int len = 0;
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[1024];
        byte [] data= null;
        try {
            if (p2PEPaddingConfiguration != null) {
                leftAppendDataLen = p2PEPaddingConfiguration.getLeftAppendDataLen();
                // Append data is only read when its length is positive; otherwise null is passed
                // with a zero length, whatever the configuration's array holds.
                if (leftAppendDataLen > 0) {
                    leftAppendData = p2PEPaddingConfiguration.getLeftAppendData();
                }
                rightAppendDataLen = p2PEPaddingConfiguration.getRightAppendDataLen();
                if (rightAppendDataLen > 0) {
                    rightAppendData = p2PEPaddingConfiguration.getRightAppendData();
                }
                // The padding mode is sent as the enum ordinal; a configuration whose padding mode
                // enum is null throws here, and the catch below turns that into null.
                encryptPaddingMode = p2PEPaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                encryptPaddingCharacter = p2PEPaddingConfiguration.getEncryptPaddingCharacter();
            }

            LogUtils.debug("======Cipher Parameter{}=======");
            LogUtils.debug("leftAppendDataLen :{}", leftAppendDataLen);
            LogUtils.debug("leftAppendData :{}", ByteUtils.byteArray2HexString(leftAppendData));
            LogUtils.debug("rightAppendDataLen :{}", rightAppendDataLen);
            LogUtils.debug("rightAppendData :{}", ByteUtils.byteArray2HexString(rightAppendData));
            LogUtils.debug("encryptPaddingMode :{}", encryptPaddingMode);
            LogUtils.debug("encryptPaddingCharacter :{}", encryptPaddingCharacter);

            LogUtils.debug("=======Start get CipherText=======");
            // All derived key and mode parameters from the caller pass through unchanged; this
            // method adds only the field selector and the padding settings.
            ret = Ddi.ddi_security_sred_read_cipher(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex,
                    algotrithm, dukptRequestMode,
                    cipher_mode,
                    iv,
                    leftAppendDataLen, leftAppendData, rightAppendDataLen, rightAppendData,
                    encryptPaddingMode, encryptPaddingCharacter,
                    p_outlen,
                    p_outdata);
            LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
            // Both conditions must hold for success: return code 0 and a positive output length.
            if ((ret != 0) || (p_outlen[0] <= 0)) {
                return null;
            }

            LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
            // A plain text CVV is never written to the log.
            if (cipherType != CipherType_Cvv_PlainText) {
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
            }

            // The fixed 1024-byte buffer is trimmed to the reported length so callers can check
            // lengths such as the 8-byte minimum on the actual output.
            data = new byte[p_outlen[0]];
            System.arraycopy(p_outdata, 0, data, 0, p_outlen[0]);

            if (cipherType != CipherType_Cvv_PlainText) {
                LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(data));
            }
        } catch (Exception e) {
            // Only Exception is caught here; an Error from the device call is not caught and
            // propagates to the caller.
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Asks the device for the masked PAN, keeping prelen leading and suflen trailing digits as
     * passed. Returns the bytes only when the call returns 0 and reports at least 13 bytes;
     * otherwise it returns null.
     */
    static byte[] sredGetMaskPan(int prelen, int suflen) {
        int ret = -1;
        int[] p_outlen = new int[1];
        // The masked PAN buffer is 128 bytes, smaller than the 1024-byte ciphertext buffers.
        byte[] p_outdata = new byte[128];
        byte[] data = null;
        try {
            ret = Ddi.ddi_security_sred_pan_mask(prelen, suflen, p_outlen, p_outdata);

            // Output shorter than 13 bytes is treated as a failure even with a 0 return code: for
            // example a reported length of 12 leaves data null, and both callers then return null.
            if ((ret == 0) && (p_outlen[0] >= 13)) {
                LogUtils.debug("p_outlen[0] :{}", p_outlen[0]);
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(p_outdata));
                data = new byte[p_outlen[0]];
                System.arraycopy(p_outdata, 0, data, 0, p_outlen[0]);
                LogUtils.debug("Mask Pan{}", ByteUtils.byteArray2HexString(data));
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    static byte[] sredGetExpiredDate() {
        return null;
    }
}
