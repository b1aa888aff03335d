/*
 * Keeps a per-package record of package name, SDK version and two optional rfu1/rfu2 strings in a
 * JSON file at a fixed path. getInfoStore hands out a fresh InfoStore on each call, and every
 * InfoStore reads and writes the same file without keeping state between calls. saveInfo is a
 * read-modify-write: it calls loadInfos, drops the entry with the same package name, appends the
 * new entry and rewrites the whole file as an object holding one SmartSDKInfo array. loadInfos
 * parses that shape back into InfoEntry objects. getSdkVersion returns a constant string that
 * nothing here writes into the store.
 */
package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class SmartSdkInfo {

    /**
     * Callers that want this version stored must put it into an InfoEntry themselves and pass it
     * to saveInfo.
     */
    String getSdkVersion() {
        return "3.02.001";
    }


    InfoStore getInfoStore() {
        return new InfoStore();
    }

    class InfoStore {
        /**
         * Both saveInfo and loadInfos use this absolute path. Neither method creates the parent
         * directory, so a missing directory makes the write fail with an IOException that is only
         * printed.
         */
        private String infoPath = "/private/config/DorvovanSmartSDKInfo.txt";

        /**
         * These key names are shared by the writer and the reader. If one is renamed, files
         * written earlier lose that field on read, because unknown keys are skipped. Renaming
         * listKey makes loadInfos return an empty list.
         */
        private final String listKey = "SmartSDKInfo";
        private final String packageNameKey = "packageName";
        private final String sdkVersionKey = "sdkVersion";
        private final String rfu1Key = "rfu1";
        private final String rfu2Key = "rfu2";


        /**
         * Rejects a null entry, or one with an empty package name or version, without touching the
         * file. Example: the file holds A/1.0 then B/2.0. Saving A/1.1 removes A and appends
         * A/1.1, so the file is written as B/2.0 then A/1.1, and an updated package moves to the
         * end.
         */
        void saveInfo(InfoEntry infoEntry) {
            if (infoEntry == null || TextUtils.isEmpty(infoEntry.getPackageName()) || TextUtils.isEmpty(infoEntry.getSdkVersion())) {
                LogUtils.error("parameter error");
                return;
            }

            // A null result (no file, or a read or syntax error) and an empty list both lead to a
            // new list. When the old file cannot be read, the rewrite below therefore replaces its
            // contents with only the new entry.
            List<InfoEntry> list = loadInfos();
            // replace an existing entry of the same package
            if (list != null && list.size() != 0) {
                for (InfoEntry item : list) {
                    if (item.getPackageName().equals(infoEntry.getPackageName())) {
                        // Removing an element inside the for-each works only because the loop
                        // breaks right after. saveInfo never writes two entries for one package,
                        // so one removal is enough.
                        list.remove(item);
                        break;
                    }
                }
            } else {
                list = new ArrayList<>();
            }

            list.add(infoEntry);
            LogUtils.debug("info list size:{}", list.size());

            FileOutputStream fos = null;
            try {
                LogUtils.debug("path:{}", infoPath);

                File file = new File(infoPath);

                // The old file is deleted and recreated so the write below starts from an empty
                // file instead of appending to the old content.
                if (file.exists()) {
                    boolean success = file.delete();
                    LogUtils.debug("file delete:{}", success);

                    success = file.createNewFile();
                    LogUtils.debug("file create:{}", success);
                }

                fos = new FileOutputStream(file);
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
                writer.beginObject();
                writer.name(listKey);
                writer.beginArray();

                for (int i = 0; i < list.size(); i++) {
                    writer.beginObject();

                    InfoEntry infoItem = list.get(i);
                    writer.name(packageNameKey).value(infoItem.getPackageName());
                    writer.name(sdkVersionKey).value(infoItem.getSdkVersion());
                    // Null or empty rfu values are left out rather than written as empty strings,
                    // so they read back as null.
                    if (!TextUtils.isEmpty(infoItem.getRfu1())) {
                        writer.name(rfu1Key).value(infoItem.getRfu1());
                    }
                    if (!TextUtils.isEmpty(infoItem.getRfu2())) {
                        writer.name(rfu2Key).value(infoItem.getRfu2());
                    }

                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();

                // Only fos is closed in finally, and closing it does not flush the
                // OutputStreamWriter's buffer. This flush is what pushes the encoded JSON into the
                // file.
                writer.flush();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Returns null when the file is missing or an I/O or JSON syntax error occurs. Returns an
         * empty list when there is no SmartSDKInfo array, and otherwise one InfoEntry per array
         * object. Unknown keys are skipped at both the outer and the entry level.
         */
        List<InfoEntry> loadInfos() {
            File file = new File(infoPath);
            if (!file.exists()) {
                return null;
            }

            try {
                InputStream in = new FileInputStream(file);
                int len;
                byte[] data;
                try {
                    // available() is used as the file size, and read() is called once to fill the
                    // buffer. The count it returns is only logged.
                    len = in.available();
                    data = new byte[len];
                    len = in.read(data);
                } finally {
                    in.close();
                }

                LogUtils.debug("len=" + len);

                // Decodes with the platform default charset, which is UTF-8 on Android and so
                // matches the UTF-8 writer in saveInfo.
                String json = new String(data);

                StringReader stringReader = new StringReader(json);
                JsonReader reader = new JsonReader(stringReader);

                List<InfoEntry> rs = new ArrayList<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (listKey.equals(key)) {
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                reader.beginObject();

                                // Fields missing from the stored object stay null on the entry.
                                InfoEntry infoEntry = new InfoEntry();

                                while (reader.hasNext()) {
                                    key = reader.nextName();
                                    if (packageNameKey.equals(key)) {
                                        infoEntry.setPackageName(reader.nextString());
                                    } else if (sdkVersionKey.equals(key)) {
                                        infoEntry.setSdkVersion(reader.nextString());
                                    } else if (rfu1Key.equals(key)) {
                                        infoEntry.setRfu1(reader.nextString());
                                    } else if (rfu2Key.equals(key)) {
                                        infoEntry.setRfu2(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }

                                rs.add(infoEntry);

                                reader.endObject();
                            }
                        } catch (IllegalStateException e) {
                            // A wrong-shaped array element, such as a bare string where an object
                            // is expected, makes beginObject throw IllegalStateException. The
                            // entries parsed so far are returned, and the rest of the file is
                            // ignored.
                            LogUtils.error("read error");
                            return rs;
                        }

                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();

                return rs;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Plain holder for one stored record. packageName is the key saveInfo matches on when it
     * replaces a record.
     */
    class InfoEntry {
        private String packageName;
        private String sdkVersion;
        private String rfu1;
        private String rfu2;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public void setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }

}
