/*
 * Runs a queued request and response exchange with a device over EventBus, sending one RequestData
 * at a time in frames tagged with a one-byte PID. Each attempt is a BehaviorSubject of State whose
 * emissions drive handleState, which writes the frame, tracks waiting and sends ACKs. When the
 * subject completes, an InstructionPacket with the response is posted and the next request starts.
 * Write-done, write-fail and read-done events from the link layer advance, fail or complete the
 * subject, and a failed attempt calls doProcess again until MAX_TRIES is passed, after which an
 * empty response is posted. The fields instruction, respond, tryCount and pendingWrites are reset
 * per request, while pid carries over between requests.
 */
package oaf.datahub.session;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oaf.datahub.aio.RssiReader;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;
import oaf.datahub.protocol.InstructionPacket;

import org.fenvivio.EventRSSI;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

public class SessionManager {

    /**
     * The state subject times out if it emits nothing for this many seconds after its last state,
     * and that timeout starts another attempt.
     */
    private final int TIMEOUT_SECONDS = 30;
    /**
     * Each data write starts an ACK timer of this length, except on the last try.
     */
    private final int ACK_TIMEOUT_MS = 2*1000;
    /**
     * Once tryCount passes this value the request is given up; a successful ACK also sets tryCount
     * to this value so that no further resend happens.
     */
    private final int MAX_TRIES = 3;

    /**
     * States fed to stateSubject; handleState acts on each of them as it is emitted.
     */
    enum State {
        START,
        WAIT_ACK,
        WAIT_DATA,
        WAIT_ACK_ERROR,
        SEND_ACK_ERROR,
        SEND_ACK,
    }

    /**
     * Created anew for each attempt; completing it posts the result, and failing it ends the
     * attempt.
     */
    private BehaviorSubject<State> stateSubject;
    /**
     * Only its completion, triggered by an ACK frame, or its timeout matters; no value is ever
     * emitted.
     */
    private AsyncSubject<State> ackSubject = AsyncSubject.create();

    private int tryCount;
    /**
     * Data writes finished but not yet answered by an ACK frame, counted per request.
     */
    private int pendingWrites;
    // 0x00 ~ 0xff
    private int pid = 0x00;
    private int logIndex;

    private LinkedList<RequestData> requestQueue;
    private volatile boolean busy = false;
    private byte[] instruction;
    private byte[] params;
    /**
     * Stays null until a data frame or a reset ACK supplies it, so a completion without one posts
     * null.
     */
    private byte[] respond;

    private RssiReader listener;

    private PackageUtils packageUtils;

    public void setPackageUtils(PackageUtils packageUtils) {
        this.packageUtils = packageUtils;
    }

    public void setListener(RssiReader listener) {
        this.listener = listener;
    }

    public SessionManager() {
        requestQueue = new LinkedList<>();
    }

    /**
     * 连续发送时，把新指令加入到队列，在旧的指令完成后，执行新的指令
     */
    public synchronized void onEventBackgroundThread(RequestData data) {
        requestQueue.add(data);
        // A new request starts at once only when nothing is running; otherwise it waits in the
        // queue until the current one completes or gives up.
        if(stateSubject==null||!busy){
            processNextRequest();
        }
    }

    private synchronized void processNextRequest() {
        RequestData data = requestQueue.poll();
        // An empty queue clears busy so the next arriving request is processed immediately.
        if(data==null){
            busy = false;
            return;
        }
        busy=true;
        // Resets the fields before the new instruction and params are copied in; in the other
        // order the reset would blank them.
        resetSessionState();
        instruction = data.getInstruction();
        params = data.getParams();
        LogUtils.trace("[{}]. receive Event: RequestData:{}.", logIndex++, Arrays.toString(instruction));
        doProcess();
    }

    private void doProcess() {
        tryCount++;
        LogUtils.debug("doProcess pid {}, {}th times.", getPid(), tryCount);
        // tryCount goes 1, 2, 3 on the attempts; the fourth call sees 4 > 3, advances pid, posts
        // an empty response and moves on.
        if (tryCount > MAX_TRIES) {
            // 递增包索引
            incrementPid();
            // 发送操作失败. 让观察者自己处理后续逻辑
            EventBus.getDefault().post(new InstructionPacket(instruction, new byte[]{}));
            // 同时立即执行下一个指令
            processNextRequest();
            return;
        }
        // A BehaviorSubject replays START to the new subscriber, so subscribing immediately sends
        // the frame.
        stateSubject = BehaviorSubject.create(State.START);
        stateSubject.asObservable().timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).subscribe(new Action1<State>() {
            @Override
            public void call(State state) {
                LogUtils.trace("doNext:{}.", state);
                handleState(state);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogUtils.error("onError {}.", throwable.toString());
                // Only a timeout retries here, because every other error raised by this class is
                // followed by its own call to doProcess.
                if (throwable instanceof TimeoutException) {
                    doProcess();
                }
            }
        }, new Action0() {
            @Override
            public void call() {
                LogUtils.debug("onComplete.");
                LogUtils.debug("Session instruction={},", instruction);
                LogUtils.debug("Session respond={},", respond);
                EventBus.getDefault().post(new InstructionPacket(instruction, respond));
                processNextRequest();
            }
        });
    }

    private void handleState(State state) {
        switch (state) {
            case START:
                // The frame uses the current pid, which advances only after this request's ACK is
                // sent or after it is given up.
                byte[] sendData = packageUtils.genRequestData(getPid(),instruction, params);
                LogUtils.debug("[{}]. send data: \n{}", logIndex++, ByteUtils.byteArray2HexStringWithSpace(sendData));
                EventBus.getDefault().post(new EventWrite.Data2Write(sendData, EventWrite.TYPE.Data));
                break;
            case WAIT_ACK:
                // waitStartTime first holds the time the ACK wait began; WAIT_DATA then replaces
                // it with the elapsed milliseconds, which the RSSI handler logs.
                waitStartTime = System.currentTimeMillis();
                break;
            case WAIT_DATA:
                if(null!=listener){
                    waitStartTime = System.currentTimeMillis()-waitStartTime;
                    listener.readRssi();
                }
                break;
            case SEND_ACK:
                sendAck(true);
                break;
            case SEND_ACK_ERROR:
                sendAck(false);
                break;
        }
    }

    private long waitStartTime;

    public void onEventMainThread(EventRSSI e){
        // Maps a dBm reading to a positive scale, e.g. -60 gives 2*40 = 80, and -100 gives 0.
        int r = 2*(e.getRssi()+100);
        LogUtils.debug("{}/{}", waitStartTime, r);
    }

    public void onEventBackgroundThread(EventWrite.L2WriteDone event) {
        LogUtils.debug("[{}]. receive Event: L2WriteDone", logIndex++);
        switch (event.type) {
            case Ack:
                // A negative ACK ends this attempt without a result.
                if (stateSubject.getValue() == State.SEND_ACK_ERROR) {
                    stateSubject.onError(new RuntimeException("Sent ACK error, try send again:" + tryCount));
                    doProcess();
                    break;
                }
                // Our positive ACK has been written, so the exchange is done, and completion posts
                // instruction and respond.
                stateSubject.onCompleted();
                break;
            case Data:
                pendingWrites++;
                // 如果状态已经变为收到数据时，直接返回
                if (stateSubject.hasValue() && stateSubject.getValue() == State.WAIT_DATA) {
                    return;
                }
                stateSubject.onNext(State.WAIT_ACK);
                // 如果重试次数已经达到最大次数，就不用再用定时器机制了，因为没有重试了
                if (tryCount == MAX_TRIES) {
                    LogUtils.debug("[{}]. had receive ack ok, or last try!", logIndex++);
                    return;
                }
                LogUtils.debug("[{}]. start receive ack timer: {}ms", logIndex++, ACK_TIMEOUT_MS);
                // A fresh timer is made for each data write; if it expires, the attempt fails and
                // is resent.
                ackSubject = AsyncSubject.create();
                ackSubject.asObservable().timeout(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS).subscribe(
                        // no op
                        new Action1<State>() {@Override public void call(State state) {}},
                        new Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                // A RuntimeException is not a timeout, so the subscriber's error
                                // handler won't retry; doProcess is called directly.
                                stateSubject.onError(new RuntimeException("Receive ACK timeout, try send again:" + tryCount));
                                doProcess();
                            }
                        });
                break;
        }
    }

    private Subscription retrySubscription;
    /**
     * L2WriteFail 发生后 会自动重试
     */
    public void onEventBackgroundThread(EventWrite.L2WriteFail event) {
        LogUtils.debug("[{}]. receive Event: L2WriteFail, onCompleted", logIndex++);
        // Fails the attempt, then resends after 200 ms; the subscription is kept so that a later
        // successful ACK can cancel the resend.
        stateSubject.onError(new RuntimeException("L2WriteFail, try send again:" + tryCount));
        retrySubscription = Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override public void call(Long tick) {
                doProcess();
            }
        });
    }


    /**
     * 1. 只接收 一起的指令 回来的数据 2. 收到 ack 确认帧时 如果 是 ack==success则表示数据帧发送成功 停止定时器即可
     */
    public void onEventBackgroundThread(EventRead.L1ReadDone event) {
        byte[] data = event.getData();
        LogUtils.debug("msg package = \n{}", ByteUtils.byteArray2HexStringWithSpace(data));
        // Frames too short to hold bytes up to index 11 and the payload are dropped.
        if(data.length < 15){
            return;
        }
        // A reset sent past the queue (DatahubInit.requestResetMpos) is no exchange of the session:
        // its answer goes to the dispatcher as it comes.
        if(data[8] == 0x00 && data[10] == PackageUtils.CMD_DEVICE_RESET_MPOS[0] && data[11] == PackageUtils.CMD_DEVICE_RESET_MPOS[1]
                && !Arrays.equals(instruction, PackageUtils.CMD_DEVICE_RESET_MPOS)){
            EventBus.getDefault().post(new InstructionPacket(PackageUtils.CMD_DEVICE_RESET_MPOS, packageUtils.extractRespondData(data)));
            return;
        }
        // The byte is masked because getPid casts to a signed byte, e.g. pid 200 travels as -56,
        // and -56 & 0xff is 200.
        if((data[9] & 0xff) != pid ){
            LogUtils.error("pid {},recv pid {},recv err pid",pid,data[9]);
            return;
        }

        // Byte 8 is the frame type: 0x00 carries data, 0x01 carries an ACK status in bytes 10 and
        // 11.
        switch (data[8]) {
            // Data
            case 0x00:
                // Bytes 10 and 11 echo the command; data for any other command is ignored.
                if( (data[10] != instruction[0]) || (data[11] != instruction[1])){
                    LogUtils.error("recv err cmd");
                    return;
                }
                if(!packageUtils.verifyFrame(data)){
                    LogUtils.error("verifyFrame err");
                    // A frame that fails verification gets a negative ACK, and when that write
                    // finishes the attempt is retried.
                    stateSubject.onNext(State.SEND_ACK_ERROR);
                    break;
                }
                LogUtils.debug("start send ack {},{},{}",stateSubject.hasThrowable(), stateSubject.hasCompleted(),stateSubject.hasObservers());
                // If the attempt already failed, for example through an ACK timeout or a write
                // failure, the data is still accepted: a new subject starting at SEND_ACK with the
                // same handlers sends the ACK and later completes normally.
                if (stateSubject.hasThrowable()){
                    stateSubject = BehaviorSubject.create(State.SEND_ACK);
                    stateSubject.asObservable().timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).subscribe(new Action1<State>() {
                        @Override
                        public void call(State state) {
                            LogUtils.trace("doNext:{}.", state);
                            handleState(state);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            LogUtils.error("onError {}.", throwable.toString());
                            if (throwable instanceof TimeoutException) {
                                doProcess();
                            }
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            LogUtils.debug("onComplete.");
                            LogUtils.debug("Session instruction={},", instruction);
                            LogUtils.debug("Session respond={},", respond);
                            EventBus.getDefault().post(new InstructionPacket(instruction, respond));
                            processNextRequest();
                        }
                    });
                } else {
                    stateSubject.onNext(State.SEND_ACK);
                }
                // Stored here and posted when the subject completes after our ACK write finishes.
                setRespond(packageUtils.extractRespondData(data));
                break;
            // Ack
            case 0x01:
                LogUtils.debug("[{}]. end receive ack timer completed", logIndex++);
                // Completing the AsyncSubject ends its stream, which stops the 2 s timer.
                ackSubject.onCompleted();
                EventBus.getDefault().post(new EventWrite.CancelWrite());
                pendingWrites--;
                LogUtils.debug("Received ACK Status: {} {}", (char) data[10], (char) data[11]);
                if (data[10] == PackageUtils.ERROR_SUCCESS[0] && data[11] == PackageUtils.ERROR_SUCCESS[1]){
                    // After this, a later timeout calls doProcess, which sees tryCount 4 > 3 and
                    // gives up instead of resending; the L2WriteDone handler also skips the ACK
                    // timer.
                    tryCount = MAX_TRIES;
                    if (retrySubscription != null && !retrySubscription.isUnsubscribed()){
                        LogUtils.debug("取消重发");
                        retrySubscription.unsubscribe();
                    }
                    // The reset command gets no data frame back, so a successful ACK alone
                    // finishes it.
                    if(instruction[0] == PackageUtils.CMD_DEVICE_RESET_MPOS[0] && instruction[1] == PackageUtils.CMD_DEVICE_RESET_MPOS[1]){
                        // Its answer is the success status of that ACK.
                        setRespond(new byte[]{0x00});
                        stateSubject.onCompleted();
                    }else{
                        stateSubject.onNext(State.WAIT_DATA);
                    }
                } else {
                    // Resends only once no other write is still waiting for its ACK; until then the
                    // attempt stays open so its timeout can still retry.
                    if (pendingWrites <= 0) {
                        stateSubject.onError(new RuntimeException("Receive ACK Error Status, try send again:" + tryCount));
                        doProcess();
                    }
                }
                break;
        }
    }

    private void setRespond(byte[] extractRespondData) {
        respond = extractRespondData;
    }

    private void resetSessionState() {
        // Starts at 0 so the first doProcess makes it 1.
        tryCount = 0;
        logIndex = 0;
        pendingWrites = 0;
        instruction = new byte[0];
        params = new byte[0];
        respond = null;
    }

    private void sendAck(boolean success) {
        // The ACK carries the current pid; advancing it afterwards gives the next request a new
        // PID.
        byte[] ack = packageUtils.newRespondFrameACK(getPid(), success);
        incrementPid();
        LogUtils.debug("send ACK: \n{}.", ByteUtils.byteArray2HexStringWithSpace(ack));
        EventBus.getDefault().post(new EventWrite.Data2Write(ack, EventWrite.TYPE.Ack));
    }

    // region PID
    /**
     * For every message, MPOS should provide a PID\n --> Monotonically increasing, 1 byte in the range 0x00 to 0xff.
     */
    private synchronized byte getPid() {
        // The int is kept in 0..255; the cast keeps its bits, so values above 127 become negative
        // bytes.
        return (byte) pid;
    }

    private synchronized void incrementPid() {
        // Wraps from 0xff back to 0x00.
        if (pid >= 0xff)
            pid = 0x00;
        else
            pid++;
    }
    // endregion

    // 重置mpos通讯状态(pid)
    public void resetSession() {
        // Only pid, busy and the queue are reset; any attempt in progress and its subject keep
        // running.
        pid = 0x00;
        busy = false;
        requestQueue = new LinkedList<RequestData>();
        LogUtils.debug("reset Mpos restart!");
    }
}
