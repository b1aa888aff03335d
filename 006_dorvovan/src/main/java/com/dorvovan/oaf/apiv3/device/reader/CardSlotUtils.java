/*
 * Maps slot enums to the native slot indices Ddi expects, and maps contactless SAK bytes to card
 * types.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽的工具类
 *
 */
public class CardSlotUtils
{
    public static int getSlotIndex(CardSlotTypeEnum slotType)
    {
        // All three ICC slots map to index 0, and PSAM1 to PSAM3 map to 1 to 3. Any other slot,
        // such as RF or SWIPE, also gives 0, and a null argument makes the enum switch throw.
        int slot = 0;
        switch (slotType)
        {
            case ICC1:
            case ICC2:
            case ICC3:
                slot = 0;
                break;
            case PSAM1:
                slot = 1;
                break;
            case PSAM2:
                slot = 2;
                break;
            case PSAM3:
                slot = 3;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * 根据sak获取卡类型
     *
     * @param sak
     * @return
     */
    public static RfCardTypeEnum getRfCardTypeBySak(byte sak)
    {
        // Any SAK not listed stays MEMORY_OTHER. For example, 0x18 gives S70 and 0x09 gives
        // MEMORY_OTHER.
        RfCardTypeEnum result = RfCardTypeEnum.MEMORY_OTHER;
        switch (sak)
        {
            case 0x00:
                result = RfCardTypeEnum.ULTRALIGHT;
                break;
            case 0x08:
                result = RfCardTypeEnum.S50;
                break;
            case 0x18:
                result = RfCardTypeEnum.S70;
                break;
            case 0x28:
                result = RfCardTypeEnum.S50_PRO;
                break;
            case 0x38:
                result = RfCardTypeEnum.S70_PRO;
                break;
            case 0x20:
                result = RfCardTypeEnum.TYPE_A_CPU;
                break;
            default:
                break;
        }
        return result;
    }
}
