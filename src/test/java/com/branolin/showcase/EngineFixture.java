/*
 * Builds the TFLite test models as FlatBuffers in memory and writes them to the file AiEngine
 * loads, then helps tests drive and observe AiEngine. createActivity starts the engine and waits
 * for its load. idleCamera and await synchronize with AiEngine's threads. resetEngine closes what
 * the last test opened and clears AiEngine's static fields. Each private helper adds one schema
 * table and returns its offset, which later tables take as arguments, so children are built before
 * the table that lists them.
 */
package com.branolin.showcase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.flatbuffers.FlatBufferBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.OperatorCode;
import org.tensorflow.lite.schema.QuantizationParameters;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.TensorType;

/**
 * Test helper: a tiny detector in the layout AiEngine reads (input [1,8,8,3]; outputs boxes
 * [1,48,4] and logits [1,48,4]); AiEngine's static state put back between tests; waits on its threads.
 * Per input value v in 0..255 both variants give box values v/255 and logits 4*(v-128)/255:
 * the float one undoes AiEngine's mean/std on its input, the uint8 one reads its input bytes
 * back through the outputs' quantization.
 */
final class EngineFixture
{
    /**
     * 8 * 8 * 3 = 192 input values regroup into 48 rows of 4, which is why a plain reshape yields
     * both outputs.
     */
    static final int QUERIES = 48;
    private static final float[] MEAN = { 0.485f, 0.456f, 0.406f };
    private static final float[] STD  = { 0.229f, 0.224f, 0.225f };

    static byte[] build(boolean uint8)
    {
        FlatBufferBuilder b = new FlatBufferBuilder(4096);
        int[] in = { 1, 8, 8, 3 }, out = { 1, QUERIES, 4 };
        byte f32 = TensorType.FLOAT32;
        int[] buffers, tensors, ops, codes, outputs;
        if (uint8)
        {
            // Buffer 0 stays empty, as TFLite expects; tensors pointing at it have no constant
            // data. Buffer 1 holds the shape [1, 48, 4] as int32.
            buffers = new int[] { data(b, new byte[0]), data(b, ints(out)), data(b, new byte[1024]) };
            // Tensor order is 0 input, 1 shape, 2 boxes, 3 logits. The reshape passes each byte v
            // through unchanged and the output scales read it back: v = 255 gives box 1 and logit
            // (4/255) * (255 - 128) ≈ 1.99.
            tensors = new int[] {
                tensor(b, in, TensorType.UINT8, 0, quant(b, 1f / 255, 0)),
                tensor(b, new int[] { 3 }, TensorType.INT32, 1, 0),
                tensor(b, out, TensorType.UINT8, 0, quant(b, 1f / 255, 0)),
                tensor(b, out, TensorType.UINT8, 0, quant(b, 4f / 255, 128)) };
            // Both operators use opcode 0, the only entry in codes (RESHAPE), on the input and the
            // shape tensor.
            ops = new int[] { op(b, 0, new int[] { 0, 1 }, 2), op(b, 0, new int[] { 0, 1 }, 3) };
            codes = new int[] { code(b, BuiltinOperator.RESHAPE) };
            outputs = new int[] { 2, 3 };
        }
        else
        {
            buffers = new int[] { data(b, new byte[0]), data(b, floats(STD)), data(b, floats(MEAN)), data(b, ints(out)),
                data(b, floats(4f)), data(b, floats(-512f / 255)), data(b, new byte[1024]) };
            // Tensors are 0 input, 1 STD, 2 MEAN, 3 product, 4 a, 5 shape, 6 boxes, 7 scalar 4, 8
            // a*4, 9 scalar -512/255, 10 sum, 11 logits. The [3] and [1] constants broadcast over
            // the last axis. For v = 255 in channel 0, the input (1 - 0.485) / 0.229 returns as a
            // = 1, and 4 - 512/255 ≈ 1.99.
            tensors = new int[] {
                tensor(b, in, f32, 0, 0), tensor(b, new int[] { 3 }, f32, 1, 0), tensor(b, new int[] { 3 }, f32, 2, 0),
                tensor(b, in, f32, 0, 0), tensor(b, in, f32, 0, 0),
                tensor(b, new int[] { 3 }, TensorType.INT32, 3, 0), tensor(b, out, f32, 0, 0),
                tensor(b, new int[] { 1 }, f32, 4, 0), tensor(b, in, f32, 0, 0),
                tensor(b, new int[] { 1 }, f32, 5, 0), tensor(b, in, f32, 0, 0), tensor(b, out, f32, 0, 0) };
            // mul, add, reshape: a = in * STD + MEAN (= v/255); boxes = a; logits = a * 4 - 512/255
            ops = new int[] { op(b, 0, new int[] { 0, 1 }, 3), op(b, 1, new int[] { 3, 2 }, 4), op(b, 2, new int[] { 4, 5 }, 6),
                op(b, 0, new int[] { 4, 7 }, 8), op(b, 1, new int[] { 8, 9 }, 10), op(b, 2, new int[] { 10, 5 }, 11) };
            // The first argument of op() indexes this list, so this order is what makes 0, 1 and 2
            // mean MUL, ADD and RESHAPE above.
            codes = new int[] { code(b, BuiltinOperator.MUL), code(b, BuiltinOperator.ADD), code(b, BuiltinOperator.RESHAPE) };
            outputs = new int[] { 6, 11 };
        }
        int graph = SubGraph.createSubGraph(b, SubGraph.createTensorsVector(b, tensors), SubGraph.createInputsVector(b, new int[] { 0 }),
            SubGraph.createOutputsVector(b, outputs), SubGraph.createOperatorsVector(b, ops), 0);
        // Schema version 3 and the TFL3 file identifier, which TFLite checks on a model buffer.
        b.finish(Model.createModel(b, 3, Model.createOperatorCodesVector(b, codes),
            Model.createSubgraphsVector(b, new int[] { graph }), 0, Model.createBuffersVector(b, buffers), 0, 0, 0), "TFL3");
        return b.sizedByteArray();
    }

    /** Puts the model where AiEngine's start looks first (1024 bytes or more are used as they are). */
    static void install(boolean uint8) throws Exception
    {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rfdetr_nano_fp16.tflite");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(build(uint8)); }
    }

    /** Creates MainActivity, whose onCreate starts the engine, and waits for the model load to settle. */
    static ActivityController<MainActivity> createActivity() throws Exception
    {
        // Only create() is called: the activity is neither started nor resumed, so no camera is
        // requested here.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        // The await result is not checked here; callers assert on the status themselves.
        await(() -> !"loading model".equals(AiEngine.status()));
        return c;
    }

    /** Closes the interpreter and camera thread and clears AiEngine's static state. */
    static void resetEngine() throws Exception
    {
        // Visits every non-final static field. An Interpreter is closed and a HandlerThread quit
        // first; then references become null, booleans false and longs 0, while int or other
        // primitive fields keep their values.
        for (Field f : AiEngine.class.getDeclaredFields())
        {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Interpreter) ((Interpreter) v).close();
            if (v instanceof HandlerThread) ((HandlerThread) v).quitSafely();
            if (!f.getType().isPrimitive()) f.set(null, null);
            else if (f.getType() == boolean.class) f.set(null, false);
            else if (f.getType() == long.class) f.set(null, 0L);
        }
    }

    static Handler cameraHandler() throws Exception
    {
        // Looked up by field name, so renaming sCamHandler in AiEngine makes every caller throw
        // NoSuchFieldException.
        Field handler = AiEngine.class.getDeclaredField("sCamHandler");
        handler.setAccessible(true);
        return (Handler) handler.get(null);
    }

    /** Waits until AiEngine's camera thread has handled all that was posted to it so far. */
    static void idleCamera() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs messages in order, so once this one runs, everything posted before it
        // has run. The 10 s wait's result is ignored, and work posted later is not waited for.
        cameraHandler().post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s for a condition another thread makes true; false if it never did. */
    static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        // Checks the condition before the deadline, every 5 ms, so a condition that is already
        // true returns at once.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    private static int data(FlatBufferBuilder b, byte[] bytes)
    {
        // A byte vector aligned to 16. FlatBuffers fills vectors back to front, hence the reverse
        // loop.
        b.startVector(1, bytes.length, 16);
        for (int i = bytes.length - 1; i >= 0; i--) b.addByte(bytes[i]);
        return org.tensorflow.lite.schema.Buffer.createBuffer(b, b.endVector());
    }

    private static int tensor(FlatBufferBuilder b, int[] shape, byte type, int buffer, int quantization)
    {
        // No name, sparsity or shape signature. A quantization offset of 0 means the tensor has
        // none.
        return org.tensorflow.lite.schema.Tensor.createTensor(b, org.tensorflow.lite.schema.Tensor.createShapeVector(b, shape),
            type, buffer, 0, quantization, false, 0, 0, false, 0);
    }

    private static int quant(FlatBufferBuilder b, float scale, long zeroPoint)
    {
        return QuantizationParameters.createQuantizationParameters(b, 0, 0,
            QuantizationParameters.createScaleVector(b, new float[] { scale }),
            QuantizationParameters.createZeroPointVector(b, new long[] { zeroPoint }), (byte) 0, 0, 0);
    }

    private static int op(FlatBufferBuilder b, int code, int[] inputs, int output)
    {
        return Operator.createOperator(b, code, Operator.createInputsVector(b, inputs),
            Operator.createOutputsVector(b, new int[] { output }), (byte) 0, 0, 0, (byte) 0, 0, 0);
    }

    private static int code(FlatBufferBuilder b, int builtin)
    {
        // The operator goes in both the old byte field and the newer int field, so a reader of
        // either field sees it.
        return OperatorCode.createOperatorCode(b, (byte) builtin, 0, 1, builtin);
    }

    private static byte[] floats(float... v)
    {
        ByteBuffer bb = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) bb.putFloat(f);
        return bb.array();
    }

    private static byte[] ints(int... v)
    {
        ByteBuffer bb = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) bb.putInt(i);
        return bb.array();
    }
}
