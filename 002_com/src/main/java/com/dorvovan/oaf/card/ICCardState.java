package com.dorvovan.oaf.card;

/**
 * The IC card slot's state: [0] is 0 no card, 1 present, 2 powered.
 */
public class ICCardState {
    private final byte[] state;

    public ICCardState(byte[] data) {
        this.state = data;
    }

    public byte[] getState() {
        return state;
    }
}
