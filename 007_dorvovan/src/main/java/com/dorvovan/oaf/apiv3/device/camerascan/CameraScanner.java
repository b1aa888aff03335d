/*
 * Streams camera frames into a barcode decoder and reports the results through the
 * OnScannerListener. initScanner, and setSurface if there is a preview, must come before start.
 * start creates the background HandlerThread and then opens the camera. onOpened builds a 720x480
 * YUV ImageReader session and sets the focus mode. Each frame then goes from imageListener to a
 * MSG_SCAN_RESULT message, to decodeFrame and to reportBarcode. The processing flag lets one frame
 * through at a time. cameraLock orders opening and closing, decoderLock guards creating, using and
 * releasing the decoder, and stop closes the camera before the thread.
 */
package com.dorvovan.oaf.apiv3.device.camerascan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;
import com.dorvovan.oaf.apiv3.device.scanner.SymbolEnum;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 基于相机二维码扫描
 * Camera2的操作是异步执行的，相机回调和解码都放在一个后台线程及其Handler上处理
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraScanner implements Scanner2 {

    /**
     * Message codes handled by backgroundHandler: a frame to decode, and the end of the pause
     * between reads.
     */
    private static final int MSG_SCAN_RESULT = 0;
    private static final int MSG_PROCESSING_RESET = 1;

    /**
     * Steps of the focus/exposure sequence read by captureCallback. STATE_CLOSE and
     * STATE_PICTURE_TAKEN are resting states that processResult ignores.
     */
    private static final int STATE_CLOSE = 0;
    private static final int STATE_WAITING_AUTO_FOCUS_LOCK = 1;
    private static final int STATE_WAITING_AE_PRECAPTURE_START = 2;
    private static final int STATE_WAITING_AE_PRECAPTURE_END = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Code passed to the listener for every open, session or device failure; a decoded barcode is
     * reported with 0.
     */
    private static final int RET_CAMERA_ERROR = -2999;

    /**
     * Upper bounds on the size returned by getBestPreviewSize, applied after the display size is
     * swapped into sensor orientation.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private static String TAG = "Scanner2";
    private Context context;
    private final CameraManager cameraManager;
    private String cameraId;
    private int previewWidth;
    private int previewHeight;
    /**
     * Single permit taken by openCamera and returned by one of the device callbacks, so
     * closeCamera waits until a pending open has finished.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * True from openCamera until the first device callback, so onDisconnected/onError return the
     * permit only if onOpened has not already done so.
     */
    private boolean openPending;
    private CameraCharacteristics characteristics;
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Surface surface;
    /**
     * Default crop region of the preview template, restored by setZoom when the zoom falls back to
     * 1.
     */
    private Rect cropRegion;

    private boolean autoFocus;
    /**
     * Current STATE_* value; written by the focus helpers and advanced by captureCallback on the
     * background thread.
     */
    private int focusState = 0;
    private boolean useFrontCcd;
    private Set<SymbolEnum> symbols;
    private Handler backgroundHandler;

    /**
     * True while a frame is being decoded or during the interval after it; imageListener drops
     * every frame that arrives while it is set.
     */
    private boolean processing;
    //读码间歇
    private int interval;

    /**
     * Created lazily from the first frame's size in decodeFrame and released in closeCamera, so
     * each camera open gets a fresh decoder.
     */
    private Decoder2 decoder;
    private final Object decoderLock = new Object();
    private HandlerThread backgroundThread;
    /**
     * Checked under decoderLock in decodeFrame so that a frame already queued when stop runs is
     * not decoded.
     */
    private boolean stopped;
    private OnScannerListener listener;

    CameraScanner(Context context) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void initScanner(ScannerCfgEntity configJsonStr, Set<SymbolEnum> symbols) {
        interval = configJsonStr.getInterval();
        useFrontCcd = configJsonStr.isUsedFrontCcd();
        autoFocus = configJsonStr.isAutoFocus();
        this.symbols = symbols;
    }

    @Override
    public void setSurface(Surface previewSurface, int previewWidth, int previewHeight) {
        surface = previewSurface;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public Size getBestPreviewSize() {
        // characteristics is filled by openCamera, so this needs start to have run and the device
        // to be open.
        if (this.surface == null) {
            throw new RuntimeException("Surface can not be null");
        }
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is not opened.Scanner2#start method must be called before");
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean swappedDimensions = false;
        // Works out whether sensor axes are crossed with the screen's. Example: the device is at
        // ROTATION_0 and the sensor is at 90, so the sizes are swapped and a 1080x1920 request is
        // matched as 1920x1080.
        switch (deviceRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
            default:
                Log.e(TAG, "Display rotation is invalid: " + deviceRotation);
        }
        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);
        int rotatedPreviewWidth = previewWidth;
        int rotatedPreviewHeight = previewHeight;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;

        // Example: a portrait display of 1080x2340 with swapped axes gives max 2340x1080, and the
        // clamp below then makes it 1920x1080.
        if (swappedDimensions) {
            rotatedPreviewWidth = previewHeight;
            rotatedPreviewHeight = previewWidth;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }
        if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
            maxPreviewWidth = MAX_PREVIEW_WIDTH;
        }
        if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
            maxPreviewHeight = MAX_PREVIEW_HEIGHT;
        }
        StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The largest JPEG output size gives the aspect ratio to match.
        Size largest = Collections.max(Arrays.asList(configurationMap.getOutputSizes(ImageFormat.JPEG)),
                new SizeComparator());
        Size size = chooseOptimalSize(configurationMap.getOutputSizes(SurfaceTexture.class),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);
        return size;
    }

    @Override
    public void start(OnScannerListener onScannerListener) {
        this.listener = onScannerListener;
        // The thread must exist first because openCamera hands backgroundHandler to the camera for
        // its callbacks.
        startBackgroundThread();
        openCamera();
    }

    @Override
    public void stop() {
        // Set before closing so that decodeFrame, which checks it under decoderLock, skips any
        // frame still queued.
        stopped = true;
        // The camera is closed before the thread quits because its callbacks are delivered on
        // backgroundHandler.
        closeCamera();
        stopBackgroundThread();
    }

    @Override
    public void switchCamera(boolean front) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }
        useFrontCcd = front;
        // closeCamera also releases the decoder; openCamera picks a camera again using the new
        // useFrontCcd.
        closeCamera();
        openCamera();
    }

    @Override
    public void flashTrigger(boolean open) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }
        try {
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // Devices without a flash are ignored without any report.
            if (available == null || !available) {
                return;
            }
            // The torch mode stays in the shared requestBuilder, so later repeating requests from
            // setZoom or the focus helpers keep it.
            requestBuilder.set(CaptureRequest.FLASH_MODE, open ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void focusTrigger(boolean auto) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }
        if (auto) {
            //连续自动对焦
            cancelAutoFocus();
        } else {
            //触发一次对焦
            triggerAutoFocus();
        }
    }

    @Override
    public void setZoom(float proportion) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }
        try {
            float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            float minZoom = 1.0f;
            // 计算放大比例
            float zoom = minZoom + (maxZoom - minZoom) * proportion;
            if (zoom == minZoom) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                return;
            }
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect != null) {
                int width = rect.width();
                int height = rect.height();
                // Crops the active array around its centre. Example: a 4000x3000 array at zoom 2.5
                // gives a 1600x1200 crop with offsets 1200 and 900, so the rect is
                // (1200,900,2800,2100) when the array starts at 0,0.
                int cropWidth = (int) (width / zoom);
                int cropHeight = (int) (height / zoom);
                int widthOffset = (width - cropWidth) / 2;
                int heightOffset = (height - cropHeight) / 2;
                Rect zoomRect = new Rect(rect.left + widthOffset, rect.top + heightOffset, rect.right - widthOffset, rect.bottom - heightOffset);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                if (image == null) {
                    return;
                }
                // Drops frames while a decode or its interval is running; the try-with-resources
                // still returns the image to the reader.
                if (processing) {
                    image.close();
                    return;
                }
                processing = true;

                int w = image.getWidth();
                int h = image.getHeight();
                byte[] data;
                // Until decodeFrame has created the decoder it is null here, so the first frame
                // always takes the ImageUtils branch.
                if (decoder instanceof ZbarDecoder) {
                    // For ZbarDecoder only plane 0 (the Y plane of YUV_420_888) is copied as is.
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    data = new byte[buffer.remaining()];
                    buffer.get(data);
                } else {
                    data = ImageUtils.getDataFromImage(image, 1);
                }
                // Closed before posting so the reader, which holds at most 2 images, can deliver
                // new frames while decoding runs.
                image.close();
                Message message = Message.obtain();
                message.what = MSG_SCAN_RESULT;
                message.arg1 = w;
                message.arg2 = h;
                message.obj = data;
                backgroundHandler.sendMessage(message);
            }
        }
    };

    private void startBackgroundThread() {
        LogUtils.info("开始后台线程");
        // Resetting these flags lets a scanner that was stopped be started again.
        stopped = false;
        processing = false;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCAN_RESULT:
                        byte[] data = (byte[]) msg.obj;
                        decodeFrame(data, msg.arg1, msg.arg2);
                        break;
                    case MSG_PROCESSING_RESET:
                        resetProcessing();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    private void resetProcessing() {
        processing = false;
    }

    private void decodeFrame(byte[] data, int width, int height) {
        String barcode;
        // Creation and decoding share decoderLock with closeCamera, so the decoder cannot be
        // released in the middle of a decode.
        synchronized (decoderLock) {
            if(stopped){
                return;
            }
            if (null == decoder) {
                LogUtils.info("初始化解码器");
                // Sized from the frame itself, which is 720x480 as set in createCaptureSession.
                decoder = DecoderFactory.createDecoder(width, height);
                LogUtils.info("打开解码器");
                decoder.configureSymbologies(symbols);
            }

            barcode = decoder.decode(data, width, height);
        }
        // With interval 0 the next frame is accepted at once. Otherwise, for example with interval
        // 500, MSG_PROCESSING_RESET clears the flag about 500 ms later.
        if(interval == 0){
            processing = false;
        }else if(backgroundHandler!=null){
            backgroundHandler.sendEmptyMessageDelayed(MSG_PROCESSING_RESET, interval);
        }
        if (!TextUtils.isEmpty(barcode)) {
            // The listener is called on the background thread, not the main thread.
            reportBarcode(barcode);
        }
    }

    private void stopBackgroundThread() {
        if (backgroundHandler != null) {
            // Pending frames and resets are removed so nothing is decoded after stop.
            backgroundHandler.removeMessages(MSG_SCAN_RESULT);
            backgroundHandler.removeMessages(MSG_PROCESSING_RESET);
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }

        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // Waits until the looper has drained, so no handler code is still running when
                // stop returns.
                backgroundThread.join();
                backgroundThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        LogUtils.info("打开相机");
        try {
            String[] cameras = cameraManager.getCameraIdList();
            // Picks a camera. Example with back "0" and front "1": if the front camera is wanted,
            // "0" is skipped and "1" is taken; if not, "0" is taken. When a device has one camera
            // that is not front-facing, that camera is used even if the front camera was
            // requested.
            for (String camera : cameras) {
                // Overwritten on each pass, so after a break it holds the chosen camera's
                // characteristics.
                characteristics = cameraManager.getCameraCharacteristics(camera);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (useFrontCcd) {
                        cameraId = camera;
                        break;
                    }
                } else {
                    //非前置相机：只有一个相机或不要求前置时选用
                    if (cameraManager.getCameraIdList().length > 1) {
                        if (useFrontCcd) {
                            continue;
                        } else {
                            cameraId = camera;
                            break;
                        }
                    }
                    cameraId = camera;
                    break;
                }
            }
            if (cameraId == null) {
                reportOpenError(RET_CAMERA_ERROR);
                return;
            }
            // The permit is returned by onOpened, onDisconnected or onError, or here if opening
            // fails. Waiting longer than 2500 ms throws.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Set before openCamera so that any callback that arrives knows the permit is still
            // held.
            openPending = true;
            try {
                cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                openPending = false;
                // The permit is returned here because no callback will follow; the outer catch
                // then reports RET_CAMERA_ERROR.
                cameraLock.release();
                throw e;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            reportOpenError(RET_CAMERA_ERROR);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    private void closeCamera() {
        try {
            processing = false;
            // Blocks until any pending open has returned the permit, so the device and session are
            // not torn down in the middle of opening.
            cameraLock.acquire();

            // The session is closed before the device and the reader after it, so nothing writes
            // into a reader that is already closed.
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.getSurface().release();
                imageReader.close();
                imageReader = null;
            }
            // Taken so that an in-progress decodeFrame finishes before the decoder is released.
            synchronized (decoderLock) {
                if (null != decoder) {
                    LogUtils.info("关闭解码器");
                    decoder.release();
                    decoder = null;
                }
            }
            requestBuilder = null;
            characteristics = null;
            captureSession = null;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            openPending = false;
            cameraDevice = camera;
            try {
                createCaptureSession();
            } finally {
                // Released in finally so that a failure in createCaptureSession still frees the
                // lock for closeCamera.
                cameraLock.release();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // After onOpened the permit has already been returned, so it is released only while
            // the open is still pending. This keeps the semaphore at one permit.
            if (openPending) {
                openPending = false;
                cameraLock.release();
            }
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (openPending) {
                openPending = false;
                cameraLock.release();
            }
            camera.close();
            cameraDevice = null;
            reportError(RET_CAMERA_ERROR);
        }
    };

    private void createCaptureSession() {
        try {
            // These local sizes set the decode frame size; they do not depend on the sizes given
            // to setSurface.
            int previewWidth = 720;
            int previewHeight = 480;
            imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Saved before any zoom is applied so that setZoom can restore it.
            cropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

            List<Surface> surfaces;
            // The preview surface is optional; without it the session streams only to the
            // ImageReader.
            if (this.surface != null) {
                requestBuilder.addTarget(surface);
                surfaces = Arrays.asList(surface, imageReader.getSurface());
            } else {
                surfaces = Collections.singletonList(imageReader.getSurface());
            }
            requestBuilder.addTarget(imageReader.getSurface());

            // The listener is told of success before the session is configured; a later failure
            // comes through onConfigureFailed.
            reportInit();
            // With a null handler, session callbacks run on the calling thread's looper, and that
            // is the background thread because this method runs from onOpened.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera is already closed
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    if (autoFocus) {
                        cancelAutoFocus();
                    } else {
                        triggerAutoFocus();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    reportError(RET_CAMERA_ERROR);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Advances focusState through the states. While waiting for AF lock, a locked AF with
        // converged or unknown AE ends the sequence; otherwise AE precapture is started, the
        // method waits for AE to enter PRECAPTURE or FLASH_REQUIRED, and then waits for it to
        // leave PRECAPTURE. A null AF state ends the sequence at once.
        private void processResult(CaptureResult result) {
            switch (focusState) {
                case STATE_WAITING_AUTO_FOCUS_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        focusState = STATE_PICTURE_TAKEN;
                        return;
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                            focusState = STATE_PICTURE_TAKEN;
                        } else {
                            triggerAePrecapture();
                        }
                    }
                }
                break;
                case STATE_WAITING_AE_PRECAPTURE_START: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null
                            || aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        focusState = STATE_WAITING_AE_PRECAPTURE_END;
                    }
                }
                break;
                case STATE_WAITING_AE_PRECAPTURE_END: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null
                            || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                        focusState = STATE_PICTURE_TAKEN;
                    }
                }
                break;
                default:
                    break;
            }
        }


        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results are checked as well, so the state can advance before the full result
            // arrives.
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }
    };

    private void cancelAutoFocus() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // STATE_CLOSE makes captureCallback ignore results while continuous focus runs.
            focusState = STATE_CLOSE;
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void triggerAutoFocus() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            focusState = STATE_WAITING_AUTO_FOCUS_LOCK;
            // START is sent once in a single capture; the repeating request then carries IDLE so
            // the trigger is not sent again with every frame.
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the AE precapture sequence. Called from {@link #captureCallback} once the focus
     * started by {@link #triggerAutoFocus} has locked.
     */
    private void triggerAePrecapture() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            focusState = STATE_WAITING_AE_PRECAPTURE_START;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // Same pattern as triggerAutoFocus: a single START, then IDLE in the repeating
            // request.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    static class SizeComparator implements Comparator<Size> {
        public int compareSizes(Size lhs, Size rhs) {
            // The areas are multiplied as longs so the product stays exact; signum reduces the
            // difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

        @Override
        public int compare(Size o1, Size o2) {
            return compareSizes(o1, o2);
        }
    }

    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth,
                                          int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // Keeps sizes within the maximum that have the same aspect ratio in integer math.
            // Example with a 4000x3000 reference: 1440x1080 passes (1440*3000/4000 = 1080), and
            // 1920x1080 is rejected.
            if (option.getWidth() > maxWidth || option.getHeight() > maxHeight ||
                    option.getHeight() != option.getWidth() * h / w) {
                continue;
            }
            if (option.getWidth() >= textureViewWidth &&
                    option.getHeight() >= textureViewHeight) {
                bigEnough.add(option);
            } else {
                notBigEnough.add(option);
            }
        }
        // Prefers the smallest size that covers the view, then the largest size below it. If no
        // size matches, the first size offered is returned.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeComparator());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    private void reportError(int code) {
        // Reports the code with no barcode text. This is the same call as reportOpenError.
        if (listener != null) {
            listener.onScannerResult(code, null);
        }
    }

    private void reportBarcode(String barcode) {
        if (listener != null) {
            listener.onScannerResult(0, barcode);
        }
    }

    private void reportOpenError(int code) {
        if (listener != null) {
            listener.onScannerResult(code, null);
        }
    }

    private void reportInit() {
        if (listener != null) {
            listener.onInitResult(0);
        }
    }
}
