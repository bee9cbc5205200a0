/*
 * Stand-in for libPSTjni, the app's native sky renderer, which is not rebuilt here. It binds the
 * calls the app makes and draws nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_update(JNIEnv *env, jclass cls, jfloat delta) {}
JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_render(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_resize(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_touch1p(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_touch2p(JNIEnv *env, jclass cls, jint action,
        jfloat x0, jfloat y0, jfloat x1, jfloat y1) {}
