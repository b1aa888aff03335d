/*
 * Stores the data elements of one outgoing message as plain values with no checking or formatting,
 * so each getter returns exactly what was last set, or the default. A task fills the fields it
 * needs through the setters, and the message builder reads them back by field number, so one
 * instance should serve a single message. The constructor copies the terminal and merchant numbers
 * from MerchantPara once, when the instance is made.
 */
package com.dorvovan.oaf.iso8583.config;

import com.dorvovan.oaf.iso8583.formbag.CodeField;
import com.dorvovan.oaf.iso8583.formbag.Field62Bag;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.formbag.TenSegmentBag;

/**
 * The data elements one task puts into its message, by field number. Text fields start as ""
 * (an unset field is sent empty, and the tasks test for ""); fields 48, 60, 62 and 63 are null
 * until set. Fields 41 and 42 start as the terminal and merchant numbers of
 * MposTradeApi.setPublicParam.
 */
public class PublicFieldParam {
    private String field01 = "";
    private String field02 = "";
    private String field03 = "";
    private String field04 = "";
    private String field11 = "";
    private String field12 = "";
    private String field13 = "";
    private String field22 = "";
    private String field23 = "";
    private String field25 = "";
    private String field26 = "";
    private String field32 = "";
    private String field35 = "";
    private String field36 = "";
    private String field37 = "";
    private String field39 = "";
    private String field41 = "";
    private String field42 = "";
    private String field49 = "";
    private String field52 = "";
    private String field53 = "";
    private String field55 = "";
    private String field64 = "";
    private TenSegmentBag field48;
    private SevenSegmentBag field60;
    private Field62Bag field62;
    private CodeField field63;

    /**
     * MerchantPara is read only here, so a change to its terminalNo or merchantNo after
     * construction does not reach this instance, and a null there becomes "" rather than null.
     */
    public PublicFieldParam() {
        field41 = MerchantPara.terminalNo == null ? "" : MerchantPara.terminalNo;
        field42 = MerchantPara.merchantNo == null ? "" : MerchantPara.merchantNo;
    }

    /**
     * Setters store null as given, so setting a text field to null replaces its "" default, and a
     * task's test for "" no longer matches that field.
     */
    public void setField01(String field01) {
        this.field01 = field01;
    }

    public String getField02() {
        return field02;
    }

    public void setField02(String field02) {
        this.field02 = field02;
    }

    public String getField03() {
        return field03;
    }

    public void setField03(String field03) {
        this.field03 = field03;
    }

    public String getField04() {
        return field04;
    }

    public void setField04(String field04) {
        this.field04 = field04;
    }

    public String getField11() {
        return field11;
    }

    public void setField11(String field11) {
        this.field11 = field11;
    }

    public String getField12() {
        return field12;
    }

    public String getField13() {
        return field13;
    }

    public String getField22() {
        return field22;
    }

    public void setField22(String field22) {
        this.field22 = field22;
    }

    public String getField23() {
        return field23;
    }

    public void setField23(String field23) {
        this.field23 = field23;
    }

    public String getField25() {
        return field25;
    }

    public void setField25(String field25) {
        this.field25 = field25;
    }

    public String getField26() {
        return field26;
    }

    public void setField26(String field26) {
        this.field26 = field26;
    }

    public String getField32() {
        return field32;
    }

    public String getField35() {
        return field35;
    }

    public void setField35(String field35) {
        this.field35 = field35;
    }

    public String getField36() {
        return field36;
    }

    public void setField36(String field36) {
        this.field36 = field36;
    }

    public String getField37() {
        return field37;
    }

    public String getField39() {
        return field39;
    }

    /**
     * Only getters exist for field41 and field42, so callers always see the values the constructor
     * copied.
     */
    public String getField41() {
        return field41;
    }

    public String getField42() {
        return field42;
    }

    /**
     * Returns null until setField48 is called, so callers must check before using the bag.
     */
    public TenSegmentBag getField48() {
        return field48;
    }

    public void setField48(TenSegmentBag field48) {
        this.field48 = field48;
    }

    public String getField49() {
        return field49;
    }

    public void setField49(String field49) {
        this.field49 = field49;
    }

    public String getField52() {
        return field52;
    }

    public void setField52(String field52) {
        this.field52 = field52;
    }

    public String getField53() {
        return field53;
    }

    public void setField53(String field53) {
        this.field53 = field53;
    }

    public String getField55() {
        return field55;
    }

    public void setField55(String field55) {
        this.field55 = field55;
    }

    public SevenSegmentBag getField60() {
        return field60;
    }

    public void setField60(SevenSegmentBag field60) {
        this.field60 = field60;
    }

    /**
     * Null until set. Once set, the bag's toString() gives the text sent for field 62, or "" if
     * its value is null.
     */
    public Field62Bag getField62() {
        return field62;
    }

    public void setField62(Field62Bag field62) {
        this.field62 = field62;
    }

    /**
     * Null until setField63 is called.
     */
    public CodeField getField63() {
        return field63;
    }

    public void setField63(CodeField field63) {
        this.field63 = field63;
    }

    public String getField64() {
        return field64;
    }

    public void setField64(String field64) {
        this.field64 = field64;
    }
}
