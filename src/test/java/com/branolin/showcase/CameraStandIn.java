/*
 * Lets tests feed camera frames without a camera. The session shadow records the surfaces that a
 * repeating capture request targets. deliver stores a frame and posts a canvas to each of those
 * surfaces, and the image the reader then acquires builds its planes from the stored frame.
 * deliver therefore needs streaming() to be true first, and every getPlanes call reads the same
 * frame until the next deliver. The camera manager shadow puts Android's CAMERA permission check
 * in front of openCamera.
 */
package com.branolin.showcase;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.nio.ByteBuffer;
import java.util.Collection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric stand-ins for the camera, which this machine does not have:
 * - the camera device: deliver() hands a raw I420 640x480 frame to the surfaces that the session's
 *   repeating request targets, and the Image acquired there gives its Y/U/V planes as a camera lays
 *   out YUV_420_888 (luma row stride 640; chroma interleaved, pixel stride 2, row stride 640);
 * - Android's permission rule that openCamera throws SecurityException while CAMERA is not granted.
 */
final class CameraStandIn
{
    /**
     * An I420 frame at this size is W * H * 3 / 2 = 460800 bytes: 307200 of luma, then 76800 of U
     * and 76800 of V.
     */
    static final int W = 640, H = 480;

    /**
     * Both fields are volatile, so a write on one thread is seen by whichever thread reads the
     * field next.
     */
    private static volatile byte[] frame;
    private static volatile Collection<Surface> targets;

    static boolean streaming() { return targets != null; }

    /**
     * Tests call this so that streaming() starts false and no old surfaces or frame carry over.
     */
    static void reset() { frame = null; targets = null; }

    static void deliver(byte[] i420)
    {
        frame = i420;
        for (Surface s : targets) s.unlockCanvasAndPost(s.lockCanvas(null));
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowCameraSession extends ShadowCameraCaptureSessionImpl
    {
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException
        {
            // Recorded before the normal shadow runs, so streaming() turns true once AiEngine
            // starts its repeating request.
            targets = request.getTargets();
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage
    {
        @Implementation
        protected Image.Plane[] getPlanes()
        {
            byte[] f = frame, uv = new byte[W * H / 2];
            // Interleaves the two quarter-size chroma planes as U0 V0 U1 V1. For i = 0, uv[0]
            // comes from f[307200] and uv[1] from f[384000].
            for (int i = 0; i < W * H / 4; i++) { uv[2 * i] = f[W * H + i]; uv[2 * i + 1] = f[W * H * 5 / 4 + i]; }
            // U starts at uv[0] and V at uv[1], each uv.length - 1 bytes long. With pixel stride
            // 2, the last V sample, at offset 2 * 76799 = 153598, still falls inside its slice.
            return new Image.Plane[] { plane(ByteBuffer.wrap(f, 0, W * H).slice(), 1),
                plane(ByteBuffer.wrap(uv, 0, uv.length - 1).slice(), 2), plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), 2) };
        }

        private static Image.Plane plane(final ByteBuffer buffer, final int pixelStride)
        {
            return new Image.Plane()
            {
                // The stride is 640 for every plane: a luma row holds 640 samples and a chroma row
                // holds 320 U/V pairs.
                public int getRowStride() { return W; }
                public int getPixelStride() { return pixelStride; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }
    }

    @Implements(CameraManager.class)
    public static class ShadowPermissionCameraManager extends ShadowCameraManager
    {
        @RealObject private CameraManager cameraManager;

        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException
        {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Lacking privileges to access camera service");
            // Once permission holds, the call goes on through the @Direct reflector interface
            // below rather than back into this method.
            reflector(CameraManagerReflector.class, cameraManager).openCamera(cameraId, callback, handler);
        }
    }

    @ForType(CameraManager.class)
    interface CameraManagerReflector
    {
        @Direct void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler);
    }
}
