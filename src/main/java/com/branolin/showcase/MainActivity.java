package com.branolin.showcase;

import android.app.NativeActivity;
import android.os.Bundle;

/*
 * The app's launcher activity. The native side renders; this starts AiEngine's model load and runs
 * the camera detect loop while the activity is in the foreground.
 */
public class MainActivity extends NativeActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AiEngine.init(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AiEngine.startCamera();
    }

    @Override
    protected void onPause()
    {
        AiEngine.stopCamera();
        super.onPause();
    }
}
