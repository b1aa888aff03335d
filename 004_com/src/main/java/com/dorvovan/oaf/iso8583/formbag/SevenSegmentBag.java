/*
 * Holds up to seven string segments and joins them in order in toString. A segment that was never
 * set is null and adds nothing. For example, segment1 "AB" and segment3 "C" give "ABC".
 */
package com.dorvovan.oaf.iso8583.formbag;

/**
 * Bag to keep the formatted segments with totally 7 segments.
 * <p>
 * toString() joins all segments in order, skipping the ones that are not set.
 *
 */
public class SevenSegmentBag {

    private String segment1;
    private String segment2;
    private String segment3;
    private String segment4;
    private String segment5;
    private String segment6;
    private String segment7;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(segment1 == null ? "" : segment1);
        builder.append(segment2 == null ? "" : segment2);
        builder.append(segment3 == null ? "" : segment3);
        builder.append(segment4 == null ? "" : segment4);
        builder.append(segment5 == null ? "" : segment5);
        builder.append(segment6 == null ? "" : segment6);
        builder.append(segment7 == null ? "" : segment7);
        return builder.toString();
    }

    /**
     * Each setter stores the given string as is; passing null clears that segment from the output.
     */
    public void setSegment1(String segment1) {
        this.segment1 = segment1;
    }

    public void setSegment2(String segment2) {
        this.segment2 = segment2;
    }

    /**
     * Returns the stored segment3 value, which is null if it was never set.
     */
    public String getSegment3() {
        return segment3;
    }

    public void setSegment3(String segment3) {
        this.segment3 = segment3;
    }

    public void setSegment4(String segment4) {
        this.segment4 = segment4;
    }

    public void setSegment5(String segment5) {
        this.segment5 = segment5;
    }

    public void setSegment6(String segment6) {
        this.segment6 = segment6;
    }
}
