/*
 * Runs mPOS record-storage and file-download commands on background threads and returns each
 * result through CallBackOtherInterface. Each request method starts a thread that makes one
 * blocking adapter call, wraps the result in a Message coded from 801 to 805 and sends it to the
 * singleton's Handler, which calls the matching callback method. The static callback is replaced
 * on every createOtherRequest call and is shared by all pending requests.
 */
package com.dorvovan.oaf.apiv2impl;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.CallBackOtherInterface;
import com.dorvovan.oaf.apiv2.RequestOhterInterface;
import com.dorvovan.oaf.datahub.device.mpos.GetRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecord;
import com.dorvovan.oaf.datahub.device.mpos.ResultRecordCount;
import com.dorvovan.oaf.datahub.device.mpos.WriteRecord;

/**
 * 该类实现是{@link RequestOhterInterface}定义的接口
 * <p>
 * 接口描述：其他辅助功能操作指令
 */
public class OtherRequestImpl implements RequestOhterInterface {
    /**
     * Shared by all callers, so the latest createOtherRequest call decides where pending results
     * are delivered.
     */
    private static CallBackOtherInterface callback;

    /**
     * The first call triggers OtherHolder initialisation, which creates the Handler on this
     * thread, so the thread needs a Looper.
     */
    public static RequestOhterInterface createOtherRequest(CallBackOtherInterface otherCallBack) {
        callback = otherCallBack;
        return OtherRequestImpl.OtherHolder.instance;
    }

    static class OtherHolder {
        private static OtherRequestImpl instance = new OtherRequestImpl();
    }

    /**
     * Dispatches on the creating thread's Looper. A missing object becomes null for the record
     * results and -1 for the int statuses.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 801:
                    if (msg.obj == null) {
                        callback.onReceiveGetRecordCount(null);
                    } else {
                        callback.onReceiveGetRecordCount((ResultRecordCount) msg.obj);
                    }
                    break;
                case 802:
                    if (msg.obj == null) {
                        callback.onReceiveGetRecord(null);
                    } else {
                        callback.onReceiveGetRecord((ResultRecord) msg.obj);
                    }
                    break;
                case 803:
                    if (msg.obj == null) {
                        callback.onReceiveWriteRecord(-1);
                    } else {
                        callback.onReceiveWriteRecord((int) msg.obj);
                    }
                    break;
                case 804:
                    if (msg.obj == null) {
                        callback.onReceiveDeleteRecord(-1);
                    } else {
                        callback.onReceiveDeleteRecord((int) msg.obj);
                    }
                    break;
                case 805:
                    if (msg.obj == null) {
                        callback.onReceiveDownloadFile(-1);
                    } else {
                        callback.onReceiveDownloadFile((int) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * 获取记录数量
     */
    @Override
    public void requestGetRecordCount() {
        // A new thread per request keeps the blocking adapter call off the caller's thread;
        // nothing orders concurrent requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before the blocking call and sent afterwards, so onReceiveGetRecordCount
                // runs on the Handler's thread.
                Message msg = handler.obtainMessage();
                ResultRecordCount result = MposInstructApi.getDefaultAdapter().getRecordCount();
                msg.what = 801;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 获取记录数据
     */
    @Override
    public void requestGetRecord(final int recordIndex, final GetRecord recordData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // recordIndex and recordData are forwarded unchanged; the ResultRecord or null is
                // delivered through code 802.
                ResultRecord result = MposInstructApi.getDefaultAdapter().getRecord(recordIndex, recordData);
                msg.what = 802;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 写入记录
     */
    @Override
    public void requestWriteRecord(final WriteRecord recordData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The int status is autoboxed into msg.obj and reaches onReceiveWriteRecord
                // through code 803.
                int ret = MposInstructApi.getDefaultAdapter().writeRecord(recordData);
                msg.what = 803;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 删除记录
     */
    @Override
    public void requestDeleteRecord(final int recordIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The record index goes to the adapter without range checks, and its int status is
                // delivered through code 804.
                int ret = MposInstructApi.getDefaultAdapter().deleteRecord(recordIndex);
                msg.what = 804;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 下载文件
     */
    @Override
    public void requestDownloadFile(final int type, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The download runs to completion on this thread before code 805 is sent, so
                // onReceiveDownloadFile only reports the final status.
                int result = MposInstructApi.getDefaultAdapter().onDownloadFile(type, fileName);
                msg.what = 805;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }


}
