package com.ELBETIX.StarTracker;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class StarRenderer implements GLSurfaceView.Renderer {

    /**
     * Set at construction, so the first frame's delta includes the time until that first draw.
     */
    long lastFrameTime = SystemClock.uptimeMillis();

    @Override
    public final void onDrawFrame(GL10 gl) {
        // lastFrameTime is not advanced while paused, so the first frame after resuming gets the
        // whole pause, such as 5.0 after 5 s.
        if(!StarView.paused) {
            long currentTime = SystemClock.uptimeMillis();
            // Milliseconds to seconds: a 16 ms frame gives 0.016.
            float deltaS = (float)((currentTime - lastFrameTime) / 1000.0);
            lastFrameTime = currentTime;
            try {
                PSTJNILib.update(deltaS);
                PSTJNILib.render();
            } catch (Throwable t) {
            }
        }
    }
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        try{
            PSTJNILib.resize(width, height);
        }catch(Throwable t){
        }
    }
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    }
}
