/*
 * Stand-in for TFLite's Java DataType (the served TFLite Java runtime carries only Android native
 * libraries): the tensor types a model's tensors can have here, by their TFLite C type codes.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteFloat32;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteInt8;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteUInt8;

public enum DataType
{
    FLOAT32(kTfLiteFloat32), UINT8(kTfLiteUInt8), INT8(kTfLiteInt8);

    private final int cType;

    DataType(int cType) { this.cType = cType; }

    static DataType fromC(int cType)
    {
        for (DataType t : values()) if (t.cType == cType) return t;
        throw new IllegalArgumentException("unsupported tensor type " + cType);
    }
}
