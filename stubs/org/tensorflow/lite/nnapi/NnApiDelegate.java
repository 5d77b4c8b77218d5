/*
 * Stand-in for TFLite's NNAPI delegate: these machines have no NNAPI, so it always refuses and the
 * caller falls back to another backend.
 */
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate
{
    public NnApiDelegate()
    {
        throw new UnsupportedOperationException("no NNAPI delegate on this machine");
    }
}
