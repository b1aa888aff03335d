package com.dorvovan.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file whole or packet by packet (packet numbers start at 1).
 */
public class FileOperation {

    public static int getFileSizes(File f) {
        return (int) f.length();
    }

    /** The whole file at the bean's path; null when it cannot be read. */
    public static byte[] readFileByByte(FileBean f) {
        try {
            return java.nio.file.Files.readAllBytes(new File(f.getFilePath()).toPath());
        } catch (IOException e) {
            LogUtils.error("readFileByByte {} failed", f.getFilePath(), e);
            return null;
        }
    }

    /** len bytes of packet packetNo, packets 1024 bytes apart. */
    public static byte[] readFileByRandomAccess(FileBean f, int packetNo, int len) {
        return readFileByRandomAccess(f, packetNo, len, 1024);
    }

    /** len bytes at (packetNo - 1) * packetSize; bytes past the end of the file are 0; null when it cannot be read. */
    public static byte[] readFileByRandomAccess(FileBean f, int packetNo, int len, int packetSize) {
        byte[] out = new byte[len];
        try (RandomAccessFile raf = new RandomAccessFile(f.getFilePath(), "r")) {
            raf.seek((long) (packetNo - 1) * packetSize);
            int pos = 0;
            int n;
            while (pos < len && (n = raf.read(out, pos, len - pos)) > 0) {
                pos += n;
            }
            return out;
        } catch (IOException e) {
            LogUtils.error("readFileByRandomAccess {} failed", f.getFilePath(), e);
            return null;
        }
    }
}
