/*
 * Holds a timeout and an array of positioned text lines for one single-line display command.
 * ShowSingleLineCommand builds it from JSON with Gson and encodes each field into bytes, so the
 * field names double as JSON keys.
 */
package com.dorvovan.oaf.datahub.device.display;

public class LineAttributes {

    /**
     * Sent as one byte, so only its low eight bits reach the device.
     */
    private int timeout;
    private LineAttribute[] attributes;

    public LineAttributes(int timeout, LineAttribute[] attributes) {
        this.timeout = timeout;
        this.attributes = attributes;
    }

    public int getTimeout() {
        return timeout;
    }

    public LineAttribute[] getAttributes() {
        return attributes;
    }

    /**
     * 单行
     */
    public static class LineAttribute {

        /**
         * x and y are cast to short and sent as two bytes each.
         */
        private int x;
        private int y;
        /**
         * textSizeASCII, textSizeChina and textType are each sent as a single byte.
         */
        private int textSizeASCII;
        private int textSizeChina;
        private int textType;
        /**
         * Only the lowest bit is sent. It is packed below showDirect, which is shifted left by
         * four into the same byte.
         */
        private int showMoudle;
        private int showDirect;
        /**
         * Encoded in GB2312; its encoded byte length, not its char count, sets the attribute size.
         */
        private String content;

        public LineAttribute(int x, int y, int textSizeASCII, int textSizeChina, int textType, int showMoudle, int showDirect, String content) {
            this.x = x;
            this.y = y;
            this.textSizeASCII = textSizeASCII;
            this.textSizeChina = textSizeChina;
            this.textType = textType;
            this.showMoudle = showMoudle;
            this.showDirect = showDirect;
            this.content = content;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getTextSizeASCII() {
            return textSizeASCII;
        }

        public int getTextSizeChina() {
            return textSizeChina;
        }

        public int getTextType() {
            return textType;
        }

        public int getShowMoudle() {
            return showMoudle;
        }

        public int getShowDirect() {
            return showDirect;
        }

        public String getContent() {
            return content;
        }
    }
}
