package com.branolin.showcase;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (not one of the tests): plays the host's part for MainActivity on this
 * machine. It grants CAMERA, registers one passthrough camera, launches MainActivity, delivers each
 * raw I420 640x480 frame file named in -Dframes=a.yuv,b.yuv at least 400 ms apart and prints what
 * AiEngine reports after each, then pauses and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLauncher
{
    @Test
    public void run() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivityTest.addCamera("0", true);
        ActivityController<MainActivity> activity = MainActivityTest.launch();
        EngineFixture.await(CameraStandIn::streaming);
        for (String name : System.getProperty("frames", "").split(","))
        {
            if (name.isEmpty()) continue;
            CameraStandIn.deliver(Files.readAllBytes(Paths.get(name)));
            EngineFixture.idleCamera();
            System.out.println(name + ": status=" + AiEngine.status() + " cameraActive=" + AiEngine.cameraActive()
                + " framesSeen=" + AiEngine.framesSeen());
            float[] d = AiEngine.pollDetections();
            for (int i = 0; d != null && i < d.length; i += 6)
                System.out.printf("  %.3f %.3f %.3f %.3f %.3f %d%n", d[i], d[i + 1], d[i + 2], d[i + 3], d[i + 4], (int) d[i + 5]);
            Thread.sleep(400);
        }
        activity.pause().stop().destroy();
        EngineFixture.idleCamera();
        System.out.println("destroyed: cameraActive=" + AiEngine.cameraActive());
    }
}
