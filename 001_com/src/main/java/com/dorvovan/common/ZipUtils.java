/*
 * Unpacks a firmware zip and then finds the firmware file inside it. unzipFile writes each entry
 * under destDir. getDownLoadFilePath then walks the unpacked tree in sorted path order through
 * listFiles and picks a file by machine code, or else the single .bin file.
 */
package com.dorvovan.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /** Unpacks the zip into destDir (created when missing); false on failure. */
    public static boolean unzipFile(String zipPath, String destDir) {
        File dest = new File(destDir);
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The trailing separator keeps a sibling such as /a/unzip2 from passing the prefix
            // test for /a/unzip: an entry named ../unzip2/f resolves to /a/unzip2/f, which does
            // not start with "/a/unzip/".
            String destPath = dest.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    // Stops at the first entry that resolves outside destDir; entries already
                    // written stay on disk.
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent directories are made here because a zip need not list directory entries
                // before the files inside them.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LogUtils.error("unzipFile {} failed", zipPath, e);
            return false;
        }
    }

    /**
     * Path of the unpacked firmware file for machineCode: the first file (by path, in dir or below)
     * whose name contains it (case-insensitive), else the only .bin file; "" when none.
     */
    public static String getDownLoadFilePath(String dir, String machineCode) {
        java.util.List<File> files = new java.util.ArrayList<File>();
        listFiles(new File(dir), files);
        java.util.List<String> bins = new java.util.ArrayList<String>();
        for (File f : files) {
            String name = f.getName().toLowerCase();
            // The first match in sorted order wins at once, and .bin files seen before it are
            // ignored.
            if (machineCode != null && !machineCode.isEmpty() && name.contains(machineCode.toLowerCase())) {
                return f.getPath();
            }
            if (name.endsWith(".bin")) {
                bins.add(f.getPath());
            }
        }
        // Zero .bin files, or two or more, give "".
        return bins.size() == 1 ? bins.get(0) : "";
    }

    private static void listFiles(File dir, java.util.List<File> out) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read, so a
        // missing dir gives an empty list.
        if (files == null) {
            return;
        }
        // Sorting by path makes the match order the same on every run.
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                listFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }
}
