/*
 * Stand-in for TFLite's GPU delegate: these machines have no GPU, so it always refuses and the
 * caller falls back to another backend.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate
{
    public static class Options
    {
        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) { return this; }
    }

    public GpuDelegate(Options options)
    {
        throw new UnsupportedOperationException("no GPU delegate on this machine");
    }
}
