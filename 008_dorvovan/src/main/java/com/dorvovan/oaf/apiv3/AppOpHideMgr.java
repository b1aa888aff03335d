/*
 * Wraps the system service's asynchronous install and uninstall in blocking calls. Each method
 * starts the request with a binder observer, waits on a one-count latch for its callback, and
 * turns the reported code into a boolean. Success needs both the callback within the timeout and a
 * code of 1; a timeout, any other code or any exception gives false.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Silent install and uninstall through the system service. Both calls block until the service
 * reports the result, so they run off the main thread.
 */
final class AppOpHideMgr {

    /** The system service's success code. */
    private static final int SERVICE_SUCCESS = 1;
    /**
     * Upper bound on each wait; once it passes, the method returns false even if the service
     * finishes later.
     */
    private static final long WAIT_SECONDS = 60;

    private AppOpHideMgr() {
    }

    static boolean installHideApp(Context context, String apkPath) {
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the anonymous observer can store the code; MIN_VALUE marks that no
        // callback has arrived yet.
        final int[] code = {Integer.MIN_VALUE};
        try {
            SystemServiceBinder.getInstance().getAppManager().installApp(apkPath, new IAppInstallObserver.Stub() {
                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("installHideApp returnCode = {}", returnCode);
                    code[0] = returnCode;
                    latch.countDown();
                }
            }, context.getPackageName());
            // await returns false on timeout and the && stops there, so the stored code is read
            // only after countDown has run.
            return latch.await(WAIT_SECONDS, TimeUnit.SECONDS) && code[0] == SERVICE_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean unInstallHideApp(Context context, String packageName) {
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] code = {Integer.MIN_VALUE};
        try {
            SystemServiceBinder.getInstance().getAppManager().uninstallApp(packageName, new IAppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String pkg, int returnCode, String msg) {
                    LogUtils.debug("unInstallHideApp returnCode = {}", returnCode);
                    code[0] = returnCode;
                    latch.countDown();
                }
            });
            return latch.await(WAIT_SECONDS, TimeUnit.SECONDS) && code[0] == SERVICE_SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
