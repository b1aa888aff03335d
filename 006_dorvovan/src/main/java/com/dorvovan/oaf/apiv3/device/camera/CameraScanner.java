/*
 * Scans barcodes from live camera frames with the camera2 API. start spins up a background
 * HandlerThread and opens a camera; the open callback builds a capture session that sends frames
 * to an optional preview surface and to a 720x480 YUV ImageReader. Each frame the reader delivers
 * is copied and posted to the same background handler, decoded there, and any non-empty text goes
 * to the listener. A busy flag drops frames while one is in flight, and a one-permit semaphore
 * keeps open and close from overlapping. Flash, zoom and focus rebuild the repeating request from
 * the shared builder, so they work only after the session is configured.
 */
package com.dorvovan.oaf.apiv3.device.camera;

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

import com.dorvovan.oaf.apiv3.device.camerascan.Decoder2;
import com.dorvovan.oaf.apiv3.device.camerascan.DecoderFactory;
import com.dorvovan.oaf.apiv3.device.camerascan.ImageUtils;
import com.dorvovan.oaf.apiv3.device.camerascan.ZbarDecoder;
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

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CameraScanner implements Scanner2 {
    private OnScannerListener listener;
    private final CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCharacteristics characteristics;
    /**
     * Set by stop so that a frame already queued on the background thread returns before touching
     * the decoder; startBackgroundThread clears it again.
     */
    private boolean stopped;
    private final Context context;
    /**
     * Milliseconds to wait after a decode before the next frame is accepted; 0 accepts the next
     * frame right after the current one is decoded.
     */
    private int interval;
    private boolean useFrontCamera;
    private boolean autoFocus;
    private ImageReader imageReader;
    private String cameraId;
    private CaptureRequest.Builder requestBuilder;
    /**
     * One permit: openCamera takes it and the camera state callback gives it back, and closeCamera
     * takes it too, so a close waits until a pending open has reported.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraCaptureSession captureSession;
    private Surface surface;
    private int previewWidth;
    private int previewHeight;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private static String TAG = "Scanner2";
    private Set<SymbolEnum> symbols;
    /**
     * True from the moment a frame is taken until the decoder is ready for another; frames that
     * arrive meanwhile are closed unread.
     */
    private boolean processing;
    private Decoder2 decoder;
    /**
     * Crop region of the preview template as the session was built, kept so setZoom can restore it
     * when zoom returns to 1x.
     */
    private Rect cropRegion;
    /**
     * Only looks up the camera service; no camera is opened until start.
     */
    CameraScanner(Context context) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void initScanner(ScannerCfgEntity cfgEntity, Set<SymbolEnum> symbolSet) {
        // Values are read by later calls: interval by processFrame, the two flags by openCamera
        // and the session setup, and the symbols when the decoder is first made.
        interval = cfgEntity.getInterval();
        useFrontCamera = cfgEntity.isUsedFrontCcd();
        autoFocus = cfgEntity.isAutoFocus();
        this.symbols = symbolSet;
    }

    @Override
    public void setSurface(Surface surface, int width, int height) {
        this.surface = surface;
        this.previewWidth = width;
        this.previewHeight = height;
    }

    /**
     * Returns the best Size for this lens.
     */
    @Override
    public Size getBestPreviewSize() {
        // Needs both setSurface and a started, opened camera, because it reads the open camera's
        // characteristics and the stored preview size.
        if (surface == null) {
            throw new RuntimeException("Surface can not be null");
        }

        if (cameraDevice == null) {
            throw new RuntimeException("Camera is not opened.Scanner2#start method must be called before");
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Check orientation
        int displayRotation = windowManager.getDefaultDisplay().getRotation();

        // Set when the sensor's axis is a quarter turn from the display's, so the preview size and
        // display limits are compared with width and height swapped; e.g. display ROTATION_0 with
        // sensor 90 swaps a 1080x1920 surface to 1920x1080.
        boolean swappedDimensions = false;

        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        switch (displayRotation) {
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
                Log.e(TAG, "Display rotation is invalid: " + displayRotation);
        }

        // Calculate sizes
        Point displaySize = new Point();
        windowManager.getDefaultDisplay().getSize(displaySize);

        int rotatedPreviewWidth = previewWidth;
        int rotatedPreviewHeight = previewHeight;
        int maxPreviewWidth = displaySize.x;
        int maxPreviewHeight = displaySize.y;

        if (swappedDimensions) {
            rotatedPreviewWidth = previewHeight;
            rotatedPreviewHeight = previewWidth;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        }

        // Limit max compare size
        final int MAX_PREVIEW_WIDTH = 1920;
        final int MAX_PREVIEW_HEIGHT = 1080;

        // Clamps the display bound to 1920x1080: a 2340x1080 bound becomes 1920x1080.
        if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
            maxPreviewWidth = MAX_PREVIEW_WIDTH;
        }

        if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
            maxPreviewHeight = MAX_PREVIEW_HEIGHT;
        }

        // Compare sizes
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The largest JPEG output size sets the aspect ratio that chooseOptimalSize requires of
        // candidates.
        Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new AreaComparator());

        // Candidates are the sizes the camera can send to a SurfaceTexture; e.g. with a 4000x3000
        // JPEG maximum, a 1920x1080 target and a 1920x1080 bound, only 4:3 sizes such as 1440x1080
        // pass, none is wide enough, so the largest of them, 1440x1080, is returned.
        Size previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth,
                rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                largest);

        return previewSize;
    }

    /**
     * Start initializing camera service.
     */
    @Override
    public void start(OnScannerListener scannerListener) {
        this.listener = scannerListener;
        startBackgroundThread();
        openCamera();
    }

    /**
     * Stop camera service
     */
    @Override
    public void stop() {
        // Raising the flag first lets a decode already queued bail out; the camera is closed
        // before the thread is stopped because close callbacks and capture callbacks use its
        // handler.
        stopped = true;
        closeCamera();
        stopBackgroundThread();
    }

    @Override
    public void switchCamera(boolean useFrontCcd) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }
        // Reopens with the same background handler, so start must have run; openCamera picks the
        // camera from the new flag.
        this.useFrontCamera = useFrontCcd;
        closeCamera();
        openCamera();
    }

    @Override
    public void flashTrigger(boolean enable) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }

        try {
            // Cameras without a flash unit, or that don't report one, are left untouched with no
            // error.
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (available == null || !available) {
                return;
            }
            // Torch mode lights the flash steadily, and because it goes into the shared builder
            // every later repeating request keeps it.
            requestBuilder.set(CaptureRequest.FLASH_MODE,
                    enable ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void focusTrigger(boolean stop) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }

        if (stop) {
            cancelAutoFocus();
        } else {
            startAutoFocus();
        }
    }

    @Override
    public void setZoom(float zoom) {
        if (cameraDevice == null) {
            throw new RuntimeException("Camera is closed");
        }

        try {
            // Maps zoom from 0..1 linearly onto 1..max digital zoom; e.g. a max of 4 and zoom 0.5
            // give 3 * 0.5 + 1 = 2.5.
            Float maxZoom = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) - 1)
                    * zoom + 1;
            // At exactly 1x the template crop region saved at session setup is put back instead of
            // computing a full-array crop.
            if (maxZoom == 1.0f) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                return;
            }
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect != null) {
                int width = rect.width();
                int height = rect.height();
                // Crops a centred window the size of the active array divided by the factor; e.g.
                // a 4000x3000 array at 2.5 gives 1600x1200 with offsets 1200 and 900, so the rect
                // is the array inset by those amounts on each side.
                int cropWidth = (int) (width / maxZoom);
                int cropHeight = (int) (height / maxZoom);
                int offsetX = (width - cropWidth) / 2;
                int offsetY = (height - cropHeight) / 2;
                Rect newRect = new Rect(rect.left + offsetX,
                        rect.top + offsetY,
                        rect.right - offsetX,
                        rect.bottom - offsetY);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on the background thread, as the reader's listener was registered with
            // backgroundHandler; try-with-resources closes the image on every path.
            try (Image image = reader.acquireNextImage()) {
                if (image == null) {
                    return;
                }

                // Skipping while busy keeps the reader's two buffers free, since an unclosed image
                // would stop the reader from delivering more.
                if (processing) {
                    image.close();
                    return;
                }

                processing = true;
                int w = image.getWidth();
                int h = image.getHeight();
                byte[] data;
                // ZbarDecoder gets only the Y (luminance) plane. Other decoders get the
                // converted image.
                if (decoder instanceof ZbarDecoder) {
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer y = plane.getBuffer();
                    int rowStride = plane.getRowStride();
                    // Rows are copied one at a time because the row stride may exceed the width;
                    // e.g. width 720 with stride 768 takes bytes 768*r to 768*r+719 into data at
                    // 720*r, dropping the padding.
                    data = new byte[w * h];
                    for (int row = 0; row < h; row++) {
                        y.position(row * rowStride);
                        y.get(data, row * w, w);
                    }
                } else {
                    data = ImageUtils.getDataFromImage(image, 1);
                }
                // The pixel data has been copied, so the buffer goes back to the reader before
                // decoding starts.
                image.close();

                // Decoding is posted as message 0 rather than done inline, with width and height
                // in arg1 and arg2 and the bytes in obj.
                Message message = Message.obtain();
                message.what = 0;
                message.arg1 = w;
                message.arg2 = h;
                message.obj = data;
                backgroundHandler.sendMessage(message);
            }
        }
    };

    private void startBackgroundThread() {
        LogUtils.info("开始后台线程", new Object[0]);
        // Resets both flags so a scanner that was stopped and started again accepts frames.
        stopped = false;
        processing = false;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        // Message 0 decodes a frame; message 1 marks the decoder free after the configured
        // interval.
        backgroundHandler = new Handler(backgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        processFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                        break;
                    case 1:
                        onFrameDone();
                        break;
                    default:
                        super.handleMessage(msg);
                }

            }
        };
    }

    /**
     * Called through message 1, so the interval delay sits between the end of one decode and the
     * acceptance of the next frame.
     */
    private void onFrameDone() {
        processing = false;
    }

    private void processFrame(byte[] data, int w, int h) {
        String value;
        synchronized (this) {
            if (stopped) {
                return;
            }
            // The decoder is created lazily with the size of the first frame and the symbols from
            // initScanner; closeCamera releases it under the same lock, so it is never released
            // mid-decode.
            if (null == decoder) {
                LogUtils.info("初始化解码器", new Object[0]);
                decoder = DecoderFactory.createDecoder(w, h);
                LogUtils.info("打开解码器", new Object[0]);
                decoder.configureSymbologies(symbols);
            }
            value = decoder.decode(data, w, h);
        }
        // With no interval the next frame is accepted at once; otherwise message 1 clears the flag
        // after interval ms, unless the thread has been stopped.
        if (interval == 0) {
            processing = false;
        } else {
            if (backgroundHandler != null) {
                backgroundHandler.sendEmptyMessageDelayed(1, interval);
            }
        }
        // Null or empty decode results are not reported, so the listener hears only of successful
        // reads.
        if (!TextUtils.isEmpty(value)) {
            notifyResult(value);
        }
    }

    private void stopBackgroundThread() {
        // Pending frame and frame-done messages are dropped before the looper quits, so no decode
        // runs after stop.
        if (backgroundHandler != null) {
            backgroundHandler.removeMessages(0);
            backgroundHandler.removeMessages(1);
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                // Blocks until the background thread has finished its current message; if
                // interrupted, the field keeps its reference.
                backgroundThread.join();
                backgroundThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Open camera
     * @throws SecurityException
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        LogUtils.info("打开相机", new Object[0]);
        try {
            // Takes the first front camera when the front flag is set, otherwise the first
            // non-front camera; a non-front camera is also taken when it is the only camera. If
            // nothing matches, cameraId keeps its previous value. When the loop breaks,
            // characteristics belongs to the chosen camera.
            for (String camId : cameraManager.getCameraIdList()) {
                characteristics = cameraManager.getCameraCharacteristics(camId);
                // We do not use front camera by default
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (useFrontCamera) {
                        this.cameraId = camId;
                        break;
                    }
                } else {
                    if (cameraManager.getCameraIdList().length > 1 && useFrontCamera) {
                    } else {
                        this.cameraId = camId;
                        break;
                    }
                }
            }
            // Waits up to 2500 ms. The permit comes back in onOpened, onDisconnected or onError,
            // or at once if openCamera throws.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                // Thrown when the permit stays held for 2.5 s, such as when an earlier open never
                // called back.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                // Callbacks arrive on the background thread; the permit is released here only when
                // the call itself throws, otherwise the state callback releases it.
                cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                cameraLock.release();
                throw e;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Access failures reach the listener as -2999 through onScannerResult with no text.
            notifyFailure(-2999);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    private void closeCamera() {
        try {
            processing = false;
            // Waits for any open still in progress so the device and session are not freed while
            // the open callback is writing them.
            cameraLock.acquire();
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
            // Locks on this, as processFrame does, so the decoder is never released during a
            // decode.
            synchronized (this) {
                if (null != decoder) {
                    LogUtils.info("关闭解码器", new Object[0]);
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

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // The permit is given back first in every branch so a waiting close or the next open
            // is not blocked.
            cameraLock.release();
            CameraScanner.this.cameraDevice = cameraDevice;
            // The session is built on the background thread that delivered this callback.
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            // A disconnected device is closed and forgotten without telling the listener; only
            // onError reports -2999.
            cameraDevice.close();
            CameraScanner.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            cameraLock.release();
            cameraDevice.close();
            CameraScanner.this.cameraDevice = null;
            notifyError(-2999);
        }
    };

    private void createSession() {
        try {
            // The reader size is fixed at 720x480 whatever preview size is chosen; two buffers
            // allow one frame to be held while the next arrives.
            imageReader = ImageReader.newInstance(720, 480,
                    ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Read before any zoom change so setZoom can restore the template's own crop.
            cropRegion = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

            List<Surface> surfaces;

            // Without a preview surface the session only feeds the reader, so scanning runs with
            // no preview.
            if (surface != null) {
                requestBuilder.addTarget(surface);
                surfaces = Arrays.asList(surface, imageReader.getSurface());
            } else {
                surfaces = Arrays.asList(imageReader.getSurface());
            }

            // The reader is always a target of the repeating request, so every preview frame also
            // reaches imageListener.
            requestBuilder.addTarget(imageReader.getSurface());

            // The listener hears of init in onConfigured, once captureSession, which flash,
            // zoom and focus use, has been set.

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                // A null handler posts these callbacks to the current thread's looper, which is
                // the background thread because createSession runs from onOpened.
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The camera may have been closed while the session was being set up; the new
                    // session is then dropped.
                    if (null == cameraDevice) {
                        // Camera is already closed
                        return;
                    }

                    // Save capture session
                    captureSession = cameraCaptureSession;

                    // Auto focus should be continuous for preview
                    if (autoFocus) {
                        // With autoFocus set the request uses continuous-picture focus; otherwise
                        // a single focus trigger is fired.
                        cancelAutoFocus();
                    } else {
                        startAutoFocus();
                    }
                    // Listeners are told of init only here, after captureSession is set, so flash,
                    // zoom and focus calls made after init have a session to use.
                    notifyInitialized();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    notifyError(-2999);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            notifyError(-2999);
        }
    }

    /**
     * Steps of the focus and exposure sequence that captureCallback follows; STATE_PICTURE_TAKEN
     * is its end state.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_WAITING_FOR_FOCUS = 1;
    private static final int STATE_WAITING_FOR_AE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Written by the focus helpers and by captureCallback; cancelAutoFocus and startAutoFocus are
     * the only resets once it reaches STATE_PICTURE_TAKEN.
     */
    private int captureState = STATE_NORMAL;
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Advances captureState from each result: waiting for focus goes to done when AF locks and
        // exposure has converged, or starts a precapture; precapture goes through its AE states to
        // done.
        private void updateState(CaptureResult result) {
            switch (captureState) {
                case STATE_NORMAL: {
                    break;
                }
                case STATE_WAITING_FOR_FOCUS: {
                    // Devices that report no AF state are treated as focused at once.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        captureState = STATE_PICTURE_TAKEN;
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        // AF is locked, wait for AE
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Locked focus with converged or unreported exposure finishes the
                        // sequence; otherwise an exposure precapture is started.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = STATE_PICTURE_TAKEN;
                        } else {
                            runPrecapture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_FOR_AE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Moves on once AE shows it has begun the precapture or needs flash, or
                    // reports nothing.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Done when AE has left the precapture state.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = STATE_PICTURE_TAKEN;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results advance the state too, so a lock is seen as soon as the device
            // reports it.
            updateState(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            updateState(result);
        }
    };

    private void cancelAutoFocus() {
        try {
            // Sets continuous-picture focus in the shared builder, so it stays in every later
            // repeating request.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureState = STATE_NORMAL;
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startAutoFocus() {
        try {
            // The trigger START is sent once in a single capture, then the builder is reset to
            // IDLE for the repeating request; leaving START in the repeating request would resend
            // it with each frame.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureState = STATE_WAITING_FOR_FOCUS;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void runPrecapture() {
        try {
            // Same one-shot pattern as startAutoFocus, for the exposure precapture trigger.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = STATE_WAITING_FOR_AE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class AreaComparator implements Comparator<Size> {
        /**
         * Long.signum turns the area difference into -1, 0 or 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Returns matching size
     *
     * @param choices           相机支持的尺寸
     * @param rotatedWidth      基于相机方向的宽
     * @param rotatedHeight     基于相机方向的高
     * @param maxWidth          最大宽
     * @param maxHeight         最大高
     * @param largestPreviewSize 这个相机的最大相机尺寸
     * @return 最佳尺寸
     */
    private static Size chooseOptimalSize(Size[] choices, int rotatedWidth, int rotatedHeight, int maxWidth, int maxHeight, Size largestPreviewSize) {
        // 收集API支持的相机SurfaceTexture的尺寸大于当前的预览Surface的尺寸。
        List<Size> bigEnough = new ArrayList<>();
        // 收集API支持的相机SurfaceTexture的尺寸小于当前的预览Surface的尺寸。
        List<Size> notBigEnough = new ArrayList<>();
        // Integer division makes the aspect check exact only for sizes that match the largest
        // size's ratio; e.g. with 4000x3000, 1440x1080 passes since 1440*3000/4000 is 1080, while
        // 1920x1080 fails.
        int w1 = largestPreviewSize.getWidth();
        int h1 = largestPreviewSize.getHeight();
        for (Size option : choices) {
            // Sizes above the display bound or with another aspect ratio are never candidates.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h1 / w1) {
                if (option.getWidth() >= rotatedWidth && option.getHeight() >= rotatedHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Prefers the smallest size that covers the target, else the largest that falls short.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new AreaComparator());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            // With no candidate the first size the camera reports is used.
            return choices[0];
        }
    }

    /**
     * Errors and failures share onScannerResult with the code and null text; results use code 0.
     */
    private void notifyError(int code) {
        if (listener != null) {
            listener.onScannerResult(code, null);
        }
    }

    private void notifyResult(String res) {
        if (listener != null) {
            listener.onScannerResult(0, res);
        }
    }

    private void notifyFailure(int code) {
        if (listener != null) {
            listener.onScannerResult(code, null);
        }
    }

    /**
     * onInitResult(0) is sent only from the session's onConfigured.
     */
    private void notifyInitialized() {
        if (listener != null) {
            listener.onInitResult(0);
        }
    }
}
