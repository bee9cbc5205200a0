package com.ELBETIX.StarTracker;

import android.content.res.AssetManager;

public class PSTJNILib {    // wrapper for native library
    static {
        // Runs on first use of the class; if loading fails, that use throws and later uses get
        // NoClassDefFoundError.
        System.loadLibrary("PSTjni");
    }
    public static native void EF();
    public static native void IF();
    public static native void ID();
    public static native void EAD();
    public static native void SADUA();
    public static native String GPP();
    public static native void VADCM();
    public static native void VADCHD(int arg);
    public static native void setFirstRun();
    public static native void AssetManager_init(AssetManager mgr);
    public static native void update_magfix(double arg);
    public static native void update_location(double arg1, double arg2, float arg3, float arg4, long arg5);
    public static native void sensor3x(int sensor_type, float arg2, float arg3, float arg4, long arg5);
    public static native void sensor_rotation_vector(double x, double y, double z, double w, long timestamp);
    public static native String GAK();
    public static native String GBK();
    public static native void SVFN(String fn);
    public static native void SUFN(String fn);
    public static native void TRACK(String arg);
    public static native void init(String external_dir, String obb_dir);
    public static native void update(float delta);
    public static native void render();
    public static native void resize(int width, int height);
    /**
     * Only the masked action is passed, so the pointer index of a pointer up or down event is not
     * forwarded.
     */
    public static native void touch1p(int action, float arg1, float arg2);
    public static native void touch2p(int action, float arg1, float arg2, float arg3, float arg4);
    public static native void updateDPI(float dpi);
}
