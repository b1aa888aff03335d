package com.dorvovan.oaf.iso8583.formbag;

/**
 * Bag to keep the formatted segments with totally 5 segments.
 * <p>
 * toString() joins all segments in order, skipping the ones that are not set.
 *
 */
public class FiveSegmentBag {
    
    private String segment1;
    private String segment2;
    private String segment3;
    private String segment4;
    private String segment5;

    @Override
    public String toString() {
        // Joined in fixed order 1 to 5 with no separator. A null segment adds nothing.
        StringBuilder builder = new StringBuilder();
        builder.append(segment1 == null ? "" : segment1);
        builder.append(segment2 == null ? "" : segment2);
        builder.append(segment3 == null ? "" : segment3);
        builder.append(segment4 == null ? "" : segment4);
        builder.append(segment5 == null ? "" : segment5);
        return builder.toString();
    }
}
