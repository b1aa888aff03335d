package com.dorvovan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Firmware packet reads, DES, the PIN buffer and the log format. */
@RunWith(RobolectricTestRunner.class)
public class CommonToolsTest {

    @Test
    public void firmwarePacketsAreReadAtTheirOffset() throws Exception {
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7 + 1);
        }
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        FileBean bean = new FileBean();
        bean.setFilePath(file.getPath());

        assertEquals(2500, FileOperation.getFileSizes(file));
        assertArrayEquals(Arrays.copyOfRange(content, 2048, 2500), FileOperation.readFileByRandomAccess(bean, 3, 452));
        assertArrayEquals(Arrays.copyOfRange(content, 512, 1024), FileOperation.readFileByRandomAccess(bean, 2, 512, 512));
        // the last full-size block is padded with zeros past the end of the file
        assertArrayEquals(Arrays.copyOfRange(content, 2048, 3072), FileOperation.readFileByRandomAccess(bean, 3, 1024));
    }

    @Test
    public void desAndTripleDes() {
        byte[] expected = ByteUtils.hexString2ByteArray("8CA64DE9C1B123A7");
        assertArrayEquals(expected, Des.des_crypt(new byte[8], new byte[8]));
        assertArrayEquals(expected, Des.trides_crypt(new byte[16], new byte[8]));
        byte[] k1k2 = ByteUtils.hexString2ByteArray("0123456789ABCDEFFEDCBA9876543210");
        assertArrayEquals(ByteUtils.hexString2ByteArray("1A4D672DCA6CB335"),
                Des.trides_crypt(k1k2, ByteUtils.hexString2ByteArray("0123456789ABCDEF")));
    }

    @Test
    public void pinBufferBackspace() {
        AutoIncreaseBuffer buffer = new AutoIncreaseBuffer();
        buffer.backspace();
        buffer.write('1');
        buffer.write('2');
        buffer.backspace();
        assertArrayEquals(new byte[]{'1'}, buffer.toByteArray());
    }

    @Test
    public void logFormat() {
        ShadowLog.clear();
        LogUtils.debug("a={} b={}", 1, "x");
        LogUtils.error("boom", new IllegalStateException("bad state"));
        LogUtils.debug(null);
        LogUtils.info("x {} {}", new Object[]{"p", "q"});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals("a=1 b=x", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("boom\njava.lang.IllegalStateException: bad state"));
        assertEquals("x p q", logs.get(3).msg);
    }
}
