/*
 * Reads camera frames through the Camera2 API and feeds their luminance plane to a native decoder,
 * alternating or reopening lenses as needed. The constructor builds a CameraConfig for each lens
 * the requested source allows, from camera characteristics, native parameters and DeviceProfiles.
 * startCapture applies one config, starts a handler thread, creates an ImageReader and opens the
 * camera; the chain continues asynchronously through onOpened, openCaptureSession and
 * onConfigured, which issues a manual-exposure repeating request, moves the decoder to RUNNING and
 * initializes the native side. A one-permit semaphore spans each open, stop or swap and is
 * released by whichever step ends it. swapCamera closes everything and reopens a lens, triggered
 * by open retries, repeated exposure mismatches or the timed front/back alternation in CAMERA_ANY
 * mode.
 */
package com.alnorix.vlc;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Drives one Camera2 device at a time for the base decoder; every state check and change goes
 * through the base class's getState and transitionTo.
 */
@TargetApi(21)
final class TxUid3CameraDecoder extends TxUid3Decoder {

    private static final String LOG_TAG = "VlcCameraDecoder";
    /**
     * Returned by getDecoderVersion.
     */
    private static final String VERSION = "4.0";

    /**
     * Every reportError call in this class passes this type.
     */
    private static final int ERROR_TYPE_CAMERA = VlcDecoderError.ERROR_DECODER;

    /**
     * One permit, taken by startCapture, stopCapture and swapCamera and released by the callback
     * or early exit that ends that sequence, so an open, a stop and a swap cannot run over each
     * other.
     */
    private final Semaphore cameraLock;
    private final CameraManager cameraManager;
    private final VlcDecoder.VlcDecoderSource source;
    /**
     * Set in the constructor only for lenses the requested source allows; null when that lens is
     * absent, unfit or camera permission is missing.
     */
    private CameraConfig frontConfig, backConfig;
    /**
     * The lens in use; the constructor and swapCamera resolve CAMERA_ANY to a single lens before
     * storing it.
     */
    private VlcDecoder.VlcDecoderSource currentSource;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    private CameraCaptureSession captureSession;
    private CaptureRequest captureRequest;
    /**
     * Static, so it is shared by all instances; it keeps each state check and the transition that
     * follows it together.
     */
    private static final Object cameraStateLock = new Object();
    /**
     * Set by swapCamera before it closes the device, so onClosed can tell a swap's close from a
     * stop's.
     */
    private boolean switching;
    /**
     * Result of nativeInitCamera; frames are dropped while it is false.
     */
    private boolean cameraInitialized = false;

    private String cameraName = "Camera";
    private String cameraId;
    /**
     * Copied from the active config by applyConfig; used as the ImageReader size and as the size
     * every frame must match.
     */
    private Integer previewWidth = 0;
    private Integer previewHeight = 0;
    private Integer sensorOrientation;
    private Integer sensorSensitivity;
    /**
     * Held as a rate per second, not a duration; buildCaptureRequest turns it into nanoseconds as
     * 1,000,000,000 / exposureTime.
     */
    private Long exposureTime;
    private int frameWidth, frameHeight;
    private float frameScale;

    /**
     * Zero means no timing is running, which turns off both the lens alternation and the exposure
     * check.
     */
    private long startedAtMillis = 0;
    /**
     * How long a lens is kept in CAMERA_ANY mode, counted from startedAtMillis, before switching
     * to the other one.
     */
    private long backSwitchIntervalMs = 4000;
    private long frontSwitchIntervalMs = 4000;
    private int exposureMismatchCount = 0;
    /**
     * Mismatches are counted across all frames; a matching frame does not reset the count, only
     * reaching the limit does.
     */
    private int exposureMismatchLimit = 30; // frames
    /**
     * Counts reopen attempts after open or session failures; reset to 0 once a device opens.
     */
    private int openRetries = 0;

    /**
     * Per-lens snapshot built once by findCameraConfig; applyConfig copies it into the working
     * fields when that lens is used.
     */
    private class CameraConfig {
        String cameraId;
        Integer width = 0;
        Integer height = 0;
        Integer sensorOrientation;
        Integer sensitivity;
        Long exposureTime;
        int frameWidth;
        int frameHeight;
        float frameScale;
    }

    // 'Constructor'

    public TxUid3CameraDecoder(Context appContext, Handler.Callback appCallback, String oauth_token, int groupLocation,
                               VlcDecoder.VlcDecoderSource vlcSource) {
        // Handler(Callback) binds to the Looper of the thread calling this constructor, so that
        // thread must have one.
        this(appContext, new Handler(appCallback), oauth_token, groupLocation, vlcSource);
    }

    public TxUid3CameraDecoder(Context appContext, Handler appHandler, String oauth_token, int groupLocation,
                               VlcDecoder.VlcDecoderSource vlcSource) {
        super(appContext, appHandler, oauth_token, groupLocation);
        // context here is the base class's field, filled by the super call above.
        cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        source = vlcSource;

        // Only lenses the requested source may use are searched; findCameraConfig returns null
        // without camera permission, so a decoder made before permission is granted has no
        // configs.
        if (vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY || vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK) {
            backConfig = findCameraConfig(VlcDecoder.VlcDecoderSource.CAMERA_BACK);
        }
        if (vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY || vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) {
            frontConfig = findCameraConfig(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);
        }

        // Made after the configs are found; nothing before this line touches the lock.
        cameraLock = new Semaphore(1);

        // Current source (could be Any)
        currentSource = vlcSource;
        // CAMERA_ANY always starts on the front lens.
        if (currentSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY) currentSource = VlcDecoder.VlcDecoderSource.CAMERA_FRONT;
    }

    /**
     * A lens counts as compatible when DeviceProfiles has a profile for it, without querying the
     * camera hardware; CAMERA_ANY is added only when both front and back qualify.
     */
    protected static Set<VlcDecoder.VlcDecoderSource> getCompatibleCameras(Context context) {
        Set<VlcDecoder.VlcDecoderSource> sources = new HashSet<>();
        if (DeviceProfiles.getProfile(VlcDecoder.VlcDecoderSource.CAMERA_FRONT) != null) sources.add(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);
        if (DeviceProfiles.getProfile(VlcDecoder.VlcDecoderSource.CAMERA_BACK) != null) sources.add(VlcDecoder.VlcDecoderSource.CAMERA_BACK);
        if (sources.contains(VlcDecoder.VlcDecoderSource.CAMERA_FRONT) && sources.contains(VlcDecoder.VlcDecoderSource.CAMERA_BACK))
            sources.add(VlcDecoder.VlcDecoderSource.CAMERA_ANY);

        return sources;
    }

    // Overrides

    @Override
    protected void startCapture() {

        synchronized (cameraStateLock) {
            // Only a BUSY decoder may start, and the check and the move to STARTING happen under
            // the shared lock so a concurrent stop or swap sees one consistent state.
            if (getState() != TxUid3Decoder.DecoderState.BUSY || !transitionTo(TxUid3Decoder.DecoderState.STARTING)) return;
        }

        // Lock camera opening
        try {
            // Waits up to 2.5 s for an earlier open, stop or swap to release the permit.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError(ERROR_TYPE_CAMERA, true, "Camera opening locker timeout.");
                return;
            }
        }
        catch (Exception e) {
            reportError(ERROR_TYPE_CAMERA, true, "Camera opening locker error: " + e.toString());
            return;
        }

        // On success the permit stays held after this method returns; onConfigured, an error
        // callback or openCaptureSession releases it later.
        try {
            // Choose a camera; a camera with no config, found unfit when the decoder was made,
            // fails here and is reported below.
            if (currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) applyConfig(frontConfig);
            else if (currentSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK) applyConfig(backConfig);

            // Start camera thread
            startCameraThread();

            // Open camera
            imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 20);
            // Frames arrive on the camera thread; up to 20 images may be held by the reader at
            // once.
            imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

            // Without permission no open happens and no callback will release the lock taken
            // above, so it is released here.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { cameraLock.release(); return; }
            // The rest of the start continues in cameraStateCallback on the camera thread.
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
        }
        catch (Exception e) {
            reportError(ERROR_TYPE_CAMERA, true, "Camera cannot be opened: " + e.toString());
        }
    }

    /**
     * Also synchronized on the instance, so stops do not overlap each other.
     */
    @Override
    protected synchronized void stopCapture() {

        // Stays false when a device was closed, since its onClosed callback then finishes the
        // stop.
        boolean noCloseCallback = false;

        synchronized (cameraStateLock) {
            // A stop is ignored unless the decoder is RUNNING or STARTING.
            if (getState() != TxUid3Decoder.DecoderState.RUNNING && getState() != TxUid3Decoder.DecoderState.STARTING) return;
            transitionTo(TxUid3Decoder.DecoderState.HALTING);
        }

        try {
            // Unlike start and swap, this waits with no time limit for a pending open or swap to
            // finish.
            cameraLock.acquire(); // Lock camera use

            // The session is closed before the device that owns it.
            if (captureSession != null) { captureSession.close(); captureSession = null; }
            if (cameraDevice != null) { cameraDevice.close(); cameraDevice = null; }
            else noCloseCallback = true; // No cameraDevice onClose callback

            if (imageReader != null) { imageReader.close(); imageReader = null; }

        } catch (InterruptedException e) {
            return;
        } finally {
            // When no device was open, onClosed never fires and cannot release the lock taken
            // above or move the decoder to IDLE, so both are done here; otherwise onClosed does
            // them.
            if (noCloseCallback) { cameraLock.release(); transitionTo(TxUid3Decoder.DecoderState.IDLE); }
            // The thread is stopped even when the lock wait above was interrupted.
            if (cameraThread != null) stopCameraThread();
            nativeFinishCamera(); // Finish native camera processing
            cameraInitialized = false;
        }
    }

    @Override
    protected final VlcDecoder.VlcDecoderSource getSource() { return source; }

    /**
     * Names the lens in use; anything other than the two lenses gives CameraUnknown.
     */
    @Override
    protected String getDecoderId() {
        switch (currentSource) {
            case CAMERA_BACK: return "CameraBack";
            case CAMERA_FRONT: return "CameraFront";
            default: return "CameraUnknown";
        }
    }

    @Override
    protected String getDecoderName() { return LOG_TAG; }

    @Override
    protected String getDecoderVersion() { return VERSION; }

    @Override
    protected void setCurrentUid(int uid) {
        super.setCurrentUid(uid);
        // NO_UID marks that decoding has started without a result; the start time drives the
        // alternation and exposure checks, and any other uid stops both by setting it to 0.
        if (uid == NO_UID) startedAtMillis = System.currentTimeMillis();
        else startedAtMillis = 0;
    }

    // Native functions

    private native boolean nativeInitCamera(int cameraType, int previewWidth, int previewHeight, int sensorOrientation,
                                            int frameWidth, int frameHeight, float scale);
    /**
     * Receives previewWidth * previewHeight luminance bytes, one row after another.
     */
    private native void nativeProcessCameraBuffer(byte[] data);
    private native void nativeFinishCamera();

    // Camera thread

    private void startCameraThread() {
        // Camera, session and image callbacks all run on this thread, so they never run at the
        // same time as each other.
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private void stopCameraThread() {
        // quitSafely lets messages already due run first; the join waits at most 500 ms, and the
        // fields are cleared even when it times out.
        cameraThread.quitSafely();
        try {
            cameraThread.join(500);
            cameraThread = null;
            cameraHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Camera search

    private static final int FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT;
    private static final int FACING_BACK = CameraCharacteristics.LENS_FACING_BACK;

    // Camera type passed to the native decoder
    private static final int CAMERA_TYPE_FRONT = 1;
    /**
     * Passed to nativeInitCamera as cameraType.
     */
    private static final int CAMERA_TYPE_BACK = 2;

    /**
     * Indices passed to nativeGetParam to read tuning values from the native side.
     */
    private static final int PARAM_TARGET_PIXELS = 0;
    private static final int PARAM_EXPOSURE_FRONT = 1;
    private static final int PARAM_EXPOSURE_BACK = 2;
    private static final int PARAM_SENSITIVITY_FRONT = 3;
    private static final int PARAM_SENSITIVITY_BACK = 4;
    private static final int PARAM_AWB_MODE = 5;
    private static final int PARAM_COLOR_CORRECTION_MODE = 6;
    private static final int PARAM_AF_MODE = 7;
    private static final int PARAM_FOCUS_DISTANCE = 8;
    private static final int PARAM_AE_MODE = 9;
    private static final int PARAM_REQUEST_TEMPLATE = 10;

    /**
     * Builds a config from the first camera with the wanted facing; if that camera fails any
     * requirement the result is null and other cameras with the same facing are not tried.
     */
    private CameraConfig findCameraConfig(VlcDecoder.VlcDecoderSource source) {

        int lensFacing;
        VlcDecoder.VlcDecoderSource targetSource;
        CameraConfig config;

        // Without camera permission the characteristics are not read and no config is built.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return null;

        switch (source) {
            case CAMERA_FRONT: lensFacing = FACING_FRONT; targetSource = VlcDecoder.VlcDecoderSource.CAMERA_FRONT; break;
            case CAMERA_BACK: lensFacing = FACING_BACK; targetSource = VlcDecoder.VlcDecoderSource.CAMERA_BACK; break;
            default: return null;
        }

        try {
            for (String id : cameraManager.getCameraIdList()) {

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras facing the other way, or reporting no facing, are skipped.
                if (facing == null || facing != lensFacing) continue;
                config = new CameraConfig();
                config.cameraId = id;

                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // LEGACY devices are refused, so LIMITED, FULL or higher is needed.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    return null; // Camera API Level 2 is required

                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                boolean manualExposureSupported = false;

                for (int i = 0; i < aeModes.length; i++) {
                    if (aeModes[i] == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
                        manualExposureSupported = true;
                        break;
                    }
                }
                if (!manualExposureSupported) return null; // Manual exposure mode is required

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null || !map.isOutputSupportedFor(ImageFormat.YUV_420_888)) return null; // YUV_420_888 encoded images are required

                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                // Keeps the size whose pixel count is nearest the native target, starting from
                // 0x0; with a target of 300,000, 640x480 (off by 7,200) beats 800x600 (off by
                // 180,000), and on a tie the earlier size stays.
                for (Size s : sizes) {
                    if (Math.abs(s.getWidth() * s.getHeight() - nativeGetParam(PARAM_TARGET_PIXELS)) <
                            Math.abs(config.width * config.height - nativeGetParam(PARAM_TARGET_PIXELS))) {
                        config.width = s.getWidth();
                        config.height = s.getHeight();
                    }
                }

                config.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // Sensitivity and exposure from the native side are clamped into the ranges this
                // camera reports; the exposure is a rate, so it is held between the rates of the
                // longest and the shortest exposure time.
                config.sensitivity = (int) nativeGetParam(lensFacing == FACING_FRONT ? PARAM_SENSITIVITY_FRONT : PARAM_SENSITIVITY_BACK);
                if (config.sensitivity < characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower())
                    config.sensitivity = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower();
                else if (config.sensitivity > characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper())
                    config.sensitivity = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper();

                config.exposureTime = (long) nativeGetParam(lensFacing == FACING_FRONT ? PARAM_EXPOSURE_FRONT : PARAM_EXPOSURE_BACK);
                // With a range of 100,000 ns to 100,000,000 ns, a rate of 20,000 becomes 10,000
                // (0.1 ms) and a rate of 5 becomes 10 (100 ms).
                if (config.exposureTime > 1000000000L / characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower())
                    config.exposureTime = 1000000000L / characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                else if (config.exposureTime < 1000000000L / characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper())
                    config.exposureTime = 1000000000L / characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper();

                DeviceProfiles.Profile profile = DeviceProfiles.getProfile(targetSource);
                // A lens with no usable device profile gets no config, even if the camera itself
                // qualified.
                if (profile == null || profile.width <= 0 || profile.height <= 0) return null;
                config.frameWidth = profile.width;
                config.frameHeight = profile.height;
                // The profile's shift value becomes the scale passed to nativeInitCamera.
                config.frameScale = profile.shift;

                return config;
            }
        }
        catch (CameraAccessException e) {
            return null;
        }

        return null;
    }

    /**
     * Copies every field of the config; a null config throws here, which callers must expect.
     */
    private void applyConfig(CameraConfig config) {
        cameraId = config.cameraId;
        previewWidth = config.width;
        previewHeight = config.height;
        sensorOrientation = config.sensorOrientation;
        sensorSensitivity = config.sensitivity;
        exposureTime = config.exposureTime;
        frameWidth = config.frameWidth;
        frameHeight = config.frameHeight;
        frameScale = config.frameScale;
    }

    // Open camera

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        // Reaching onOpened ends the retry count; the permit stays held through session creation.
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            openRetries = 0;
            openCaptureSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closing here still leads to onClosed, which then neither releases the permit nor
            // changes state, because the decoder is not HALTING.
            camera.close();
            // The lock is held only while a camera is being opened, never while RUNNING.
            if (getState() != TxUid3Decoder.DecoderState.RUNNING) cameraLock.release();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            if (getState() != TxUid3Decoder.DecoderState.RUNNING) cameraLock.release();
            cameraDevice = null;
            // Reopens the same lens through swapCamera, at most 3 times in a row, before the error
            // is reported.
            if (openRetries < 3) { openRetries++; swapCamera(currentSource); }
            else reportError(ERROR_TYPE_CAMERA, true, "Camera state callback error: " + error);
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // onClosed runs for a swap, for a stop, and after an error or a disconnect; while
            // switching is set the lock is still held by the swap, so only the flag is cleared
            // and the decoder is not moved to IDLE. Only a stop's lock is released here, as the
            // decoder moves from HALTING to IDLE; the error callbacks handled their own.
            if (switching) { // Swapping camera in process
                switching = false;
            }
            else if (transitionTo(TxUid3Decoder.DecoderState.IDLE)) {
                cameraLock.release();
            }
            // Cleared in every case so later steps see no open device.
            cameraDevice = null;
        }
    };

    /**
     * Continues the open chain; a missing device means the open was undone, so the permit is
     * handed back here.
     */
    private void openCaptureSession() {
        if (cameraDevice != null) {
            try {
                // The ImageReader surface is the only output, and the session callbacks run on the
                // camera thread.
                cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), sessionCallback, cameraHandler);
            }
            catch (CameraAccessException e) {
                cameraLock.release();
                // A failed session creation is retried through the same reopen path as a device
                // error.
                if (openRetries < 3) { openRetries++; swapCamera(currentSource); }
                else reportError(ERROR_TYPE_CAMERA, true, "Camera session creation error: " + e.toString());
            }
        }
        else cameraLock.release();
    }

    // Request capture

    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            if (cameraDevice == null) { // Aborting capture request
                cameraLock.release();
                return;
            }

            try {
                // A session configured after a stop has moved the decoder out of STARTING is not
                // used; only the permit is released below.
                if (getState() == TxUid3Decoder.DecoderState.STARTING) {
                    captureRequest = buildCaptureRequest();
                    // A request that could not be built has been reported as a fatal error.
                    if (captureRequest == null) { cameraLock.release(); return; }
                    // Elsewhere no capture callback is set, so exposure mismatches can trigger a
                    // swap only on that model.
                    captureSession = cameraCaptureSession;
                    // Exposure monitoring callback only on this device
                    if (Build.MANUFACTURER.equals("LGE") && Build.MODEL.equals("Nexus 5"))
                        captureSession.setRepeatingRequest(captureRequest, captureCallback, cameraHandler);
                    else
                        captureSession.setRepeatingRequest(captureRequest, null, cameraHandler);

                    // A failed state change means a stop came meanwhile: the lock is handed back
                    // first, since stopCapture takes it, and the native side is not set up.
                    if (!transitionTo(TxUid3Decoder.DecoderState.RUNNING)) { cameraLock.release(); stopCapture(); return; }
                    // Must run after the move to RUNNING, because frames are dropped both before
                    // RUNNING and while this is false.
                    cameraInitialized = nativeInitCamera(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? CAMERA_TYPE_FRONT : CAMERA_TYPE_BACK,
                            previewWidth, previewHeight, sensorOrientation, frameWidth, frameHeight, frameScale);

                    // Restarts the timer for the lens alternation and the exposure check, so each
                    // newly opened lens gets a full interval.
                    setCurrentUid(NO_UID);
                }
                // Normal end of an open or swap; the permit is free again.
                cameraLock.release();
            }
            catch (CameraAccessException e) {
                cameraLock.release();
                reportError(ERROR_TYPE_CAMERA, true, "Camera capture request setting error: " + e.toString());
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            // A failed configuration ends the open with a fatal report and no retry.
            cameraLock.release();
            reportError(ERROR_TYPE_CAMERA, true, "Camera configuration failed");
        }
    };

    /**
     * The template and every control mode come from native parameters; exposure and sensitivity
     * come from the active config, which keeps them inside the camera's ranges.
     */
    private CaptureRequest buildCaptureRequest() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest((int) nativeGetParam(PARAM_REQUEST_TEMPLATE));

            builder.set(CaptureRequest.CONTROL_AWB_MODE, (int) nativeGetParam(PARAM_AWB_MODE));
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, (int) nativeGetParam(PARAM_COLOR_CORRECTION_MODE));
            builder.set(CaptureRequest.CONTROL_AF_MODE, (int) nativeGetParam(PARAM_AF_MODE));
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, (float) nativeGetParam(PARAM_FOCUS_DISTANCE));
            builder.set(CaptureRequest.CONTROL_AE_MODE, (int) nativeGetParam(PARAM_AE_MODE));

            // Turns the stored rate into nanoseconds; a rate of 500 gives 2,000,000 ns, or 2 ms.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / exposureTime);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensorSensitivity);

            builder.addTarget(imageReader.getSurface());
            return builder.build();
        }
        catch (Exception e) {
            reportError(ERROR_TYPE_CAMERA, true, "Camera capture request creation error: " + e.toString());
            return null;
        }
    }

    /**
     * Installed only on the one model checked in onConfigured; runs on the camera thread for each
     * completed frame.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            try {
                // Only checked after setCurrentUid(NO_UID) has set a start time. A frame counts as a
                // mismatch when the reported exposure or sensitivity falls outside half to one and
                // a half times the requested value, e.g. 1 ms requested accepts 0.5 to 1.5 ms.
                if (startedAtMillis != 0 && (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) > 1.5 * request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ||
                        result.get(CaptureResult.SENSOR_EXPOSURE_TIME) < 0.5 * request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ||
                        result.get(CaptureResult.SENSOR_SENSITIVITY) > 1.5 * request.get(CaptureRequest.SENSOR_SENSITIVITY) ||
                        result.get(CaptureResult.SENSOR_SENSITIVITY) < 0.5 * request.get(CaptureRequest.SENSOR_SENSITIVITY))) {
                    exposureMismatchCount++;
                    // With a limit of 30, the thirtieth mismatching frame since the last reset
                    // reopens the same lens and restarts the count.
                    if (exposureMismatchCount >= exposureMismatchLimit) {
                        exposureMismatchCount = 0;
                        swapCamera(currentSource);
                    }
                }
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Closes the current camera and opens the given lens, or with CAMERA_ANY the lens not in use;
     * the decoder goes back to STARTING and onConfigured returns it to RUNNING.
     */
    private void swapCamera(VlcDecoder.VlcDecoderSource source) {

        synchronized (cameraStateLock) {
            // A retry of an open that failed while STARTING reopens the camera as the decoder is.
            if (getState() != TxUid3Decoder.DecoderState.STARTING) {
                // Apart from a retry, only a RUNNING decoder swaps.
                if (getState() != TxUid3Decoder.DecoderState.RUNNING) return;
                skipStartedNotice = true;
                if (!transitionTo(TxUid3Decoder.DecoderState.STARTING)) return;
            }
        }

        try {
            // Same 2.5 s limit as startCapture; on success the permit is held until the reopened
            // camera reaches onConfigured or fails.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError(ERROR_TYPE_CAMERA, true, "Camera swapping locker timeout.");
                return;
            }
        }
        catch (Exception e) {
            reportError(ERROR_TYPE_CAMERA, true, "Camera swapping locker error: " + e.toString());
            return;
        }

        // Set before the close below so the onClosed it causes keeps the permit held for the
        // reopen.
        switching = true;

        if (captureSession != null) { captureSession.close(); captureSession = null; }
        if (cameraDevice != null) { cameraDevice.close(); cameraDevice = null; }
        if (imageReader != null) { imageReader.close(); imageReader = null; }

        // The native side is finished before the new lens is configured, and frames are dropped
        // until onConfigured initializes it again.
        nativeFinishCamera(); // Finish native camera processing
        cameraInitialized = false;

        // With CAMERA_ANY and the front lens in use, this picks the back lens, and the other way
        // round.
        if (source == VlcDecoder.VlcDecoderSource.CAMERA_ANY) source = currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? VlcDecoder.VlcDecoderSource.CAMERA_BACK : VlcDecoder.VlcDecoderSource.CAMERA_FRONT;
        currentSource = source;
        applyConfig(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? frontConfig : backConfig);

        // If a stop moved the decoder out of STARTING meanwhile, nothing is reopened and the flag
        // and permit are dropped here.
        if (getState() == TxUid3Decoder.DecoderState.STARTING) {
            try {
                imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 20);
                imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { cameraLock.release(); return; }
                cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
            }
            catch (Exception e) {
                reportError(ERROR_TYPE_CAMERA, true, "Camera cannot be opened while swapping: " + e.toString());
            }
        }
        else {
            switching = false;
            cameraLock.release();
        }
    }

    /**
     * Returns a long; callers cast it to int, float or long as each parameter needs.
     */
    private native long nativeGetParam(int index);

    // Image handler

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            // Frames arriving while STARTING, HALTING or IDLE are ignored, and each one is left in
            // the reader.
            if (getState() != TxUid3Decoder.DecoderState.RUNNING) return;

            Image image = null;

            try { image = reader.acquireNextImage(); }
            catch (Exception e) { return; }

            if (image != null) {
                // Frames are dropped until the native side is initialized and whenever their size
                // differs from the active config, as can happen just after a swap.
                if (!cameraInitialized || image.getWidth() != previewWidth || image.getHeight() != previewHeight) {
                    image.close();
                    return;
                }

                // Get image pixels
                byte[] pixels = new byte[previewWidth * previewHeight];
                // Plane 0 of a YUV_420_888 image is the Y (luminance) plane.
                ByteBuffer pixelBuffer = image.getPlanes()[0].getBuffer();
                // A row of the Y plane may be padded past the width, so rows are copied one by one.
                int rowStride = image.getPlanes()[0].getRowStride();
                for (int row = 0; row < previewHeight; row++) {
                    // With a width of 640 and a row stride of 704, row 2 is read from buffer
                    // offset 1,408 and written at offset 1,280, skipping the padding.
                    pixelBuffer.position(row * rowStride);
                    pixelBuffer.get(pixels, row * previewWidth, previewWidth);
                }
                image.close(); // Close

                // The image is closed before native processing so the reader can reuse its buffer.
                nativeProcessCameraBuffer(pixels);

                // In CAMERA_ANY mode, once a lens has run longer than its interval (4,000 ms by
                // default) without a result clearing startedAtMillis, decoding moves to the other
                // lens.
                if (source == VlcDecoder.VlcDecoderSource.CAMERA_ANY && startedAtMillis != 0 && System.currentTimeMillis() - startedAtMillis >
                        (currentSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK ? backSwitchIntervalMs : frontSwitchIntervalMs)) {
                    swapCamera(source);
                }
            }
        }
    };
}
