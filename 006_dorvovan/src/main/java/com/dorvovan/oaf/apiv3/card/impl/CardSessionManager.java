/*
 * Keeps a process-wide, lock-guarded map from slot type to session state, with an entry only while
 * a slot is active. Card handlers write it after power and activation changes, and the readers
 * return false for any slot without an entry.
 */
package com.dorvovan.oaf.apiv3.card.impl;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.HashMap;

/**
 * 记录卡槽的状态，主要在上电成功后设置活跃状态，在下电成功后清除。
 */
public class CardSessionManager {

    /**
     * The holder class makes the single instance on the first getInstance call, and class loading
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final CardSessionManager INSTANCE = new CardSessionManager();
    }

    class CardState {
        boolean active;
        boolean flagged;
        public CardState(boolean active, boolean flagged) {
            this.active = active;
            this.flagged = flagged;
        }
    }

    public static CardSessionManager getInstance() {
        return CardSessionManager.InstanceHolder.INSTANCE;
    }

    private final HashMap<CardSlotTypeEnum, CardState> stateMap = new HashMap<>();

    /**
     * Because the stored state is replaced, the two-argument form always clears the flagged bit.
     */
    public void setState(CardSlotTypeEnum slotTypeEnum, boolean active) {
        setState(slotTypeEnum, active, false);
    }

    public void setState(CardSlotTypeEnum slotTypeEnum, boolean active, boolean flagged) {
        synchronized (this.stateMap) {
            // Going inactive removes the entry outright, so the flag is lost too. Going active
            // replaces any previous state rather than merging with it.
            if (active) {
                this.stateMap.put(slotTypeEnum, new CardState(true, flagged));
            } else {
                this.stateMap.remove(slotTypeEnum);
            }
        }
    }

    public boolean isActive(CardSlotTypeEnum slotTypeEnum) {
        synchronized (this.stateMap) {
            if (this.stateMap.containsKey(slotTypeEnum)) {
                return this.stateMap.get(slotTypeEnum).active;
            }
            return false;
        }
    }

    public boolean isFlagged(CardSlotTypeEnum slotTypeEnum) {
        synchronized (this.stateMap) {
            if (this.stateMap.containsKey(slotTypeEnum)) {
                return this.stateMap.get(slotTypeEnum).flagged;
            }
            return false;
        }
    }

}
