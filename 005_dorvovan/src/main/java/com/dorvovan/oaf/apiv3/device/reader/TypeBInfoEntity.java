package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The entity class of a type B RF card's information.
 */
public class TypeBInfoEntity {

    /**
     * ATQB
     */
    byte[] atqb;

    /**
     * Response to ATTRIB
     */
    byte[] attrResp;

    public byte[] getAtqb() {
        return atqb;
    }

    public byte[] getAttrResp() {
        return attrResp;
    }
}
