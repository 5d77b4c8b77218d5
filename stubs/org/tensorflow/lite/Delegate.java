/*
 * Stand-in for TFLite's Java Delegate interface: what Interpreter.Options.addDelegate takes. No
 * delegate can be made on this runtime (see gpu.GpuDelegate, nnapi.NnApiDelegate).
 */
package org.tensorflow.lite;

public interface Delegate
{
    default void close() {}
}
