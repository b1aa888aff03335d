package com.dorvovan.oaf.apiv3.device.pinpad;

import com.obmelio.ddiinterface.Ddi;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the master-key loader on a serial line (the far end is a key-loading tool; its
 * protocol is not part of the SDK). The simulated tool offers keys through {@link #offer}; byCom
 * waits for one and stores it in the driver's key store as the tool's loader would.
 */
public class ImportMkey {

    private static final LinkedBlockingQueue<Object[]> offered = new LinkedBlockingQueue<>();
    private static final Object[] CANCEL = new Object[0];

    private final boolean isSm4;
    private volatile boolean cancelled;

    public ImportMkey(boolean isSm4) {
        this.isSm4 = isSm4;
    }

    /** The loading tool sends a master key for slot index. */
    public static void offer(int index, byte[] key) {
        offered.add(new Object[]{index, key.clone()});
    }

    /** Waits up to timeout seconds for a key: 0 stored, -2 timeout, -3 cancelled, else the driver's code. */
    public int byCom(int port, int timeout) {
        try {
            long end = System.currentTimeMillis() + timeout * 1000L;
            while (!cancelled) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return -2;
                }
                Object[] k = offered.poll(Math.min(left, 100), TimeUnit.MILLISECONDS);
                if (k == null || k == CANCEL) {
                    continue;
                }
                int index = (Integer) k[0];
                byte[] key = (byte[]) k[1];
                int alg = isSm4 ? 3 : (key.length == 8 ? 0 : key.length == 16 ? 1 : 2);
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_update_mk(alg, index, key, key.length);
                Ddi.ddi_innerkey_close();
                return ret;
            }
            return -3;
        } catch (InterruptedException e) {
            return -3;
        }
    }

    public void cancel() {
        cancelled = true;
        offered.add(CANCEL);
    }
}
