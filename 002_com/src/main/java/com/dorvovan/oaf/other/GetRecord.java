/*
 * Holds one tag string given at construction; WriteRecord extends it.
 */
package com.dorvovan.oaf.other;

public class GetRecord
{

    private String tag;


    public GetRecord(String tag)
    {
        this.tag = tag;
    }

    public String getTag()
    {
        return tag;
    }
}
