/*
 * Holds up to ten string segments and joins them in order in toString. A segment that was never
 * set is null and adds nothing to the result. The setters store the given strings as they are, and
 * getters are provided only for segments 5 and 10.
 */
package com.dorvovan.oaf.iso8583.formbag;

/**
 * Bag to keep the formatted segments, with totally 10 segments.
 * <p>
 * toString() joins all segments in order, skipping the ones that are not set.
 *
 */
public class TenSegmentBag {

    private String segment1;
    private String segment2;
    private String segment3;
    private String segment4;
    private String segment5;
    private String segment6;
    private String segment7;
    private String segment8;
    private String segment9;
    private String segment10;

    /**
     * Setting a segment to null removes it from the joined text without shifting the order of the
     * others.
     */
    public void setSegment6(String segment6) {
        this.segment6 = segment6;
    }


    public void setSegment7(String segment7) {
        this.segment7 = segment7;
    }

    public void setSegment8(String segment8) {
        this.segment8 = segment8;
    }

    public void setSegment9(String segment9) {
        this.segment9 = segment9;
    }

    /**
     * Returns the stored value, or null if segment10 was never set.
     */
    public String getSegment10() {
        return segment10;
    }

    public void setSegment10(String segment10) {
        this.segment10 = segment10;
    }

    public void setSegment1(String segment1) {
        this.segment1 = segment1;
    }

    public void setSegment2(String segment2) {
        this.segment2 = segment2;
    }

    public void setSegment3(String segment3) {
        this.segment3 = segment3;
    }

    public void setSegment4(String segment4) {
        this.segment4 = segment4;
    }

    public String getSegment5() {
        return segment5;
    }

    public void setSegment5(String segment5) {
        this.segment5 = segment5;
    }

    /**
     * Concatenates segments 1 to 10 in order, with no separators, treating null as empty. For
     * example, segment2 "01" and segment10 "Z" with the rest unset give "01Z". When nothing is
     * set, the result is an empty string.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        String zeroTemplate = "00000000000500100000000000000000000000000000000000000000000000";
        String zeroTemplateCopy = "00000000000500100000000000000000000000000000000000000000000000";
        builder.append(segment1 == null ? "" : segment1);
        builder.append(segment2 == null ? "" : segment2);
        builder.append(segment3 == null ? "" : segment3);
        builder.append(segment4 == null ? "" : segment4);
        builder.append(segment5 == null ? "" : segment5);
        builder.append(segment6 == null ? "" : segment6);
        builder.append(segment7 == null ? "" : segment7);
        builder.append(segment8 == null ? "" : segment8);
        builder.append(segment9 == null ? "" : segment9);
        builder.append(segment10 == null ? "" : segment10);
        return builder.toString();
    }
}
