/*
 * Implements the card reader operations on the Ddi native calls, and can route the RF slot to an
 * external reader when the search reader type is OUTER. Felica, poll-type and magnetic raw-data
 * settings are kept in this object and copied into the shared CardSearchManager each time
 * searchCard starts a search, so setters only affect later searches. Opening, closing, presence
 * checks and RF type queries call the native driver directly, while searching runs through the
 * manager. Each native call is wrapped so that exceptions and missing native methods or libraries
 * are printed rather than thrown, giving -1, null, false or no action.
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

class DdiCardReader implements CardReader {
  /**
   * Defaults to INNER; only setSearchReader changes it.
   */
  private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;

  private Context context = null;

  /**
   * Created by setSearchReader(OUTER) and used for RF only while readerType is OUTER.
   */
  private ExternalReader mExternalReader;

  private boolean supportFelica = false;
  private byte[] felicaSystemCode = null;
  private byte[] felicaRequestCode = null;
  private boolean magRawData = false;
  private RfCardTypeEnum readOnlyCardType = null;

  /**
   * 构造
   *
   * @param context 设备上下文
   */
  public DdiCardReader(Context context) {
    this.context = context;
  }

  @Override
  public int searchCard(final HashSet<CardSlotTypeEnum> slots, final int timeout,
      final OnCardInfoListener listener) {
    try {
      // Bad arguments give -2; a timeout of 0 is accepted and means the search never times out.
      if (slots == null || slots.size() == 0 || timeout < 0 || listener == null) {
        return -2;
      }
      // PSAM slots cannot be searched, which also gives -2.
      if (slots.contains(CardSlotTypeEnum.PSAM1) || slots.contains(CardSlotTypeEnum.PSAM2)
          || slots.contains(CardSlotTypeEnum.PSAM3)) {
        return -2;
      }

      CardSearchManager.getInstance().setMagRawData(magRawData);
      CardSearchManager.getInstance().setFelicaSystemCode(felicaSystemCode);
      CardSearchManager.getInstance().setFelicaRequestCode(felicaRequestCode);
      CardSearchManager.getInstance().setReadOnlyCardType(readOnlyCardType);
      CardSearchManager.getInstance().setSupportFelica(supportFelica);
      // In INNER mode null is passed even when an external reader instance is still held.
      CardSearchManager.getInstance().setExternalReader(readerType != ReaderTypeEnum.OUTER ? null : mExternalReader);

      // 0 means the search was started, not that a card was found; results come through the
      // listener.
      CardSearchManager.getInstance().startSearch(slots, timeout, listener);

      return 0;
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
      return -1;
    }
  }


  /**
   * 停止寻卡
   */
  @Override
  public void stopSearch() {
    try {
      CardSearchManager.getInstance().stopSearch();
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  /**
   * open
   *
   * @param cste {@link CardSlotTypeEnum}
   */
  @Override
  public void open(final CardSlotTypeEnum cste) {
    try {
      if (cste == null) {
        return;
      }
      switch (cste) {
        case ICC1:
        case ICC2:
        case ICC3:
        case PSAM1:
        case PSAM2:
        case PSAM3:
          // ICC and PSAM slots share one native open call, distinguished by the slot index from
          // CardSlotUtils.
          Ddi.ddi_iccpsam_open(CardSlotUtils.getSlotIndex(cste));
          break;
        case RF:
          LogUtils.debug("非接卡槽打开");

          // In OUTER mode the external reader is powered on with a timeout argument of 60*1000 and
          // a 16-byte buffer, the result is only logged, and the native RF driver is not opened.
          if (readerType == ReaderTypeEnum.OUTER) {
            int ret;
            byte []outData = new byte[16];

            ret = mExternalReader.powerOn(60*1000, outData);
            LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
            break;
          }

          Ddi.ddi_rf_open();
          // Felica codes are applied only when Felica is supported and the code was set; only the
          // first byte of the request code is used, and setFelicaRequestCode always stores exactly
          // one.
          if (supportFelica) {
            if (felicaSystemCode != null) {
              Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
            }
            if (felicaRequestCode != null) {
              Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
            }
          }
          int ret = Ddi.ddi_rf_poweron(buildPollFlags());
          LogUtils.debug("ddi_rf_poweron ret:{}", ret);
          break;
      }
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  /**
   * A fixed card type gives one bit: TYPE_A_CPU 0x01, TYPE_B_CPU 0x02, FELICA 0x04; any other or
   * no type falls through, giving 0x01|0x02 = 0x03 without Felica support and 0x04 with it.
   */
  private int buildPollFlags() {
    int ret = 0;
    if (readOnlyCardType != null) {
      switch (readOnlyCardType) {
        case TYPE_A_CPU:
          ret |= 0x01;
          return ret;
        case TYPE_B_CPU:
          ret |= 0x02;
          return ret;
        case FELICA:
          ret |= 0x04;
          return ret;
      }
    }
    if (!supportFelica) {
      ret |= 0x01;
      ret |= 0x02;
    } else {
      ret |= 0x04;
    }
    return ret;
  }

  /**
   * close
   *
   * @param cste {@link CardSlotTypeEnum}
   */
  @Override
  public void close(final CardSlotTypeEnum cste) {
    try {
      if (cste == null) {
        return;
      }
      // SWIPE is closed here through the magnetic driver although open takes no action for it;
      // slots not listed are ignored.
      switch (cste) {
        case ICC1:
        case ICC2:
        case ICC3:
        case PSAM1:
        case PSAM2:
        case PSAM3:
          int slot = CardSlotUtils.getSlotIndex(cste);
          // The card is powered off before its slot is closed.
          Ddi.ddi_iccpsam_poweroff(slot);
          Ddi.ddi_iccpsam_close(slot);
          break;
        case SWIPE:
          Ddi.ddi_mag_close();
          break;
        case RF:
          // In OUTER mode only the external reader is powered off; the native RF driver is not
          // touched.
          if (readerType == ReaderTypeEnum.OUTER) {
            mExternalReader.powerOff();
            break;
          }
          Ddi.ddi_rf_remove();
          Ddi.ddi_rf_poweroff();
          LogUtils.debug("非接卡槽关闭");
          Ddi.ddi_rf_close();
          break;
      }
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isCardExist(CardSlotTypeEnum cste) {
    try {
      if (cste == null) {
        return false;
      }

      switch (cste) {
        case ICC1:
        case ICC2:
        case ICC3:
        case PSAM1:
        case PSAM2:
        case PSAM3:
          // The slot is opened, then its status is read up to five times without delay; any status
          // above 1 returns true and leaves the slot open, otherwise the slot is closed and false
          // is returned.
          open(cste);
          for (int i = 0; i < 5; i++) {
            int status = Ddi.ddi_iccpsam_get_status(CardSlotUtils.getSlotIndex(cste));
            LogUtils.debug("ddi_iccpsam_get_status {}", status);
            if (status > 1) {
              return true;
            }
          }
          close(cste);
          break;
        // Same check for RF, using the RF status; other slot types return false.
        case RF:
          open(cste);
          for (int i = 0; i < 5; i++) {
            int status = Ddi.ddi_rf_get_status();
            LogUtils.debug("ddi_rf_get_status {}", status);
            if (status > 1) {
              return true;
            }
          }
          close(cste);
          break;
      }
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cste) {
    try {
      if (cste == null || cste != CardSlotTypeEnum.RF) {
        return null;
      }

      // The slot is not opened here, so RF must already be open. Status 2 gives null, 7 Felica, 3
      // Type A and 4 Type B; five reads of 0 or 1 also give null.
      for (int i = 0; i < 5; i++) {
        int status = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", status);
        if (status > 1) {
          if (status == 0x02) {
            return null;
          }
          switch (status) {
            case 0x07:
              // felica
              return RfCardTypeEnum.FELICA;
            case 0x03:
              // TYPE A
              return RfCardTypeEnum.TYPE_A_CPU;
            case 0x04:
              return RfCardTypeEnum.TYPE_B_CPU;
            default:
              // Other statuses above 1 read the single SAK byte and map it through CardSlotUtils;
              // a nonzero native result gives null.
              byte[] sak = new byte[1];
              int sakRet = Ddi.ddi_rf_ioctl_Sak(sak);
              LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
              if (sakRet == 0) {
                return CardSlotUtils.getRfCardTypeBySak(sak[0]);
              }
              return null;
          }
        }
      }
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public int getRfCardInfo(TypeAInfoEntity typeAInfo) {
    try {
      StrPiccAInfo info = new StrPiccAInfo();
      // A nonzero native result gives -1. uid and ats are set only when their lengths are
      // positive, otherwise the caller's values stay; sak and atqa are always copied.
      if (Ddi.ddi_rf_ioctl_picc_info(info) != 0) {
        return -1;
      }
      if (info.getUid_len() > 0) {
        typeAInfo.uid = Arrays.copyOfRange(info.getUid(), 0, info.getUid_len());
      }
      typeAInfo.sak = info.getSak();
      typeAInfo.atqa = info.getAtqa();
      if (info.getAts_len() > 0) {
        typeAInfo.ats = Arrays.copyOfRange(info.getAts(), 0, info.getAts_len());
      }

      return 0;
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public int getRfCardInfo(TypeBInfoEntity typeBInfo) {
    try {
      StrPiccBInfo info = new StrPiccBInfo();
      if (Ddi.ddi_rf_ioctl_picc_info(info) != 0) {
        return -1;
      }
      // As for type A, each array is copied only when its length is positive, trimmed to that
      // length.
      if (info.getAtqb_len() > 0) {
        typeBInfo.atqb = Arrays.copyOfRange(info.getAtqb(), 0, info.getAtqb_len());
      }
      if (info.getAttr_rsp_len() > 0) {
        typeBInfo.attrResp = Arrays.copyOfRange(info.getAttr_rsp(), 0, info.getAttr_rsp_len());
      }
      return 0;
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public void setETU(CardSlotTypeEnum cste, int fi_di) {
    try {
      // A negative fi_di is ignored; the slot is opened first, and fi_di and the slot index are
      // narrowed to byte, so only their low 8 bits are passed.
      if (cste == null || fi_di < 0) {
        return;
      }
      open(cste);
      Ddi.ddi_iccpsam_ioctl_etud((byte) CardSlotUtils.getSlotIndex(cste), (byte) fi_di);
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setSupportFelica(boolean support) {
    this.supportFelica = support;
  }

  @Override
  public void setFelicaSystemCode(byte[] systemCode) {
    this.felicaSystemCode = systemCode;
  }

  @Override
  public void setFelicaRequestCode(byte requestCode) {
    // Stored as a one-byte array so open can pass element 0.
    this.felicaRequestCode = new byte[]{requestCode};
  }

  @Override
  public void setReadOnlyOneCardType(RfCardTypeEnum type) {
    readOnlyCardType = type;
  }

  @Override
  public void setMagReaderRawData(boolean enable) {
    try {
      // The magnetic device is opened around the ioctl and closed in finally even if a call
      // throws; the flag is stored whatever the ioctl returns, and only the value byte differs, 1
      // or 0.
      Ddi.ddi_mag_open();
      if (enable) {
        this.magRawData = true;
        LogUtils.debug("开启数据原始数据");
        Ddi.ddi_mag_ioctl_for_java(0x15, 1, new byte[]{1}, new int[1], new byte[20]);
      } else {
        this.magRawData = false;
        LogUtils.debug("关闭读原始数据");
        Ddi.ddi_mag_ioctl_for_java(0x15, 1, new byte[]{0}, new int[1], new byte[20]);
      }
    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
      e.printStackTrace();
    } finally {
      Ddi.ddi_mag_close();
    }
  }

  /**
   * Each OUTER selection creates a new ExternalReader. Switching back to INNER keeps the
   * instance, but searchCard no longer passes it on.
   */
  @Override
  public int setSearchReader(ReaderTypeEnum type) {
    readerType = type;
    if(readerType == ReaderTypeEnum.OUTER) {
      mExternalReader = new ExternalReader();
    }
    return 0;
  }
}
