/*
 * Drives the device request protocol from EventBus callbacks: RequestData enqueues work,
 * write-done and write-fail events report transport results, and L1ReadDone delivers device
 * frames. Each attempt owns a BehaviorSubject whose state emissions call handleState, which sends
 * frames or ACKs. A separate AsyncSubject times the device's ACK. The callbacks share instruction,
 * params, respond, retryCount, pendingWrites and pid. setPackageUtils must be called before the
 * first request, because sending and frame checks go through packageUtils.
 */
package oaf.datahub.session;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oaf.datahub.aio.RssiReader;
import oaf.datahub.protocol.InstructionPacket;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.EventRSSI;
import org.fenvivio.EventRead;
import org.fenvivio.EventWrite;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

/**
 * Runs one request at a time from a queue. It sends the frame, waits for the device ACK, then
 * waits for the data frame and ACKs it. Finally it posts an InstructionPacket and moves to the next
 * request. A request gets at most maxRetries sends; after that an empty response is posted.
 */
public class RequestSession {
    /**
     * RxJava timeout measures each gap between state emissions, so any state change restarts this
     * 60 s window. Expiry triggers another sendAttempt.
     */
    private final int commandTimeoutSec = 60;
    /**
     * The window for the device ACK after each data write. It is not started on the last try.
     */
    private final int ackTimeoutMs = 2000;
    private final int maxRetries = 3;
    /**
     * Replaced on every attempt. It stays null until the first request, which is why the enqueue
     * handler tests for null.
     */
    private BehaviorSubject<SessionState> stateSubject;
    /**
     * Given an initial instance so that an ACK arriving before any timer has started can still
     * call onCompleted.
     */
    private AsyncSubject<SessionState> ackSubject = AsyncSubject.create();
    private int retryCount;
    /**
     * Counts data writes whose ACK has not yet been seen. It rises on each data write-done and
     * falls on each ACK or ACK timeout.
     */
    private int pendingWrites;

    /**
     * The frame sequence number, kept in 0..255. It is sent as a byte and compared with byte 9 of
     * incoming frames. It advances after each ACK this side sends and when a request is abandoned.
     */
    private int pid = 0;
    private int messageIndex;
    private LinkedList<RequestData> requestQueue;
    private volatile boolean busy = false;
    private byte[] instruction;
    private byte[] params;
    private byte[] respond;
    private RssiReader listener;
    private PackageUtils packageUtils;
    /**
     * Holds the time WAIT_ACK began until WAIT_DATA, which turns it into the elapsed milliseconds.
     * It is only logged.
     */
    private long waitStartTime;
    /**
     * The pending 200 ms resend scheduled after a write failure. A successful device ACK cancels
     * it.
     */
    private Subscription retryTimer;

    public RequestSession() {
        requestQueue = new LinkedList<>();
    }

    public void setPackageUtils(PackageUtils packageUtils) {
        this.packageUtils = packageUtils;
    }

    public void setListener(RssiReader listener) {
        this.listener = listener;
    }

    /**
     * A request only starts processing here when the session is idle. Otherwise the completion
     * path of the current request polls the next one.
     */
    public synchronized void onEventBackgroundThread(RequestData event) {
        requestQueue.add(event);
        if (stateSubject == null || !busy)
            processNextRequest();
    }

    private synchronized void processNextRequest() {
        RequestData requestData = requestQueue.poll();
        if (requestData == null) {
            busy = false;
            return;
        }
        busy = true;

        // Clearing first ensures the retry count and pending writes of the previous request cannot
        // leak into this one. pid is deliberately kept.
        resetState();

        instruction = requestData.getInstruction();
        params = requestData.getParams();
        LogUtils.trace("[{}]. receive Event: RequestData:{}.", messageIndex++, ByteUtils.byteArray2HexString(instruction));
        sendAttempt();
    }

    private void sendAttempt() {
        ++retryCount;
        LogUtils.debug("doProcess pid {}, {}th times.", getPid(), retryCount);
        // With maxRetries 3, attempts 1 to 3 send and the fourth call gives up. It skips the pid
        // and posts an empty response so the caller still gets an InstructionPacket.
        if (retryCount > maxRetries) {
            advancePid();
            EventBus.getDefault().post(new InstructionPacket(instruction, new byte[0]));
            processNextRequest();
            return;
        }


        // The subject starts in START, so subscribing immediately runs handleState(START), which
        // builds and posts the frame.
        stateSubject = BehaviorSubject.create(SessionState.START);
        stateSubject.asObservable().timeout(commandTimeoutSec, TimeUnit.SECONDS)
                .subscribe(new Action1<SessionState>() {
                    @Override
                    public void call(SessionState state) {
                        LogUtils.trace("doNext:{}.", state);
                        handleState(state);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtils.error("onError {}.", throwable.toString());
                        if (throwable instanceof TimeoutException)
                            sendAttempt();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        LogUtils.debug("onComplete.");
                        // CMD_SHOW_MULTI_LINE completes on the success ACK without a data frame,
                        // so there is no response to record or post. The session just moves on.
                        if ((instruction[0] == PackageUtils.CMD_SHOW_MULTI_LINE[0] && instruction[1] == PackageUtils.CMD_SHOW_MULTI_LINE[1])) {
                            processNextRequest();
                        } else {
                            LogUtils.debug("Session instruction={},", ByteUtils.byteArray2HexString(instruction));
                            LogUtils.debug("Session respond={},", ByteUtils.byteArray2HexString(respond));
                            SessionRecorder.getInstance().record(ByteUtils.combineBytes(instruction, respond));
                            EventBus.getDefault().post(new InstructionPacket(instruction, respond));
                            processNextRequest();
                        }
                    }
                });

    }

    private void handleState(SessionState state) {
        switch (state) {
            case START:
                // The frame carries the current pid. The device must echo it, or L1ReadDone drops
                // the reply.
                byte[] requestData = packageUtils.genRequestData(getPid(), instruction, params);
                LogUtils.debug("[{}]. send data: \n{}", messageIndex++, ByteUtils.byteArray2HexString(requestData));
                SessionRecorder.getInstance().record(ByteUtils.combineBytes(instruction, params));
                EventBus.getDefault().post(new EventWrite.Data2Write(requestData, EventWrite.TYPE.Data));
                break;
            case SEND_ACK:
                sendAck(true);
                break;
            case SEND_ACK_ERROR:
                sendAck(false);
                break;
            case WAIT_ACK:
                waitStartTime = System.currentTimeMillis();
                break;
            case WAIT_DATA:
                if (null != listener) {
                    // Turns the start time into the elapsed time, e.g. starting at 1000 and
                    // arriving at 1350 gives 350.
                    waitStartTime = System.currentTimeMillis() - waitStartTime;
                    listener.readRssi();
                }
                break;
        }
    }

    public void onEventMainThread(EventRSSI eventRSSI) {
        // The offset is only computed and logged. For example, RSSI -70 gives 2 * 30 = 60 ms.
        int offsetMs = 2 * (eventRSSI.getRssi() + 100);
        LogUtils.debug("{}/{}", waitStartTime, offsetMs);
    }

    public void onEventBackgroundThread(EventWrite.L2WriteDone event) {
        LogUtils.debug("[{}]. receive Event: L2WriteDone", messageIndex++);
        switch (event.type) {
            case Data:
                ++pendingWrites;
                // If the device ACK was handled before this write-done arrived, the state is
                // already WAIT_DATA and must not fall back to WAIT_ACK.
                if (stateSubject.hasValue() && stateSubject.getValue() == SessionState.WAIT_DATA)
                    return;
                stateSubject.onNext(SessionState.WAIT_ACK);

                // On the final try no ACK timer is started, so only the 60 s command timeout can
                // end the wait.
                if (retryCount == maxRetries) {
                    LogUtils.debug("[{}]. had receive ack ok, or last try!", messageIndex++);
                    return;
                }

                LogUtils.debug("[{}]. start receive ack timer: {}ms", messageIndex++, ackTimeoutMs);
                // A fresh AsyncSubject per write. Completing it without a value, as the ACK branch
                // does, ends it before the timeout can fire.
                ackSubject = AsyncSubject.create();
                ackSubject.asObservable().timeout(ackTimeoutMs, TimeUnit.MILLISECONDS)
                        .subscribe(new Action1<SessionState>() {
                            @Override
                            public void call(SessionState state) {

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable t) {
                                LogUtils.debug("throwable:{}", t);
                                if (t instanceof TimeoutException) {
                                    // Erroring the subject makes later onNext calls on it ignored,
                                    // and sendAttempt then builds a new one.
                                    stateSubject.onError(new RuntimeException("Receive ACK timeout, try send again:" + retryCount));
                                    // The ACK of the timed-out frame is treated as lost.
                                    --pendingWrites;
                                    sendAttempt();
                                }
                            }
                        });
                break;
            // This is the write-done for the ACK this side sent. When that ACK was positive,
            // completing the subject runs onComplete, which posts the response and starts the next
            // request.
            case Ack:
                // A negative ACK ends this attempt without a result.
                if (stateSubject.getValue() == SessionState.SEND_ACK_ERROR) {
                    stateSubject.onError(new RuntimeException("Sent ACK error, try send again:" + retryCount));
                    sendAttempt();
                    break;
                }
                stateSubject.onCompleted();
                break;
        }

    }

    public void onEventBackgroundThread(EventWrite.L2WriteFail event) {
        LogUtils.debug("[{}]. receive Event: L2WriteFail, onCompleted", messageIndex++);
        stateSubject.onError(new RuntimeException("L2WriteFail, try send again:" + retryCount));

        // The resend is delayed by 200 ms rather than issued at once. A success ACK arriving
        // meanwhile cancels it.
        retryTimer = Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                sendAttempt();
            }
        });
    }

    public void onEventBackgroundThread(EventRead.L1ReadDone event) {
        byte[] responseBytes = event.getData();

        // Frame layout as used below: byte 8 is the type (0 data, 1 ACK), byte 9 is the pid, and
        // bytes 10 to 11 hold the echoed instruction or the ACK status. Frames under 15 bytes are
        // dropped silently.
        if (responseBytes.length < 15) {
            // error length
            return;
        }
        // The mask makes the comparison unsigned, so pid 200 matches a received byte of -56.
        if (pid != (responseBytes[9] & 0xFF)) {
            LogUtils.error("pid {},recv pid {},recv err pid", pid, responseBytes[9]);
            return;
        }

        switch (responseBytes[8]) {
            case 0:
                if(responseBytes[10] != instruction[0] || responseBytes[11] != instruction[1]){
                    LogUtils.error("recv err cmd");
                    break;
                }

                if (packageUtils.verifyFrame(responseBytes)) {
                    LogUtils.debug("start send ack {},{},{}", stateSubject.hasThrowable(),stateSubject.hasCompleted(), stateSubject.hasObservers());
                    // If the current subject has already errored (for example the ACK timer fired
                    // but data still arrived), a new subject starting at SEND_ACK is built. That
                    // way the ACK is still sent and the response still delivered.
                    if (stateSubject.hasThrowable()) {
                        stateSubject = BehaviorSubject.create(SessionState.SEND_ACK);
                        stateSubject.asObservable().timeout(commandTimeoutSec, TimeUnit.SECONDS)
                                .subscribe(new Action1<SessionState>() {
                                    @Override
                                    public void call(SessionState state) {
                                        LogUtils.trace("doNext:{}.", state);
                                        handleState(state);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        LogUtils.error("onError {}.", throwable.toString());
                                        if (throwable instanceof TimeoutException)
                                            sendAttempt();
                                    }
                                }, new Action0() {
                                    @Override
                                    public void call() {
                                        LogUtils.debug("onComplete.");
                                        LogUtils.debug("Session instruction={},", instruction);
                                        LogUtils.debug("Session respond={},", respond);
                                        LogUtils.debug("receive data = \n{}", ByteUtils.byteArray2HexStringWithSpace(respond));
                                        EventBus.getDefault().post(new InstructionPacket(instruction, respond));
                                        SessionRecorder.getInstance().record(ByteUtils.combineBytes(instruction, respond));
                                        processNextRequest();
                                    }
                                });
                    } else {
                        stateSubject.onNext(SessionState.SEND_ACK);
                    }
                    // respond is set after SEND_ACK is emitted, but it is read only in onComplete,
                    // which runs from the later write-done event for the ACK.
                    setRespond(packageUtils.extractRespondData(responseBytes));
                } else {
                    LogUtils.error("verifyFrame err");
                    // A bad frame gets a negative ACK. Its write-done then errors the subject and
                    // resends the request.
                    stateSubject.onNext(SessionState.SEND_ACK_ERROR);
                }
                break;

            case 1:
                LogUtils.debug("receive ack data = \n{}", ByteUtils.byteArray2HexStringWithSpace(responseBytes));
                // receive ACK
                LogUtils.debug("[{}]. end receive ack timer completed", messageIndex++);
                // Stops the ACK timer so it cannot trigger a duplicate resend.
                ackSubject.onCompleted();

                EventBus.getDefault().post(new EventWrite.CancelWrite());
                --pendingWrites;
                LogUtils.debug("Received ACK Status: {} {}", (char) responseBytes[10], (char) responseBytes[11]);
                if (responseBytes[10] == PackageUtils.ERROR_SUCCESS[0] && responseBytes[11] == PackageUtils.ERROR_SUCCESS[1]) {
                    // ERROR_SUCCESS
                    LogUtils.error("ERROR_SUCCESS.");
                    if (retryTimer != null && !retryTimer.isUnsubscribed()) {
                        LogUtils.debug("取消重发");
                        retryTimer.unsubscribe();
                    }

                    // Reset and multi-line display commands get no data frame, so the success ACK
                    // alone finishes them.
                    if ((instruction[0] == PackageUtils.CMD_DEVICE_RESET_MPOS[0] && instruction[1] == PackageUtils.CMD_DEVICE_RESET_MPOS[1])
                            || (instruction[0] == PackageUtils.CMD_SHOW_MULTI_LINE[0] && instruction[1] == PackageUtils.CMD_SHOW_MULTI_LINE[1])) {
                        stateSubject.onCompleted();
                        return;
                    }
                    stateSubject.onNext(SessionState.WAIT_DATA);
                } else {
                    stateSubject.onError(new RuntimeException("Receive ACK Error Status, try send again:" + retryCount));
                    // When other data writes still await an ACK, no resend is started here. The
                    // next attempt then comes from a later timeout or ACK.
                    if (pendingWrites <= 0)
                        sendAttempt();
                }
                break;
        }
    }

    private enum SessionState {
        START, WAIT_ACK, WAIT_DATA, WAIT_ACK_ERROR, SEND_ACK_ERROR, SEND_ACK
    }

    private void setRespond(byte[] respond) {
        this.respond = respond;
    }

    /**
     * messageIndex is reset too, so log numbering restarts with each request.
     */
    private void resetState() {
        retryCount = 0;
        messageIndex = 0;
        pendingWrites = 0;
        instruction = new byte[0];
        params = new byte[0];
        respond = new byte[0];
    }

    private void sendAck(boolean success) {
        // The ACK uses the pid of the frame being acknowledged. The pid is advanced afterwards, so
        // the next request's frame carries a new one.
        byte[] gatewayAckData = packageUtils.newRespondFrameACK(getPid(), success);
        advancePid();
        LogUtils.debug("send ACK: \n{}.", ByteUtils.byteArray2HexStringWithSpace(gatewayAckData));
        EventBus.getDefault().post(new EventWrite.Data2Write(gatewayAckData, EventWrite.TYPE.Ack));
    }

    private synchronized byte getPid() {
        return (byte) pid;
    }

    private synchronized void advancePid() {
        // Wraps after 255, e.g. 255 becomes 0 and 254 becomes 255.
        if (pid >= 0xFF)
            pid = 0;
        else
            ++pid;
    }

    /**
     * Only pid, busy and the queue are reset. Any live subject, ACK timer or retry timer keeps
     * running.
     */
    public void reset(){
        pid = 0;
        busy = false;
        requestQueue = new LinkedList<>();
        LogUtils.debug("reset Mpos restart!");
    }
}
