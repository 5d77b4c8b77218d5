package com.branolin.showcase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before @After
    public void reset() throws Exception { EngineFixture.resetEngine(); CameraStandIn.reset(); }

    static void addCamera(String id, boolean passthrough)
    {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A passthrough camera carries the extra-metadata camera_source key set to 0; the last
        // test shows AiEngine picking such a camera.
        if (passthrough)
            shadowOf(cc).set(new CameraCharacteristics.Key<>("com.meta.extra_metadata.camera_source", Integer.class), 0);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    /** Creates MainActivity, lets the model load settle, then starts and resumes it. */
    static ActivityController<MainActivity> launch() throws Exception
    {
        // The model load settles before start and resume, so onResume's startCamera runs after the
        // load has finished.
        return EngineFixture.createActivity().start().resume();
    }

    static byte[] i420(int y)
    {
        byte[] f = new byte[CameraStandIn.W * CameraStandIn.H * 3 / 2];
        Arrays.fill(f, 0, CameraStandIn.W * CameraStandIn.H, (byte) y);
        // Chroma 128 is neutral, so the frame is a flat gray of luma y, where 235 is white and 16
        // is black in video range.
        Arrays.fill(f, CameraStandIn.W * CameraStandIn.H, f.length, (byte) 128);
        return f;
    }

    @Test
    public void cameraFramesAreDetectedAtMostOncePer400Ms() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", true);
        EngineFixture.install(false);
        ActivityController<MainActivity> c = launch();
        assertTrue(EngineFixture.await(CameraStandIn::streaming));
        assertTrue(AiEngine.cameraActive());

        CameraStandIn.deliver(i420(235));
        EngineFixture.idleCamera();
        byte[] white = new byte[CameraStandIn.W * CameraStandIn.H * 3];
        Arrays.fill(white, (byte) 255);
        // The camera frame of luma 235 must give exactly the detections of an all-255 RGB frame of
        // the same size, with tolerance 0.
        float[] expected = AiEngine.detectFrame(white, CameraStandIn.W, CameraStandIn.H);
        assertEquals(12 * 6, expected.length);
        assertArrayEquals(expected, AiEngine.pollDetections(), 0f);

        long detectedAt = AiEngine.lastDetectionsMs();
        CameraStandIn.deliver(i420(16));
        EngineFixture.idleCamera();
        assertEquals(2, AiEngine.framesSeen());
        // The second frame arrives within 400 ms of the first. It is counted, but no new detection
        // runs, so the time and the detections stay as they were.
        assertEquals(detectedAt, AiEngine.lastDetectionsMs());
        assertArrayEquals(expected, AiEngine.pollDetections(), 0f);

        c.pause();
        assertTrue(EngineFixture.await(() -> !AiEngine.cameraActive()));

        // A pause that comes after the open request but before the device arrives still releases it.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the camera thread so the open request from the resume below queues behind it, and
        // the pause lands before the device arrives.
        EngineFixture.cameraHandler().post(() -> { try { hold.await(); } catch (InterruptedException e) {} });
        c.resume().pause();
        hold.countDown();
        EngineFixture.idleCamera();
        // Two idles: the first lets the queued work run, and the second waits for whatever that
        // work posted in turn.
        EngineFixture.idleCamera();
        assertFalse(AiEngine.cameraActive());
        // The engine can still open the camera afterwards.
        c.resume();
        assertTrue(EngineFixture.await(AiEngine::cameraActive));
    }

    @Test
    public void cameraDeniedWithoutPermission() throws Exception
    {
        addCamera("0", true);
        launch();
        // Without the grant, CameraStandIn's manager throws SecurityException from openCamera.
        assertTrue(EngineFixture.await(() -> "camera permission denied".equals(AiEngine.status())));
        assertFalse(AiEngine.cameraActive());

        // Once the user grants it, the next start opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AiEngine.startCamera();
        assertTrue(EngineFixture.await(AiEngine::cameraActive));
    }

    @Test
    public void noCameraFound() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        // No camera was added, so the camera list is empty.
        assertTrue(EngineFixture.await(() -> "no camera found".equals(AiEngine.status())));
    }

    @Test
    public void passthroughCameraIsPickedOverFirstListed() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", false);
        addCamera("1", true);
        launch();
        assertTrue(EngineFixture.await(AiEngine::cameraActive));
        Field camera = AiEngine.class.getDeclaredField("sCamera");
        camera.setAccessible(true);
        // sCamera is read by field name; camera 1 wins even though camera 0 is listed first.
        assertEquals("1", ((CameraDevice) camera.get(null)).getId());
    }
}
