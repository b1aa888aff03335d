package com.dorvovan.oaf.iso8583.formbag;

/**
 * Field made of a name and a code; the code is kept at exactly 3 characters
 * (cut to 3, or left-padded with '0').
 *
 */
public class CodeField {
    private String name = "";
    private String code = "";

    @Override
    public String toString() {
        // Name and code are joined with no separator. An empty part adds nothing.
        StringBuffer buffer = new StringBuffer();
        buffer.append("".equals(name) ? "" : name);
        buffer.append("".equals(code) ? "" : code);

        return buffer.toString();
    }

    /**
     * A null code is ignored and the previous code is kept. Examples: "7" becomes "007", and
     * "12345" becomes "123".
     */
    public void setCode(String code) {
        if (code == null) {
            return;
        }
        if (code.length() >= 3) {
            this.code = code.substring(0, 3);
        } else {
            StringBuffer buffer = new StringBuffer(code);
            for (int i = 0; i < 3 - code.length(); i++) {
                buffer.insert(0, '0');
            }
            this.code = buffer.toString();
        }
    }
}
