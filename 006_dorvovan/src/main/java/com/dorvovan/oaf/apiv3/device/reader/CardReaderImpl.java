/*
 * Implements the card-reader interface on the native Ddi device layer, using either the built-in
 * readers or, after setSearchReader selects OUTER, an ExternalReader on a serial port. The FeliCa,
 * single-card-type and raw-magstripe setters only store values in fields. searchCard copies those
 * values into the CardSearcher singleton just before it starts a search, so values changed after a
 * search starts do not reach the running monitors. open, close, isCardExist, getRfCardType and the
 * two getRfCardInfo overloads drive the slots directly through Ddi. The methods that call Ddi also
 * catch NoSuchMethodError and UnsatisfiedLinkError, so a missing native library yields an error
 * code, false or null.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

/**
 * @Des 寻卡器接口实现类
 */
class CardReaderImpl implements CardReader
{
    //当前环境上下文
    private Context context;

    //是否搜索felica卡
    private boolean supportFelica;
    //搜索的felica系统编码
    private byte[] felicaSystemCode;
    //搜索的felica寻卡时间槽
    private byte[] felicaRequestCode;
    //是否获取磁条卡原始数据
    private boolean magRawData;

    //只寻某一种射频
    private RfCardTypeEnum readOnlyCardType;

    //外置读卡器
    private ExternalReader externalReader;

    //默认内置寻卡
    private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;

    /**
     * @param context 当前应用上下文
     * @Description 构造方法
     */
    public CardReaderImpl(Context context)
    {
        this.context = context;
    }

    /**
     * 寻卡
     *
     * @param cardSlotTypeSet 指定寻卡卡槽
     * @param timeout         指定寻卡超时时间，单位：秒，0：表示一直寻卡直到寻到卡为止
     * @param listener        读卡结果监听器
     * @return 请求结果:0=成功,其他=失败
     */
    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> cardSlotTypeSet, int timeout, OnCardInfoListener listener)
    {
        try
        {
            // A null or empty slot set, a negative timeout or a null listener all give -2; a
            // timeout of 0 is allowed and means search without limit.
            if (cardSlotTypeSet == null || cardSlotTypeSet.size() == 0 || timeout < 0 || listener == null)
            {
                return -2;
            } else if (cardSlotTypeSet.contains(CardSlotTypeEnum.PSAM1)
                    || cardSlotTypeSet.contains(CardSlotTypeEnum.PSAM2)
                    || cardSlotTypeSet.contains(CardSlotTypeEnum.PSAM3))
            {
                return -2;
            }
            // Options go into the shared singleton on every call, so each search uses the values
            // current at that moment; the external reader is passed only in OUTER mode and null
            // otherwise.
            CardSearcher.getInstance().setSupportFelica(supportFelica);
            CardSearcher.getInstance().setFelicaSystemCode(felicaSystemCode);
            CardSearcher.getInstance().setFelicaRequestCode(felicaRequestCode);
            CardSearcher.getInstance().setReadOnlyCardType(readOnlyCardType);
            CardSearcher.getInstance().setMagRawData(magRawData);
            CardSearcher.getInstance().setExternalReader(readerType == ReaderTypeEnum.OUTER ? externalReader : null);

            // startSearch starts the search and returns, and results arrive later on the listener,
            // so 0 here means the request was accepted, not that a card was found.
            CardSearcher.getInstance().startSearch(cardSlotTypeSet, timeout, listener);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            // Any failure while starting, including a native link error, gives -1.
            return -1;
        }
        return 0;
    }

    /**
     * 停止寻卡
     */
    @Override
    public void stopSearch()
    {
        try
        {
            // This also clears the external reader held by CardSearcher; searchCard sets it again
            // before every search.
            CardSearcher.getInstance().stopSearch();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 打开指定卡槽
     *
     * @param cardSlotType 指定卡槽类型
     */
    @Override
    public void open(CardSlotTypeEnum cardSlotType)
    {
        try
        {
            // A null slot is ignored without a report.
            if (cardSlotType == null)
            {
                return;
            }
            int ret;
            switch (cardSlotType)
            {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    // All three ICC slots share native index 0, and PSAM1 to PSAM3 use 1 to 3, as
                    // given by CardSlotUtils.getSlotIndex.
                    ret = Ddi.ddi_iccpsam_open(CardSlotUtils.getSlotIndex(cardSlotType));
                    break;

                case RF:
                    LogUtils.debug("非接卡槽打开");
                    if (readerType == ReaderTypeEnum.OUTER)
                    {
                        // ExternalReader.powerOn writes response bytes into this 16-byte array
                        // only when they fit, so the buffer size caps what it can accept.
                        byte[] recvAtr = new byte[16];
                        ret = externalReader.powerOn(60000, recvAtr);
                        LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
                    } else
                    {
                        // FeliCa codes are set after ddi_rf_open and before ddi_rf_poweron so that
                        // they apply to the poll that power-on starts; the open result is
                        // overwritten and only logged.
                        ret = Ddi.ddi_rf_open();
                        if (supportFelica)
                        {
                            if (felicaSystemCode != null)
                            {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
                            }
                            if (felicaRequestCode != null)
                            {
                                // Only the first byte is sent; setFelicaRequestCode always stores
                                // a one-byte array, so index 0 exists whenever the field is not
                                // null.
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
                            }
                        }

                        ret = Ddi.ddi_rf_poweron(getPollMode());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    }
                    break;

                // SWIPE and any other slot need no explicit open here, while close does handle
                // SWIPE.
                default:
                    break;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the RF poll bit mask: bit 0 is type A, bit 1 is type B, bit 2 is FeliCa. A single
     * card type set to TYPE_A_CPU, TYPE_B_CPU or FELICA gives 0x01, 0x02 or 0x04 on its own. Other
     * types leave the mask at 0 and fall through to the default below.
     */
    private int getPollMode()
    {
        int pollMode = 0x00;
        if (readOnlyCardType != null)
        {
            switch (readOnlyCardType)
            {
                case TYPE_A_CPU:
                    pollMode |= 0x01;
                    break;
                case TYPE_B_CPU:
                    pollMode |= 0x01 << 1;
                    break;
                case FELICA:
                    pollMode |= 0x01 << 2;
                    break;
                default:
                    break;
            }
            if (pollMode != 0)
            {
                return pollMode;
            }
        }
        //默认寻A和B，felica手动设置
        if (!supportFelica)
        {
            pollMode |= 0x01 | 0x01 << 1;
        } else
        {
            pollMode |= 0x01 << 2;
        }
        return pollMode;
    }


    /**
     * 关闭指定卡槽
     *
     * @param cardSlotType 指定卡槽类型
     */
    @Override
    public void close(CardSlotTypeEnum cardSlotType)
    {
        try
        {
            if (cardSlotType == null)
            {
                return;
            }
            // Contact slots are powered off before they are closed. In OUTER mode RF sends a
            // power-off command to the external reader. Internal RF removes the card, powers off,
            // then closes.
            switch (cardSlotType)
            {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    int ret;
                    int slot = CardSlotUtils.getSlotIndex(cardSlotType);
                    ret = Ddi.ddi_iccpsam_poweroff(slot);
                    ret = Ddi.ddi_iccpsam_close(slot);
                    break;

                case RF:
                    if (readerType == ReaderTypeEnum.OUTER)
                    {
                        externalReader.powerOff();
                    } else
                    {
                        ret = Ddi.ddi_rf_remove();
                        ret = Ddi.ddi_rf_poweroff();
                        LogUtils.debug("非接卡槽关闭");
                        Ddi.ddi_rf_close();
                    }
                    break;
                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 判断指定卡槽是否有卡
     *
     * @param cardSlotType 指定卡槽类型
     * @return true: 卡槽中有卡, false: 卡槽中无卡或检测卡槽异常
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType)
    {
        try
        {
            if (cardSlotType == null)
            {
                return false;
            }

            switch (cardSlotType)
            {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    int ret = 0;
                    // The slot is opened first because the status query needs an open slot, and
                    // status is read up to five times with no delay between reads.
                    open(cardSlotType);
                    int count = 5;
                    for (int i = 0; i < count; i++)
                    {
                        ret = Ddi.ddi_iccpsam_get_status(CardSlotUtils.getSlotIndex(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", ret);
                        // A status above 1 counts as a card present. The method then returns
                        // before close, so the slot stays open for the caller's next steps.
                        if (ret > 1)
                        {
                            return true;
                        }
                    }
                    // When no card is found after five reads, the slot is closed again so a failed
                    // check leaves nothing powered.
                    close(cardSlotType);
                    return false;

                case RF:
                    // The RF branch uses the same test as the contact branch, reusing ret from the
                    // switch-wide declaration above.
                    open(cardSlotType);
                    count = 5;
                    for (int i = 0; i < count; i++)
                    {
                        ret = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", ret);
                        if (ret > 1)
                        {
                            return true;
                        }
                    }
                    close(cardSlotType);

                    return false;

                default:
                    return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取射频卡的卡类型
     *
     * @param cardSlotType 指定卡槽
     * @return 卡类型
     */
    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType)
    {
        try
        {

            // Only the RF slot has a contactless type. This method does not open it, so it assumes
            // an earlier open or isCardExist powered the field.
            if (cardSlotType == null || cardSlotType != CardSlotTypeEnum.RF)
            {
                return null;
            }
            int ret = 0;
            int count = 5;
            for (int i = 0; i < count; i++)
            {
                ret = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", ret);
                if (ret > 1)
                {
                    break;
                }
                // A null is returned when the fifth read still shows status 1 or lower.
                if (i == count - 1)
                {
                    return null;
                }
            }
            // Status 2 is treated as giving no type at all.
            if (ret == 2)
            {
                return null;
            }

            RfCardTypeEnum rfCardTypeEnum = null;
            switch (ret) //根据寻卡结果获取卡类型
            {
                case 3:     //A卡
                    rfCardTypeEnum = RfCardTypeEnum.TYPE_A_CPU;
                    break;
                case 4:     //B卡
                    rfCardTypeEnum = RfCardTypeEnum.TYPE_B_CPU;
                    break;
                case 7:     //Felica卡
                    rfCardTypeEnum = RfCardTypeEnum.FELICA;
                    break;
                default:
                    break;
            }
            // For statuses other than 3, 4 or 7, the type comes from the SAK byte. For example, a
            // SAK of 0x08 maps to S50. If the SAK read fails, the result stays null.
            if (rfCardTypeEnum == null)
            {
                //其他卡类型根据sak判断
                byte[] sak = new byte[1];
                ret = Ddi.ddi_rf_ioctl_Sak(sak);
                LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
                if (ret == 0)
                {
                    rfCardTypeEnum = CardSlotUtils.getRfCardTypeBySak(sak[0]);
                }
            }
            return rfCardTypeEnum;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取TYPE A的Picc信息
     *
     * @return 状态
     */
    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfoEntity)
    {
        try
        {
            int ret;
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            // The driver fills the struct in place, and any non-zero return becomes -1 with the
            // entity left untouched.
            ret = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);
            if (ret != 0)
            {
                return -1;
            }
            // Only the first uid_len bytes are copied. When a length is 0, the entity's existing
            // uid or ats value is left as it was, not cleared.
            if (strPiccAInfo.getUid_len() > 0)
            {
                typeAInfoEntity.uid = Arrays.copyOfRange(strPiccAInfo.getUid(), 0, strPiccAInfo.getUid_len());
            }
            typeAInfoEntity.sak = strPiccAInfo.getSak();
            typeAInfoEntity.atqa = strPiccAInfo.getAtqa();

            if (strPiccAInfo.getAts_len() > 0)
            {
                typeAInfoEntity.ats = Arrays.copyOfRange(strPiccAInfo.getAts(), 0, strPiccAInfo.getAts_len());
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取TYPE B的Picc信息
     *
     * @return 状态
     */
    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfoEntity)
    {
        try
        {
            int ret;
            StrPiccBInfo strPiccBInfo = new StrPiccBInfo();
            // Works the same way as the type A overload: on success only the reported lengths of
            // ATQB and the ATTRIB response are copied, and zero-length fields keep their prior
            // values.
            ret = Ddi.ddi_rf_ioctl_picc_info(strPiccBInfo);
            if (ret != 0)
            {
                return -1;
            }
            if (strPiccBInfo.getAtqb_len() > 0)
            {
                typeBInfoEntity.atqb = Arrays.copyOfRange(strPiccBInfo.getAtqb(), 0, strPiccBInfo.getAtqb_len());
            }
            if (strPiccBInfo.getAttr_rsp_len() > 0)
            {
                typeBInfoEntity.attrResp = Arrays.copyOfRange(strPiccBInfo.getAttr_rsp(), 0, strPiccBInfo.getAttr_rsp_len());
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设置IC卡的协议
     *
     * @param cardSlotType 卡槽
     * @param ETU          卡的工作协议
     */
    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int ETU)
    {
        try
        {
            // A negative ETU is ignored, and the slot is opened first so the ioctl reaches a
            // powered slot.
            if (cardSlotType == null || ETU < 0)
            {
                return;
            }
            open(cardSlotType);
            int ret;
            int slot = CardSlotUtils.getSlotIndex(cardSlotType);
            // Both values are narrowed to byte, so only the low 8 bits of ETU reach the driver;
            // 300, for example, arrives as 44.
            ret = Ddi.ddi_iccpsam_ioctl_etud((byte) slot, (byte) ETU);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否支持Felica卡片
     *
     * @param supportFelica
     */
    @Override
    public void setSupportFelica(boolean supportFelica)
    {
        // Stored only; it takes effect at the next searchCard or RF open.
        this.supportFelica = supportFelica;
    }

    /**
     * 设置felica系统编码
     *
     * @param felicaSystemCode
     */
    @Override
    public void setFelicaSystemCode(byte[] felicaSystemCode)
    {
        this.felicaSystemCode = felicaSystemCode;
    }

    /**
     * 设置felica寻卡时间槽
     *
     * @param felicaCardTimeSlot
     */
    @Override
    public void setFelicaRequestCode(byte felicaCardTimeSlot)
    {
        // The byte is wrapped in a one-element array, which is the form CardSearcher and the
        // index-0 read in open expect.
        this.felicaRequestCode = new byte[]{felicaCardTimeSlot};
    }

    /**
     * 设置只寻某一卡，只支持 A B Felica
     *
     * @param rfCardTypeEnum
     */
    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum)
    {
        // Only TYPE_A_CPU, TYPE_B_CPU and FELICA narrow the poll mask in getPollMode; other values
        // fall back to the default mask, and null clears the restriction.
        readOnlyCardType = rfCardTypeEnum;
    }

    /**
     * 设置磁卡读取原始数据
     *
     * @param magReaderRawData true:读取原始数据, false:默认读取方式
     */
    @Override
    public void setMagReaderRawData(boolean magReaderRawData)
    {
        try
        {
            // The magstripe device is opened just for this ioctl and closed in finally, so it ends
            // closed whether the call succeeds or fails; the payload byte 1 turns raw mode on and
            // 0 turns it off.
            Ddi.ddi_mag_open();

            if (magReaderRawData) //开启原始数据读取
            {
                // The flag is also kept so that searchCard passes it to the slot monitors.
                this.magRawData = true;
                LogUtils.debug("开启数据原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{1}, new int[1], new byte[20]);
            } else    //关闭原始读取
            {
                this.magRawData = false;
                LogUtils.debug("关闭读原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{0}, new int[1], new byte[20]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        } finally
        {
            Ddi.ddi_mag_close();
        }
    }

    /**
     * 设置读卡器类型
     *
     * @param readerType 读卡器类型
     * @return 0 success
     */
    public int setSearchReader(ReaderTypeEnum readerType)
    {
        // Each OUTER call builds a new ExternalReader. Switching to INNER keeps the old object,
        // but searchCard, open and close use it only when readerType is OUTER, and a null type
        // behaves like INNER. The return value is always 0.
        this.readerType = readerType;
        if (this.readerType == ReaderTypeEnum.OUTER)
        {
            externalReader = new ExternalReader();
        }
        return 0;
    }
}
