/*
 * Checks AiEngine's model load and detectFrame against the tiny models EngineFixture builds, with
 * no camera involved. Each test installs or damages the model file, starts the engine through
 * MainActivity's onCreate, then reads status, isReady and detections. reset runs before and after
 * every test, so AiEngine's static state from one test does not reach the next.
 */
package com.branolin.showcase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiEngineTest
{
    @Before @After
    public void reset() throws Exception { EngineFixture.resetEngine(); }

    private static void start() throws Exception
    {
        EngineFixture.createActivity();
        // EngineFixture.await gives up after 10 s without failing, so this assertion is what fails
        // a test whose model load never settles.
        assertNotEquals("loading model", AiEngine.status());
    }

    /** An RGB frame whose pixel i has every channel at value(i). */
    private static byte[] frame(int w, int h, IntUnaryOperator value)
    {
        byte[] rgb = new byte[w * h * 3];
        // i / 3 maps each byte to its pixel: bytes 0, 1 and 2 all get value(0), bytes 3 to 5 get
        // value(1), and so on.
        for (int i = 0; i < rgb.length; i++) rgb[i] = (byte) value.applyAsInt(i / 3);
        return rgb;
    }

    @Test
    public void startWithoutModelStaysInert() throws Exception
    {
        // A copy under 1 KB counts as incomplete and is taken again from assets, where no model is.
        File partial = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rfdetr_nano_fp16.tflite");
        try (FileOutputStream o = new FileOutputStream(partial)) { o.write(Arrays.copyOf(EngineFixture.build(false), 1000)); }
        start();
        // The status names the exception class of the failed asset copy, and with no model
        // detectFrame returns null rather than an empty array.
        assertEquals("unavailable (FileNotFoundException)", AiEngine.status());
        assertFalse(AiEngine.isReady());
        assertNull(AiEngine.detectFrame(new byte[12], 2, 2));
    }

    @Test
    public void startWithModelIsReadyOnCpu() throws Exception
    {
        EngineFixture.install(false);
        start();
        assertEquals("ready (cpu)", AiEngine.status());
        assertTrue(AiEngine.isReady());
    }

    @Test
    public void detectFrameReturnsTopScoredBoxes() throws Exception
    {
        EngineFixture.install(false);
        start();
        // Brightness rising along the rows: every query scores above the threshold, each differently.
        float[] d = AiEngine.detectFrame(frame(64, 48, i -> 180 + (i % 64)), 64, 48);
        // 12 rows of 6 floats. The loop checks the first five of each row: a box with 0 <= d0 < d2
        // <= 1 and 0 <= d1 < d3 <= 1, then its score.
        assertEquals(12 * 6, d.length);
        for (int i = 0; i < 12; i++)
        {
            assertTrue(0 <= d[i * 6] && d[i * 6] < d[i * 6 + 2] && d[i * 6 + 2] <= 1);
            assertTrue(0 <= d[i * 6 + 1] && d[i * 6 + 1] < d[i * 6 + 3] && d[i * 6 + 3] <= 1);
            // d[i * 6 - 2] is offset 4 of row i - 1, the previous score, so scores must be at
            // least 0.35 and never rise down the list.
            assertTrue(d[i * 6 + 4] >= 0.35f && (i == 0 || d[i * 6 + 4] <= d[i * 6 - 2]));
        }
        // An all-black frame gives every fixture logit 4 * (0 - 128) / 255, about -2.0, and no row
        // passes; the result is empty, not null.
        assertEquals(0, AiEngine.detectFrame(new byte[64 * 48 * 3], 64, 48).length);
        assertNull(AiEngine.detectFrame(null, 64, 48));
        // Null pixels and a zero width or height each give null.
        assertNull(AiEngine.detectFrame(new byte[64 * 48 * 3], 0, 48));
        assertNull(AiEngine.detectFrame(new byte[64 * 48 * 3], 64, 0));
    }

    @Test
    public void quantizedModelMatchesFloatModel() throws Exception
    {
        // At the model's own size no pixel is interpolated, so only the uint8 outputs' rounding differs.
        byte[] rgb = frame(8, 8, i -> 100 + 2 * i);
        EngineFixture.install(false);
        start();
        float[] expected = AiEngine.detectFrame(rgb, 8, 8);
        assertEquals(12 * 6, expected.length);
        // Clears the engine so the next start builds a new interpreter from the uint8 file instead
        // of keeping the float one.
        EngineFixture.resetEngine();
        EngineFixture.install(true);
        start();
        assertEquals("ready (cpu)", AiEngine.status());
        assertArrayEquals(expected, AiEngine.detectFrame(rgb, 8, 8), 0.002f);
    }
}
