/*
 * Holds a timeout and numbered text lines for the multi-line display command. ShowMultiLineCommand
 * parses it from JSON and encodes it as a count byte, a timeout byte, and a three-byte header plus
 * GB2312 text per line.
 */
package com.dorvovan.oaf.datahub.device.display;

public class MultiLineAttributes {

    private int timeout;
    private MultiLineAttribute[] attributes;

    public MultiLineAttributes(int timeout, MultiLineAttribute[] attributes) {
        this.timeout = timeout;
        this.attributes = attributes;
    }

    public int getTimeout() {
        return timeout;
    }

    public MultiLineAttribute[] getAttributes() {
        return attributes;
    }

    /**
     * 多行
     */
    public static class MultiLineAttribute {

        /**
         * Sent as a single byte, as is the timeout.
         */
        private int lineNumber;
        /**
         * Only the lowest bit is kept; showDirect is shifted left by four into the same byte.
         */
        private int showModle;
        private int showDirect;
        private String content;

        public MultiLineAttribute(int lineNumber, int showModle, int showDirect, String content) {
            this.lineNumber = lineNumber;
            this.showModle = showModle;
            this.showDirect = showDirect;
            this.content = content;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public int getShowModle() {
            return showModle;
        }

        public int getShowDirect() {
            return showDirect;
        }

        public String getContent() {
            return content;
        }
    }
}
