/*
 * Sends one frame through the current DataWriter with retries and a timeout, and reports the
 * outcome as L1WriteDone or L1WriteFail. write stages the data and subscribes to a fresh
 * BehaviorSubject whose START value triggers the first send. L0WriteFail events push NEXT to
 * resend, and L0WriteDone completes the subject. setWriter must be called before write.
 */
package oaf.datahub.aio;

import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.fenvivio.EventWrite;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class WriteController {
    public static int logPrefix = 1;
    /**
     * Counts log lines within one write; write resets it to 0.
     */
    private int sequence;
    private int retryCount;
    private DataWriter writer;
    private BehaviorSubject<WriteState> stateSubject = BehaviorSubject.create(WriteState.START);
    public WriteController(){

    }
    public void setWriter(DataWriter writer) {
        this.writer = writer;
    }

    public void write(byte[] data){
        reset();
        LogUtils.trace("[{}-{}]. set write data:{}", logPrefix, sequence++, Arrays.toString(data));
        writer.setData(data);
        subscribeTimeout();
    }
    public void onEventBackgroundThread(EventWrite.L0WriteDone done){
        // Completing the subject ends its subscription, so the 2000 ms timeout cannot fire
        // afterwards.
        stateSubject.onCompleted();
        LogUtils.trace("[{}-{}]. send Event: L1WriteDone", logPrefix, sequence++);
        EventBus.getDefault().post(new EventWrite.L1WriteDone());
    }

    /**
     * on write failure, retries until 3 attempts have failed
     * @param fail
     */
    public void onEventBackgroundThread(EventWrite.L0WriteFail fail){
        LogUtils.warn("[{}-{}]. write operation was initiated fail, retry {}th time(s)", logPrefix, sequence++, retryCount);
        retryCount++;
        // Example: the first two failures bring retryCount to 1 and 2, each triggering a resend;
        // the third failure reaches 3 and ends the write with L1WriteFail.
        if(retryCount >= 3) {
            stateSubject.onError(new RuntimeException("had tried 3 times"));
        } else {
            stateSubject.onNext(WriteState.NEXT);
        }
    }

    /**
     * resets retryCount and sequence before a new write
     */
    private void reset() {
        this.sequence = 0;
        this.retryCount = 0;
    }
    private void subscribeTimeout(){
        stateSubject = BehaviorSubject.create(WriteState.START);
        // Every emission, the START replayed on subscribe and each NEXT, calls writer.send; if
        // 2000 ms pass with no emission and no completion, the timeout errors and L1WriteFail is
        // posted.
        stateSubject.asObservable()
                .timeout(2000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<WriteState>() {
                               @Override
                               public void call(WriteState state) {
                                   if(writer.send()) {
                                       LogUtils.trace("[{}-{}]. write operation was initiated successfully", logPrefix, sequence++);
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                LogUtils.error("WriteL1 onError", throwable);
                                LogUtils.trace("[{}-{}]. send Event: L1WriteFail", logPrefix, sequence++);
                                EventBus.getDefault().post(new EventWrite.L1WriteFail());
                            }
                        });
    }

    enum WriteState {START, NEXT}
}
