/*
 * Plain event holders for an over-the-air update: OtaUpdateEvent carries the file path to flash,
 * and OtaResult pairs a ResultCode with a ProgressInfo snapshot. Every field is set only in a
 * constructor and exposed through getters, so instances do not change after posting.
 */
package oaf.datahub.protocol;

public class OtaEvent {
    public static class OtaUpdateEvent {
        String filePath;

        public OtaUpdateEvent(String path) {
            filePath = path;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public static class OtaResult {
        ResultCode resultCode;
        ProgressInfo progress;

        /**
         * Nothing checks the arguments, so either one may be null. Note that the code comes first
         * and the progress second.
         */
        public OtaResult(ResultCode code, ProgressInfo info) {
            progress = info;
            resultCode = code;
        }

        public ProgressInfo getInfo() {
            return progress;
        }

        public ResultCode getResultcode() {
            return resultCode;
        }
    }

    public enum ResultCode {
        RESULT_SUCCESS, RESULT_UPDATING, ERR_NOT_SUPPORT_OTA, ERR_OTHER, ERR_FILE_NOT_EXIST, ERR_NOT_CONNECT
    }

    public static class ProgressInfo {
        int persent;
        int speed;
        int time;

        public ProgressInfo(int persent, int speed, int time) {
            this.persent = persent;
            this.speed = speed;
            this.time = time;
        }

        public int getPersent() {
            return persent;
        }

        public int getSpeed() {
            return speed;
        }

        public int getTime() {
            return time;
        }
    }
}
