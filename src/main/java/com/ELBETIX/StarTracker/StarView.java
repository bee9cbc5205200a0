package com.ELBETIX.StarTracker;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

public final class StarView extends GLSurfaceView {
    static boolean paused=false;
    private static String TAG = "PSTView";
    private static Context context;

    public StarView(Context context) {
        super(context);
        StarView.context = context;
        // Requests an OpenGL ES 2.0 context.
        this.setEGLContextClientVersion(2);
        this.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        // setPreserveEGLContextOnPause exists only from API 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setPreserveEGLContextOnPause(true);
        this.setRenderer(new StarRenderer());
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        try {
            int action = event.getActionMasked();
            // With three or more pointers, only the first two are passed on.
            if (event.getPointerCount() == 1) {
                PSTJNILib.touch1p(action, event.getX(), event.getY());
            } else {
                PSTJNILib.touch2p(action, event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            }
        }catch(Throwable t){}
        // Returning true keeps the rest of each gesture coming to this view, even when the native
        // call throws.
        return true;
    }

}
