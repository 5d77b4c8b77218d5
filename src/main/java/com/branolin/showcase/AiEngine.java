package com.branolin.showcase;

import android.Manifest;
import android.app.Activity;
import android.app.NativeActivity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/*
 * AiEngine — RF-DETR Nano (fp16 TFLite) object detector running on-device.
 *
 * Stays inert when the model or runtime is missing — read isReady()/status()
 * before trusting results.
 *
 * Coordinate space: every box returned is normalized [0,1] x [0,1] with the
 * origin at the TOP-LEFT of the camera frame. Callers convert into
 * eye/view-space UVs as needed; this class does no spatial transform beyond
 * the image itself.
 *
 * Threading:
 *  - init() loads the model on a background thread.
 *  - startCamera() opens the passthrough camera and runs a capped-rate
 *    detect loop.
 *  - pollDetections() is safe to call from the GL/xr thread; it returns
 *    the latest top detections or null.
 */
public class AiEngine
{
    private static final String TAG = "AiEngine";

    // Model asset is optional. Until it lands in assets/ the engine stays
    // inert and isReady() stays false.
    private static final String MODEL_ASSET = "rfdetr_nano_fp16.tflite";

    /**
     * Applied only when the input tensor is FLOAT32.
     */
    private static final float[] MEAN = { 0.485f, 0.456f, 0.406f };
    private static final float[] STD  = { 0.229f, 0.224f, 0.225f };

    private static final float SCORE_THRESH = 0.35f;
    private static final int   MAX_DETS     = 12;
    /**
     * Minimum gap in milliseconds between camera-driven inferences; frames inside the gap are only
     * counted.
     */
    private static final long  INFER_MIN_MS = 400;     // cap detect rate

    private static volatile boolean          sReady  = false;
    private static volatile String           sStatus = "idle";
    private static volatile boolean          sLoading = false;
    private static           NativeActivity  sActivity;

    // --- TFLite interpreter state (created on the init thread, used mostly
    //     from the single inference path; the interpreter itself is not
    //     thread-safe for concurrent run() so we serialize with a lock) ---
    private static Interpreter sItp;
    private static final Object sItpLock = new Object();

    // Model IO prototypes, resolved once after load.
    private static int      sInW, sInH, sInC;
    private static DataType sInType;
    private static float    sInScale   = 1f;  private static int sInZero   = 0;
    private static int      sNumQueries = 300, sNumClasses = 80;

    // --- camera state (lives on a dedicated HandlerThread, camera2) ---
    private static HandlerThread sCamThread;
    private static Handler       sCamHandler;
    private static CameraDevice  sCamera;
    private static CameraCaptureSession sSession;
    private static ImageReader   sReader;
    private static volatile boolean sCamWanted = false;

    // Latest detections, packed as [x1,y1,x2,y2,score,cls] * n, normalized.
    // Volatile reference swap — pollers always see a consistent array.
    private static volatile float[] sLastDets = null;
    /**
     * Both clocks use System.currentTimeMillis.
     */
    private static volatile long    sLastDetsMs = 0;   // last real inference
    private static volatile long    sLastInferMs = 0;   // throttle clock
    private static volatile long    sFramesSeen = 0;

    private static final int CAM_W = 640;      // modest res — detector downscales anyway
    private static final int CAM_H = 480;

    private static final String KEY_CAMERA_SOURCE = "com.meta.extra_metadata.camera_source";

    // ------------------------------------------------------------
    // public API
    // ------------------------------------------------------------

    /** Kick off background model load + interpreter creation. Idempotent. */
    public static void init(final NativeActivity activity)
    {
        if (sReady || sLoading) return;
        sLoading = true;
        sActivity = activity;
        sStatus = "loading model";
        new Thread(new Runnable() { public void run()
        {
            try
            {
                MappedByteBuffer model = loadModel(sActivity);
                synchronized (sItpLock)
                {
                    sItp = buildInterpreter(model);
                    readIOInfo();
                    // Warm-up inference on a small blank 64x64 frame.
                    detectLocked(new byte[64 * 64 * 3], 64, 64);
                }
                sReady  = true;
                sStatus = "ready (" + sDelegateUsed + ")";
                Log.i(TAG, "ready, delegate=" + sDelegateUsed);
            }
            catch (Throwable t)
            {
                // Stay inert on failure.
                Log.w(TAG, "init failed: " + t);
                sStatus = "unavailable (" + t.getClass().getSimpleName() + ")";
                // Close and null the interpreter so isReady() stays false after a failed load.
                synchronized (sItpLock) { if (sItp != null) { try { sItp.close(); } catch (Throwable x) {} sItp = null; } }
            }
            finally { sLoading = false; }
        }}, "AiEngine-init").start();
    }

    /**
     * Also checks sItp, because a failed init leaves it null.
     */
    public static boolean isReady()  { return sReady && sItp != null; }
    public static String  status() { return sStatus; }

    /**
     * Run detection on an RGB888 interleaved byte buffer (w*h*3). Frame
     * sources other than the passthrough camera can feed pixels straight in.
     * Blocking; call off the GL thread for heavy buffers. Returns packed
     * [x1,y1,x2,y2,score,cls]* normalized [0,1], or null if not ready.
     */
    public static float[] detectFrame(byte[] rgb, int w, int h)
    {
        // Expects rgb to hold at least w*h*3 bytes of interleaved RGB.
        if (!isReady() || rgb == null || w <= 0 || h <= 0) return null;
        synchronized (sItpLock)
        {
            try { return detectLocked(rgb, w, h); }
            catch (Throwable t)
            {
                Log.w(TAG, "detect failed: " + t);
                return null;
            }
        }
    }

    /**
     * Latest detections written by the camera loop, or null. Safe from the
     * GL/xr thread. Format matches detectFrame(). Treat array as immutable.
     */
    public static float[] pollDetections() { return sLastDets; }

    /** Timestamp (System.currentTimeMillis) of the last real inference. */
    public static long lastDetectionsMs() { return sLastDetsMs; }

    // ---------------- camera passthrough ----------------

    /** Open the passthrough camera (logical lens, else the first camera). */
    public static void startCamera()
    {
        // Repeated starts are ignored until stopCamera, or a denied open, clears the flag.
        if (sCamWanted) return;
        sCamWanted = true;
        if (!isReady()) sStatus = "camera waiting for model";
        ensureCamThread();
        sCamHandler.post(new Runnable() { public void run() { openCamera(); } });
    }

    public static void stopCamera()
    {
        sCamWanted = false;
        // The close is queued on the camera thread, after any pending open. sCamWanted is cleared
        // first so startCamera can post again.
        if (sCamHandler != null) sCamHandler.post(new Runnable() { public void run() { closeCamera(); } });
    }

    public static boolean cameraActive() { return sCamera != null; }
    public static long    framesSeen()   { return sFramesSeen; }

    // ------------------------------------------------------------
    // internals
    // ------------------------------------------------------------

    private static MappedByteBuffer loadModel(NativeActivity act) throws Exception
    {
        // Copy the asset out to a real file so we can memory-map it cleanly.
        File out = new File(act.getFilesDir(), MODEL_ASSET);
        // A missing or under-1 KB file counts as an incomplete copy and is extracted again from
        // assets.
        if (!out.exists() || out.length() < 1024)
        {
            // Copied under a temporary name and renamed once whole, so a copy cut short is never
            // taken for the model.
            File part = new File(out.getPath() + ".part");
            try (InputStream in = act.getAssets().open(MODEL_ASSET);
                 FileOutputStream fo = new FileOutputStream(part))
            {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            }
            part.renameTo(out);
        }
        FileInputStream fis    = new FileInputStream(out);
        MappedByteBuffer m     = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());
        // Closing the stream leaves the returned mapping usable.
        fis.close();
        return m;
    }

    private static String sDelegateUsed = "none";

    private static Interpreter buildInterpreter(MappedByteBuffer model)
    {
        // Prefer GPU, fall back through NNAPI then plain CPU so the app
        // degrades instead of failing.
        GpuDelegate gpu = null;
        try
        {
            // Lets the GPU delegate compute at reduced precision, which suits the fp16 model.
            gpu = new GpuDelegate(new GpuDelegate.Options().setPrecisionLossAllowed(true));
            // If delegate setup or interpreter construction throws, control falls to the next
            // backend; sDelegateUsed records the one that succeeded.
            Interpreter.Options o = new Interpreter.Options().addDelegate(gpu).setNumThreads(4);
            Interpreter itp = new Interpreter(model, o);
            sDelegateUsed = "gpu";
            return itp;
        }
        catch (Throwable gpuFail)
        {
            if (gpu != null) gpu.close();
            Log.w(TAG, "gpu delegate failed: " + gpuFail);
        }
        NnApiDelegate nn = null;
        try
        {
            nn = new NnApiDelegate();
            Interpreter.Options o = new Interpreter.Options().addDelegate(nn).setNumThreads(4);
            Interpreter itp = new Interpreter(model, o);
            sDelegateUsed = "nnapi";
            return itp;
        }
        catch (Throwable nnFail)
        {
            if (nn != null) nn.close();
            Log.w(TAG, "nnapi failed: " + nnFail);
        }
        try
        {
            Interpreter.Options o = new Interpreter.Options().setNumThreads(4);
            sDelegateUsed = "cpu";
            return new Interpreter(model, o);
        }
        catch (Throwable cpuFail)
        {
            // Only reached when even the CPU interpreter fails; init catches this and stays inert.
            throw new RuntimeException("no interpreter backend", cpuFail);
        }
    }

    private static void readIOInfo()
    {
        Tensor in   = sItp.getInputTensor(0);
        // Expects NHWC input; index 1 is height and index 2 is width.
        int[]  ishape = in.shape(); // [1,H,W,3]
        sInH = ishape[1]; sInW = ishape[2]; sInC = ishape[3];
        sInType = in.dataType();
        // The defaults of scale 1 and zero 0 stay in effect for float tensors.
        if (sInType != DataType.FLOAT32) { Tensor.QuantizationParams q = in.quantizationParams(); sInScale = q.getScale(); sInZero = q.getZeroPoint(); }

        // Two outputs: pred-boxes [1,Q,4] and pred-logits [1,Q,C].
        Tensor outBoxes  = sItp.getOutputTensor(0);
        // Output 0 must be boxes and output 1 logits; detectLocked maps its buffers by the same
        // indices.
        Tensor outLogits = sItp.getOutputTensor(1);
        int[] bs = outBoxes.shape();   // [1,Q,4]
        int[] ls = outLogits.shape();  // [1,Q,C]
        sNumQueries = bs[1];
        sNumClasses = ls[2];
        sBoxType   = outBoxes.dataType();
        sLogitType = outLogits.dataType();
        if (sBoxType != DataType.FLOAT32)  { Tensor.QuantizationParams q = outBoxes.quantizationParams();  sBoxScale = q.getScale();  sBoxZero = q.getZeroPoint(); }
        if (sLogitType != DataType.FLOAT32) { Tensor.QuantizationParams q = outLogits.quantizationParams(); sLogitScale = q.getScale(); sLogitZero = q.getZeroPoint(); }

        Log.i(TAG, "model in=" + sInW + "x" + sInH + "x" + sInC + " " + sInType
            + " queries=" + sNumQueries + " classes=" + sNumClasses);
    }

    // output dequant params (filled in readIOInfo)
    private static float   sBoxScale = 1f,   sLogitScale = 1f;
    private static int     sBoxZero  = 0,     sLogitZero  = 0;
    private static DataType sBoxType, sLogitType;

    private static float[] detectLocked(byte[] rgb, int w, int h)
    {
        ByteBuffer input = preprocess(rgb, w, h);

        // Allocate outputs in the model's NATIVE dtypes (byte for quantized,
        // float for fp32). Mismatched Java arrays vs tensor dtype throw
        // IllegalArgumentException inside run().
        final int Q = sNumQueries, C = sNumClasses;
        final boolean boxesF32  = (sBoxType   == DataType.FLOAT32);
        final boolean logitsF32 = (sLogitType == DataType.FLOAT32);

        // Java array element types must match the tensor dtypes, otherwise run() rejects them.
        Object boxesBuf  = boxesF32  ? new float[1][Q][4]  : new byte[1][Q][4];
        Object logitsBuf = logitsF32 ? new float[1][Q][C]  : new byte[1][Q][C];

        // Map outputs by index: boxes at 0, logits at 1.
        Map<Integer, Object> outputs = new HashMap<Integer, Object>();
        outputs.put(0, boxesBuf);
        outputs.put(1, logitsBuf);
        sItp.runForMultipleInputsOutputs(new Object[] { input }, outputs);

        // Dequantize to float working buffers for postprocess().
        float[][][] boxes  = new float[1][Q][4];
        float[][][] logits = new float[1][Q][C];
        boolean boxIsU8  = (sBoxType   == DataType.UINT8);
        boolean logitIsU8= (sLogitType == DataType.UINT8);

        if (boxesF32)  boxes  = (float[][][]) boxesBuf;
        else { byte[][][] b = (byte[][][]) boxesBuf; for (int i=0;i<Q;i++) for (int k=0;k<4;k++)
            { int v = boxIsU8 ? (b[0][i][k]&0xFF) : b[0][i][k]; boxes[0][i][k] = (v - sBoxZero) * sBoxScale; } }

        if (logitsF32) logits = (float[][][]) logitsBuf;
        else { byte[][][] L = (byte[][][]) logitsBuf; for (int i=0;i<Q;i++) for (int c=0;c<C;c++)
            { int v = logitIsU8 ? (L[0][i][c]&0xFF) : L[0][i][c]; logits[0][i][c] = (v - sLogitZero) * sLogitScale; } }

        return postprocess(boxes[0], logits[0], Q, C);
    }

    private static ByteBuffer preprocess(byte[] rgb, int w, int h)
    {
        boolean f32 = (sInType == DataType.FLOAT32);
        boolean u8  = (sInType == DataType.UINT8);
        int bytesPer = f32 ? 4 : 1;
        // The buffer is sized from sInC, but the loop below always writes exactly 3 channels per
        // pixel.
        ByteBuffer bb = ByteBuffer.allocateDirect(sInH * sInW * sInC * bytesPer);
        // TFLite reads direct buffers in native byte order; putFloat follows this order.
        bb.order(ByteOrder.nativeOrder());

        // Bilinear resize source -> sInW x sInH, then normalize.
        for (int oy = 0; oy < sInH; oy++)
        {
            // Pixel-center mapping: with h=480 and sInH=240, oy=0 gives sy=0.5, so y0=0, y1=1,
            // fy=0.5. When upscaling, sy can go below zero; the cast truncates toward zero and
            // clamp01 turns fy into 0, so the edge row repeats.
            float sy = (oy + 0.5f) * h / sInH - 0.5f;
            int y0 = clampi((int) sy, 0, h - 1);
            // Clamping y1 to the last row keeps the bottom sample in bounds; there fy only weights
            // a duplicate row.
            int y1 = Math.min(y0 + 1, h - 1);
            float fy = clamp01(sy - y0);
            for (int ox = 0; ox < sInW; ox++)
            {
                float sx = (ox + 0.5f) * w / sInW - 0.5f;
                int x0 = clampi((int) sx, 0, w - 1);
                int x1 = Math.min(x0 + 1, w - 1);
                float fx = clamp01(sx - x0);

                for (int c = 0; c < 3; c++)
                {
                    // bilinear sample in [0,255]
                    float p00 = rgb[(y0 * w + x0) * 3 + c] & 0xFF;
                    float p01 = rgb[(y0 * w + x1) * 3 + c] & 0xFF;
                    float p10 = rgb[(y1 * w + x0) * 3 + c] & 0xFF;
                    float p11 = rgb[(y1 * w + x1) * 3 + c] & 0xFF;
                    float top = p00 * (1 - fx) + p01 * fx;
                    float bot = p10 * (1 - fx) + p11 * fx;
                    float v   = top * (1 - fy) + bot * fy; // 0..255

                    if (f32)
                    {
                        float n = (v / 255f - MEAN[c]) / STD[c];
                        bb.putFloat(n);
                    }
                    else
                    {
                        // quantized input: plain 0..1 scale, no mean/std.
                        float n = (v / 255f);
                        int q = Math.round(n / sInScale + sInZero);
                        // Clamped to the byte range of the tensor's type before the cast so
                        // overflow cannot wrap.
                        if (u8) bb.put((byte) clampi(q, 0, 255));
                        else    bb.put((byte) clampi(q, -128, 127));
                    }
                }
            }
        }
        // Rewind so the interpreter reads from position 0, not from where the writes ended.
        bb.rewind();
        return bb;
    }

    /**
     * Pull confident, non-degenerate detections out of the raw head, drop to
     * a small fixed cap, and return packed normalized cxcywh->xyxy.
     */
    private static float[] postprocess(float[][] boxes, float[][] logits, int Q, int C)
    {
        List<float[]> keep = new ArrayList<float[]>();
        for (int i = 0; i < Q; i++)
        {
            // class with max sigmoid score
            float best = -1e9f; int bc = -1;
            for (int c = 0; c < C; c++)
            {
                // Each class is scored on its own with a sigmoid, not a softmax across classes. A
                // 0.35 threshold means a logit of about -0.62 or higher.
                float s = 1.0f / (1.0f + (float) Math.exp(-logits[i][c]));
                if (s > best) { best = s; bc = c; }
            }
            if (best < SCORE_THRESH) continue;
            // bc stays -1 only when C is 0, because any finite sigmoid beats -1e9.
            if (bc < 0) continue;

            // cxcywh normalized -> xyxy normalized
            float cx = boxes[i][0], cy = boxes[i][1], bw = boxes[i][2], bh = boxes[i][3];
            // With cx=0.5 and bw=0.2 this gives x1=0.4 and x2=0.6; boxes partly off frame are
            // clipped to [0,1] before the sliver test.
            float x1 = clamp01(cx - bw / 2), y1 = clamp01(cy - bh / 2);
            float x2 = clamp01(cx + bw / 2), y2 = clamp01(cy + bh / 2);
            if (x2 - x1 < 0.01f || y2 - y1 < 0.01f) continue; // skip slivers

            keep.add(new float[] { x1, y1, x2, y2, best, bc });
        }

        // sort by score desc
        Collections.sort(keep, new Comparator<float[]>()
        {
            // Reversed arguments give descending score order.
            public int compare(float[] a, float[] b) { return Float.compare(b[4], a[4]); }
        });

        int n = Math.min(keep.size(), MAX_DETS);
        // When nothing passes, the result is an empty array, not null; null only means not ready
        // or failed.
        float[] out = new float[n * 6];
        for (int i = 0; i < n; i++)
            System.arraycopy(keep.get(i), 0, out, i * 6, 6);
        return out;
    }

    // ---- camera ----

    private static void ensureCamThread()
    {
        if (sCamThread != null) return;
        sCamThread = new HandlerThread("AiEngine-cam");
        sCamThread.start();
        sCamHandler = new Handler(sCamThread.getLooper());
    }

    /**
     * Request the camera permission fire-and-forget on the UI thread, via
     * reflection, without waiting for or handling the result.
     */
    private static void requestCameraPermission()
    {
        try
        {
            final NativeActivity act = sActivity;
            if (act == null) return;
            act.runOnUiThread(new Runnable() { public void run() {
                try {
                    java.lang.reflect.Method m = Activity.class
                        .getMethod("requestPermissions", String[].class, int.class);
                    m.invoke(act, new String[] { Manifest.permission.CAMERA }, 4242);
                } catch (Throwable t) { Log.w(TAG, "perm request failed: " + t); }
            } });
        } catch (Throwable t) { Log.w(TAG, "perm: " + t); }
    }

    /** Pick the passthrough/logical-lens camera if offered, else any camera. */
    private static String pickCamera(CameraManager mgr) throws CameraAccessException
    {
        String[] ids = mgr.getCameraIdList();
        String first = null;
        for (String id : ids)
        {
            if (first == null) first = id;
            try
            {
                CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
                Integer src = cc.get(new CameraCharacteristics.Key<Integer>(KEY_CAMERA_SOURCE, Integer.class));
                // Returns the first camera that exposes the camera_source key; otherwise falls
                // back to the first listed id, or null if none.
                if (src != null) return id; // Meta-specific logical lens
            }
            catch (Throwable ignored) {}
        }
        return first;
    }

    private static void openCamera()
    {
        if (sCamera != null || sActivity == null) return;
        // The request is not awaited. Without the grant, openCamera throws SecurityException and
        // the status reports denial.
        requestCameraPermission();
        try
        {
            CameraManager mgr = (CameraManager) sActivity.getSystemService(NativeActivity.CAMERA_SERVICE);
            if (mgr == null) { sStatus = "no camera service"; return; }
            final String id = pickCamera(mgr);
            if (id == null) { sStatus = "no camera found"; return; }

            // maxImages 2 with acquireLatestImage drops stale frames. Each acquired image must be
            // closed, otherwise the reader stops delivering frames.
            sReader = ImageReader.newInstance(CAM_W, CAM_H, ImageFormat.YUV_420_888, 2);
            sReader.setOnImageAvailableListener(sFrameListener, sCamHandler);

            // The reader is created before the open request because onOpened reads its surface.
            try { mgr.openCamera(id, sStateCb, sCamHandler); }
            catch (SecurityException se) { sCamWanted = false; sStatus = "camera permission denied"; Log.w(TAG, "camera denied"); closeCamera(); }
        }
        catch (Throwable t)
        {
            // No camera service access or no usable camera2 camera.
            sStatus = "camera error";
            Log.w(TAG, "openCamera: " + t);
        }
    }

    private static final CameraDevice.StateCallback sStateCb = new CameraDevice.StateCallback()
    {
        public void onOpened(CameraDevice cam)
        {
            // A stop that ran before the device arrived has already dropped the reader.
            if (sReader == null) { cam.close(); return; }
            sCamera = cam;
            try
            {
                // No preview surface needed; we sample frames in the listener.
                cam.createCaptureSession(Collections.singletonList(sReader.getSurface()),
                    new CameraCaptureSession.StateCallback()
                    {
                        // The session is stored before the repeating request so closeCamera can
                        // release it even if the request fails.
                        public void onConfigured(CameraCaptureSession s) { sSession = s; try { CaptureRequest req = buildReq(); if (req != null) s.setRepeatingRequest(req, null, sCamHandler); } catch (Throwable t) { Log.w(TAG, "repeating: " + t); } }
                        public void onConfigureFailed(CameraCaptureSession s) { sStatus = "camera session failed"; }
                    }, sCamHandler);
            }
            catch (Throwable t) { Log.w(TAG, "session: " + t); }
        }
        public void onDisconnected(CameraDevice cam) { closeCamera(); }
        public void onError(CameraDevice cam, int err) { sStatus = "camera error " + err; closeCamera(); }
    };

    private static CaptureRequest buildReq()
    {
        try
        {
            CaptureRequest.Builder b = sCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(sReader.getSurface());
            b.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            return b.build();
        }
        catch (Throwable t) { return null; }
    }

    private static void closeCamera()
    {
        // Session, then device, then reader: the reader's surface is released only after nothing
        // targets it.
        try { if (sSession != null) sSession.close(); } catch (Throwable ignored) {}
        try { if (sCamera  != null) sCamera.close();  } catch (Throwable ignored) {}
        try { if (sReader  != null) sReader.close();  } catch (Throwable ignored) {}
        // Fields are nulled so cameraActive() reports false and openCamera can reopen later.
        sSession = null; sCamera = null; sReader = null;
    }

    private static final ImageReader.OnImageAvailableListener sFrameListener =
        new ImageReader.OnImageAvailableListener()
    {
        public void onImageAvailable(ImageReader r)
        {
            Image img = null;
            try
            {
                img = r.acquireLatestImage();
                if (img == null) return;
                // Written only on the camera handler thread.
                sFramesSeen++;
                long now = System.currentTimeMillis();
                if (isReady() && (now - sLastInferMs) >= INFER_MIN_MS)
                {
                    // The throttle clock advances before inference, so a failed or slow detect
                    // still waits INFER_MIN_MS before the next try.
                    sLastInferMs = now;
                    byte[] rgb = yuvToRgb(img, img.getWidth(), img.getHeight());
                    float[] d = detectFrame(rgb, img.getWidth(), img.getHeight());
                    // The array reference is swapped as a whole; a failed detect keeps the
                    // previous result and timestamp.
                    if (d != null) { sLastDets = d; sLastDetsMs = now; }
                }
            }
            catch (Throwable t) { Log.w(TAG, "frame: " + t); }
            finally { if (img != null) img.close(); }
        }
    };

    // ---- YUV420 -> RGB888 (integer BT.601, nearest-neighbor chroma) ----

    private static byte[] yuvToRgb(Image img, int w, int h)
    {
        Image.Plane[] mp = img.getPlanes();
        ByteBuffer Y = mp[0].getBuffer(), U = mp[1].getBuffer(), V = mp[2].getBuffer();
        int yRS = mp[0].getRowStride();
        int cRS = mp[1].getRowStride();
        int cPS = mp[1].getPixelStride();
        byte[] out = new byte[w * h * 3];
        for (int j = 0; j < h; j++)
        {
            int yRow = j * yRS;
            // Chroma is 4:2:0 subsampled, so each chroma row and column covers two luma rows and
            // columns; the U row and pixel strides are reused for V.
            int cRow = (j >> 1) * cRS;
            for (int i = 0; i < w; i++)
            {
                // Luma is indexed with its row stride and a pixel step of 1.
                int yv = Y.get(yRow + i) & 0xFF;
                int cx = (i >> 1) * cPS;
                int uv = (U.get(cRow + cx) & 0xFF) - 128;
                int vv = (V.get(cRow + cx) & 0xFF) - 128;
                // Integer BT.601 limited-range conversion in 8.8 fixed point; the +128 rounds
                // before the >>8. Y=16 with U=V=128 gives c=0 and r=g=b=0; Y=235 gives
                // c=298*219=65262 and r=(65262+128)>>8=255.
                int c = 298 * (yv - 16);
                int r = (c + 409 * vv + 128) >> 8;
                int g = (c - 100 * uv - 208 * vv + 128) >> 8;
                int b = (c + 516 * uv + 128) >> 8;
                int o = (j * w + i) * 3;
                out[o]     = (byte) clampi(r, 0, 255);
                out[o + 1] = (byte) clampi(g, 0, 255);
                out[o + 2] = (byte) clampi(b, 0, 255);
            }
        }
        return out;
    }

    private static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
