package com.dorvovan.oaf.iso8583.formbag;

/**
 * Field 62 of a message as the text that is sent; toString() gives the value ("" until set).
 */
public class Field62Bag {

    private String value = "";

    public Field62Bag() {
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
