/*
 * Shows the camera preview on a surface, samples preview frames, converts NV21 frames to ARGB
 * bitmaps and hands them to KakaDecode. The first non-empty code it returns is sent to an
 * OnQbarResultListener. Surface callbacks drive the lifecycle: surfaceChanged opens, configures
 * and restarts the camera, and surfaceDestroyed stops and releases it. onPreviewFrame throttles
 * frames, alternates autofocus requests and routes frames through processPreviewData to the
 * LooperThread handler. The camera, mThread and isPreviewRunning are shared across these paths,
 * and most methods that touch them synchronize on this view.
 */
package com.taobao.locallife.joybaselib.qbarscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.etao.kaka.decode.DecodeResult;
import com.etao.kaka.decode.KakaDecode;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CamLayer extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera mCamera;
    Activity mActivity;
    /**
     * Index into MIN_PREVIEW_PIXELS; nothing shown changes it, so setPreviewSize uses the
     * 90000-pixel threshold.
     */
    private int mCurrentPreciseIndex = 0;
    private int mWidth;
    private int mHeight;
    private static final int MIN_PREVIEW_PIXELS[] = {90000, 160000, 250000, 360000, 490000, 640000, 810000, 1000000};
    /**
     * Used only when Build.VERSION.SDK_INT is 8 or lower, where Camera.CameraInfo is not
     * available.
     */
    private static final int DEFAULT_DISPLAY_ORIENTATION = 90;
    private LooperThread mThread;
    private OnQbarResultListener mOnQbarResultListener;

    /**
     * Time of the last accepted frame; isFastProcess drops frames that come less than 1000 ms
     * after it.
     */
    volatile long prevTime;
    /**
     * Set by the autofocus callback and cleared after the next processed frame, so focus is
     * requested again after each focused frame.
     */
    volatile boolean mAutoFocused;
    volatile long mStartTime;
    /**
     * ARGB pixel buffer sized to preview width * height by setPreviewSize and reused by every
     * decode; its length must match the current preview size.
     */
    volatile int[] rgbBytes;

    static {
        // Runs once when the class loads; if the library is missing, class initialization fails
        // before any view can be built.
        System.loadLibrary("tbdecode");
    }

    public CamLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CamLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public CamLayer(Context context) {
        super(context);
        init(context);

    }

    private void init(Context context) {
        // The context must be an Activity, or this cast throws; the Activity is later used to read
        // the display rotation.
        mActivity = (Activity) context;
        SurfaceHolder mHolder = getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Surface callbacks to this view open and configure the camera, so nothing starts until
        // the surface exists.
        mHolder.addCallback(this);
    }

    public void setOnQbarResultLinstener(OnQbarResultListener onQbarResultListener) {
        this.mOnQbarResultListener = onQbarResultListener;
    }

    private class LooperThread extends Thread {
        public static final int QUIT_THREAD = 1;
        public static final int PROCESS_DATA = 2;
        /**
         * Assigned only once run() has begun, so it may still be null just after start();
         * processPreviewData checks for that.
         */
        public volatile Handler mHandler;
        volatile AtomicBoolean isProcessing = new AtomicBoolean(false);

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!isPreviewRunning) {
                        return;
                    }
                    switch (msg.what) {
                        case QUIT_THREAD:
                            Looper.myLooper().quit();
                            break;
                        case PROCESS_DATA:
                            LooperThread.this.processData((ProcessData) msg.obj);
                            break;
                    }
                }
            };
            Looper.loop();
        }

        public void processData(ProcessData processData) {
            // The compare-and-set makes an overlapping call return at once instead of decoding two
            // frames into the shared rgbBytes.
            if (isProcessing.compareAndSet(false, true)) {
                Camera camera = processData.camera;
                byte[] data = processData.data;
                Camera.Size previewSize = camera.getParameters().getPreviewSize();

                if (camera.getParameters().getPreviewFormat() == ImageFormat.NV21) {
                    // Only NV21 frames are converted; setFocusAndFormat requests NV21, and any
                    // other format skips the decode.
                    decodeYUV(rgbBytes, data, previewSize.width, previewSize.height);
                    Bitmap bitmap = Bitmap.createBitmap(rgbBytes, previewSize.width, previewSize.height,
                            Bitmap.Config.ARGB_8888);
                    DecodeResult decodeResult = KakaDecode.codeDecodePictureWithQr(bitmap);
                    bitmap.recycle();
                    if (decodeResult != null && !TextUtils.isEmpty(decodeResult.strCode)) {
                        // Reached synchronously from onPreviewFrame, so this thread already holds
                        // the monitor that stopPreview takes; the listener runs only after preview
                        // has stopped.
                        stopPreview();
                        if (mOnQbarResultListener != null) {
                            mOnQbarResultListener.onQbarResult(decodeResult.strCode);
                        }
                    }
                }
                // Cleared at the end so the next dispatched frame can be decoded.
                isProcessing.set(false);
            }
        }
    }

    private void startProcessingThread() {
        if (null != mThread && mThread.isAlive()) {
            // As in stopPreview: the flag stays set until the join, so the handler acts on QUIT_THREAD.
            mThread.mHandler.sendEmptyMessage(LooperThread.QUIT_THREAD);
            try {
                mThread.join();
            } catch (InterruptedException e) {
            }
            isPreviewRunning = false;
        }
        mThread = new LooperThread();
        // Set before start because the handler ignores every message while this flag is false.
        isPreviewRunning = true;
        mThread.start();

    }

    public synchronized void startPreview() {

        // The preview starts before the callback is attached; frames that arrive before the new
        // thread has a handler are dropped by processPreviewData.
        mCamera.startPreview();
        mCamera.setPreviewCallback(this);
        mStartTime = System.currentTimeMillis();
        startProcessingThread();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    public synchronized void stopPreview() {

        // The guard turns repeated calls into no-ops; the camera is stopped only when a preview is
        // running.
        if (isPreviewRunning) {
            if (null != mThread && mThread.isAlive()) {
                mThread.mHandler.sendEmptyMessage(LooperThread.QUIT_THREAD);
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                }
            }
            isPreviewRunning = false;
            mThread = null;
            mCamera.stopPreview();
            // Removing the callback stops frames from reaching onPreviewFrame after the preview
            // ends.
            mCamera.setPreviewCallback(null);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            try {
                if (mCamera != null) {
                    stopPreview();
                    // Releasing and nulling the camera makes the next surfaceChanged open it
                    // again.
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                }
            } catch (final Exception ex) {
                Log.e("Camera", ex.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        synchronized (this) {

            if (mCamera == null) {
                // Camera.open() with no argument opens the first back-facing camera and returns
                // null if there is none, so the block below is skipped.
                mCamera = Camera.open();
            }
            if (mCamera != null) {
                setCameraDisplayOrientation(mActivity, 0, mCamera);
                mWidth = w;
                mHeight = h;
                // The preview size must be chosen before preview starts, since it also sizes
                // rgbBytes.
                setPreviewSize(w, h);

                try {
                    mCamera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    JoyPrint.e("qbarscanner", "setPreviewDisplay failed");
                }

                setFocusAndFormat();
                try {
                    // Stopping first lets a repeated surfaceChanged restart the preview with the
                    // new parameters and a fresh processing thread.
                    stopPreview();
                    startPreview();
                } catch (final Exception ex) {
                    JoyPrint.e("qbarscanner", "startPreview failed");
                }

            }
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {

        if (isFastProcess()) {
            return;
        }

        String focusMode = camera.getParameters().getFocusMode();
        JoyPrint.e("aaa", focusMode);
        prevTime = System.currentTimeMillis();
        // With focus done, the frame is processed and the flag cleared; otherwise focus is
        // requested and the frame is still processed while focus runs.
        if (mAutoFocused) {
            processPreviewData(data, camera);
            mAutoFocused = false;
        } else {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mAutoFocused = true;
                }
            });
            processPreviewData(data, camera);
        }
    }

    private synchronized void processPreviewData(byte[] data, Camera camera) {
        if (isPreviewRunning && mThread != null) {
            if (!mThread.isProcessing.get()) {
                if (mThread.mHandler != null) {
                    ProcessData processData = new ProcessData(camera, data);
                    Message msg = Message.obtain();
                    msg.what = LooperThread.PROCESS_DATA;
                    msg.obj = processData;
                    // dispatchMessage calls handleMessage directly on the calling thread, so the
                    // decode runs inside onPreviewFrame rather than on the looper thread.
                    mThread.mHandler.dispatchMessage(msg);
                }
            }
        }
    }

    private static class ProcessData {

        Camera camera;
        byte[] data;

        public ProcessData(Camera camera, byte[] data) {

            this.camera = camera;
            this.data = data;
        }
    }

    /**
     * Picks the supported size whose aspect ratio is closest to the surface's, taking the smaller
     * area on ties among sizes at or above the threshold. For a 1080x1920 surface with 1920x1080,
     * 1280x720 and 640x480 in that order: 1920x1080 is taken, 1280x720 replaces it with equal
     * ratio and smaller area, and 640x480 is skipped for its 1.33 ratio.
     */
    private void setPreviewSize(int w, int h) {
        // The 1x10 seed has ratio 10, so any real size is closer, and its area of 10 fails the
        // final threshold check if no size qualifies.
        int width = 1;
        int height = 10;
        Camera.Parameters params = mCamera.getParameters();

        float screenRatial;
        float ratial;
        float currentRatial;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size s : sizes) {

            screenRatial = w > h ? (float) w / h : (float) h / w;
            ratial = s.width > s.height ? (float) s.width / s.height : (float) s.height / s.width;
            currentRatial = width > height ? (float) width / height : (float) height / width;

            if (Math.abs(ratial - screenRatial) > Math.abs(currentRatial - screenRatial)) {
                continue;
            }
            if (s.width * s.height >= MIN_PREVIEW_PIXELS[mCurrentPreciseIndex]) {
                if (s.width * s.height < width * height) {
                    width = s.width;
                    height = s.height;
                }
                if (Math.abs(ratial - screenRatial) < Math.abs(currentRatial - screenRatial)) {
                    width = s.width;
                    height = s.height;
                }
            }
        }

        // If no size passed, the preview size and rgbBytes stay as they were.
        if (width * height > MIN_PREVIEW_PIXELS[mCurrentPreciseIndex]) {
            // Publishes the chosen size for GLLayer to read.
            CurrentCameraInfo.setCurrentCameraInfo(width, height);
            Log.e("aaa", "height=" + height + " width=" + width);
            rgbBytes = new int[height * width];
            params.setPreviewSize(width, height);
            mCamera.setParameters(params);
        }
    }

    boolean isPreviewRunning = false;

    /**
     * Converts NV21 to packed ARGB: a full-resolution Y plane of width * height bytes, followed by
     * interleaved V,U pairs, one pair per 2x2 block of pixels.
     */
    private synchronized void decodeYUV(int[] out, byte[] fg, int width, int height) {

        int sz = width * height;

        int i, j;
        int Y, Cr = 0, Cb = 0;
        int c;
        int pixPtr = 0;
        int YPtr = 0;
        int R, G, B;
        for (j = 0; j < height; j++) {
            YPtr = j * width;
            for (i = 0; i < width; i++) {
                Y = fg[YPtr + i] & 0xFF;

                // Rows j and j+1 share one chroma row, and (i & ~1) points both pixels of a pair
                // at the same V,U bytes.
                Cr = fg[(j >> 1) * width + (sz) + (i & ~1) + 0] & 0xFF;
                Cb = fg[(j >> 1) * width + (sz) + (i & ~1) + 1] & 0xFF;

                if (Y < 16)
                    Y = 16;

                // Fixed-point conversion with coefficients scaled by 1024; for example Y=235,
                // Cr=Cb=128 gives 1164 * 219 >> 10 = 248 for each channel.
                R = (1164 * (Y - 16) + 1596 * (Cr - 128)) >> 10;
                G = (1164 * (Y - 16) - 813 * (Cr - 128) - 391 * (Cb - 128)) >> 10;
                B = (1164 * (Y - 16) + 2018 * (Cb - 128)) >> 10;

                if (R < 0)
                    R = 0;
                else if (R > 255)
                    R = 255;
                if (G < 0)
                    G = 0;
                else if (G > 255)
                    G = 255;
                if (B < 0)
                    B = 0;
                else if (B > 255)
                    B = 255;
                // Alpha is forced to 0xFF, so every pixel is opaque.
                c = 0xFF000000 | R << 16 | G << 8 | B;

                out[pixPtr++] = c;
            }
        }

    }

    private static int getDisplayRotation(Context activity) {
        int rotation = ((Activity) activity).getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    @SuppressLint("NewApi")
    private static void setCameraDisplayOrientation(Activity activity,
                                                    int cameraId, Camera camera) {
        // For example, a back camera mounted at 90 with the display at rotation 0 gives (90 - 0 +
        // 360) % 360 = 90; a front camera at 270 gives 270, then (360 - 270) % 360 = 90.
        if (Build.VERSION.SDK_INT > 8) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = getDisplayRotation(activity);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        } else {
            camera.setDisplayOrientation(DEFAULT_DISPLAY_ORIENTATION);
        }
    }

    private void setFocusAndFormat() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus is set only when the camera lists it, and the rest of the class assumes
        // autoFocus calls still succeed.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
    }

    private boolean isFastProcess() {

        boolean ret = false;

        if (!isPreviewRunning) {
            ret = true;

        }
        // Limits decoding to at most one frame per second.
        if (System.currentTimeMillis() - prevTime < 1000 || mIsProcessing) {
            ret = true;
        }
        return ret;
    }

    volatile boolean mIsProcessing = false;
    Object lock = new Object();
}
