package com.dorvovan.common;

import java.io.File;

/**
 * File and directory helpers.
 */
public class FileUtils {

    /** Deletes a file or a directory with everything in it. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    /** Moves the files of from into to (created when missing), then removes from. */
    public static boolean moveDir(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (!src.isDirectory() || (!dest.isDirectory() && !dest.mkdirs())) {
            return false;
        }
        boolean ok = true;
        File[] children = src.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(dest, child.getName());
                if (child.isDirectory()) {
                    ok &= moveDir(child.getPath(), target.getPath());
                } else {
                    target.delete();
                    ok &= child.renameTo(target);
                }
            }
        }
        return ok && deleteDir(src);
    }
}
