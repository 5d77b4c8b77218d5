/*
 * Stand-in for TFLite's Java Tensor (the served TFLite Java runtime carries only Android native
 * libraries): shape, type and quantization of one interpreter tensor, read through TFLite's C API
 * (org.bytedeco:tensorflow-lite).
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import org.bytedeco.tensorflowlite.TfLiteQuantizationParams;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Tensor
{
    /** Affine quantization: real = scale * (q - zeroPoint). */
    public static final class QuantizationParams
    {
        private final float scale;
        private final int   zeroPoint;

        QuantizationParams(float scale, int zeroPoint) { this.scale = scale; this.zeroPoint = zeroPoint; }

        public float getScale()     { return scale; }
        public int   getZeroPoint() { return zeroPoint; }
    }

    final TfLiteTensor handle;

    Tensor(TfLiteTensor handle) { this.handle = handle; }

    public int[] shape()
    {
        int[] s = new int[TfLiteTensorNumDims(handle)];
        for (int i = 0; i < s.length; i++) s[i] = TfLiteTensorDim(handle, i);
        return s;
    }

    public DataType dataType() { return DataType.fromC(TfLiteTensorType(handle)); }

    public QuantizationParams quantizationParams()
    {
        TfLiteQuantizationParams q = TfLiteTensorQuantizationParams(handle);
        return new QuantizationParams(q.scale(), q.zero_point());
    }
}
