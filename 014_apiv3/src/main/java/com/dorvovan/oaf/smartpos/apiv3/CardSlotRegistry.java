/*
 * Keeps one process-wide record of which card slot types are enabled, reached through a lazily
 * created holder singleton.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.HashMap;

class CardSlotRegistry {
    // 单例模式：内部单例类
    private static class Holder {
        final static CardSlotRegistry instance = new CardSlotRegistry();
    }
    public static CardSlotRegistry getInstance() {
        return Holder.instance;
    }

    private HashMap<CardSlotTypeEnum, Boolean> enabledSlots = new HashMap<>();

    public void setSlotEnabled(CardSlotTypeEnum cste, boolean enabled) {
        // Disabling removes the key instead of storing false, so the map only ever holds true
        // values.
        if (enabled)
            enabledSlots.put(cste, true);
        else
            enabledSlots.remove(cste);
    }

    public boolean isSlotEnabled(CardSlotTypeEnum cste) {
        // A slot that was never set, or was disabled, is absent from the map and reads as false.
        if (enabledSlots.containsKey(cste))
            return enabledSlots.get(cste);
        return false;
    }
}
