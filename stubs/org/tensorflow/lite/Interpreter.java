/*
 * Stand-in for TFLite's Java Interpreter (the served TFLite Java runtime carries only Android native
 * libraries): the members AiEngine calls, run by real TFLite through its C API
 * (org.bytedeco:tensorflow-lite), on the CPU.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tensorflowlite.TfLiteInterpreter;
import org.bytedeco.tensorflowlite.TfLiteInterpreterOptions;
import org.bytedeco.tensorflowlite.TfLiteModel;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Interpreter implements AutoCloseable
{
    public static class Options
    {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }

        /** This runtime runs no delegate. */
        public Options addDelegate(Delegate delegate)
        {
            // Unlike TFLite's Interpreter.Options, which attaches the delegate, this stub always
            // throws, so any path that adds a GPU or NNAPI delegate fails here.
            throw new UnsupportedOperationException("delegates are not supported by this runtime");
        }
    }

    // TfLiteModelCreate does not copy the model: its bytes stay reachable while the interpreter lives.
    private final ByteBuffer  modelBuffer;
    private final BytePointer modelData;
    private TfLiteModel       model;
    private TfLiteInterpreter interpreter;

    public Interpreter(ByteBuffer modelBuffer, Options options)
    {
        this.modelBuffer = modelBuffer;
        modelData = new BytePointer(modelBuffer);
        model = TfLiteModelCreate(modelData, modelBuffer.remaining());
        if (model == null) throw new IllegalArgumentException("not a valid TFLite model");
        TfLiteInterpreterOptions o = TfLiteInterpreterOptionsCreate();
        if (options.numThreads > 0) TfLiteInterpreterOptionsSetNumThreads(o, options.numThreads);
        interpreter = TfLiteInterpreterCreate(model, o);
        TfLiteInterpreterOptionsDelete(o);
        if (interpreter == null || TfLiteInterpreterAllocateTensors(interpreter) != kTfLiteOk)
        {
            close();
            throw new IllegalArgumentException("cannot build an interpreter for this model");
        }
    }

    public Tensor getInputTensor(int index)
    {
        if (index < 0 || index >= TfLiteInterpreterGetInputTensorCount(interpreter))
            throw new IllegalArgumentException("no input tensor " + index);
        return new Tensor(TfLiteInterpreterGetInputTensor(interpreter, index));
    }

    public Tensor getOutputTensor(int index)
    {
        if (index < 0 || index >= TfLiteInterpreterGetOutputTensorCount(interpreter))
            throw new IllegalArgumentException("no output tensor " + index);
        return new Tensor(TfLiteInterpreterGetOutputTensor(interpreter, index));
    }

    /**
     * Inputs are direct ByteBuffers in the tensors' native layout; outputs are filled into
     * nested float[] (FLOAT32) or byte[] (UINT8, INT8) arrays whose size matches the tensor.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs)
    {
        for (int i = 0; i < inputs.length; i++)
        {
            // Inputs must be ByteBuffers in this stub, whereas TFLite's Interpreter also accepts
            // Java arrays.
            ByteBuffer in = (ByteBuffer) inputs[i];
            if (TfLiteTensorCopyFromBuffer(getInputTensor(i).handle, new BytePointer(in), in.remaining()) != kTfLiteOk)
                throw new IllegalArgumentException("input " + i + " does not match its tensor's size");
        }
        if (TfLiteInterpreterInvoke(interpreter) != kTfLiteOk) throw new IllegalStateException("inference failed");
        for (Map.Entry<Integer, Object> e : outputs.entrySet())
        {
            Tensor t = getOutputTensor(e.getKey());
            long size = TfLiteTensorByteSize(t.handle);
            ByteBuffer out = ByteBuffer.allocateDirect((int) size).order(ByteOrder.nativeOrder());
            TfLiteTensorCopyToBuffer(t.handle, new BytePointer(out), size);
            boolean fits;
            // Outputs must be arrays here. A ByteBuffer output, which TFLite's Interpreter
            // accepts, ends in IllegalArgumentException.
            try { fill(e.getValue(), out, t.dataType()); fits = !out.hasRemaining(); }
            catch (BufferUnderflowException x) { fits = false; }
            if (!fits)
                throw new IllegalArgumentException("output " + e.getKey() + " does not match its tensor's size");
        }
    }

    private static void fill(Object dst, ByteBuffer src, DataType type)
    {
        if (dst instanceof float[] && type == DataType.FLOAT32)
        {
            float[] f = (float[]) dst;
            for (int i = 0; i < f.length; i++) f[i] = src.getFloat();
        }
        else if (dst instanceof byte[] && type != DataType.FLOAT32) src.get((byte[]) dst);
        else if (dst instanceof Object[]) for (Object o : (Object[]) dst) fill(o, src, type);
        else throw new IllegalArgumentException("output array does not match a " + type + " tensor");
    }

    @Override
    public void close()
    {
        if (interpreter != null) TfLiteInterpreterDelete(interpreter);
        if (model != null) TfLiteModelDelete(model);
        interpreter = null;
        model = null;
    }
}
