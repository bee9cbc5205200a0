/*
 * Stand-in for libPSTjni, the app's native sky renderer, which is not rebuilt here. It binds the
 * calls the app makes and draws nothing; each call notes its arguments in the system property
 * PSTjni.<call>, so a run can see what reached the renderer.
 */
#include <jni.h>
#include <stdio.h>

static void note(JNIEnv *env, const char *call, const char *args) {
    char name[32];
    snprintf(name, sizeof name, "PSTjni.%s", call);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, args));
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_update(JNIEnv *env, jclass cls, jfloat delta) {
    char args[32];
    snprintf(args, sizeof args, "%.3f", delta);
    note(env, "update", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_render(JNIEnv *env, jclass cls) {
    note(env, "render", "");
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_resize(JNIEnv *env, jclass cls, jint width, jint height) {
    char args[32];
    snprintf(args, sizeof args, "%dx%d", width, height);
    note(env, "resize", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_touch1p(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y) {
    char args[64];
    snprintf(args, sizeof args, "%d %.0f %.0f", action, x, y);
    note(env, "touch1p", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_touch2p(JNIEnv *env, jclass cls, jint action,
        jfloat x0, jfloat y0, jfloat x1, jfloat y1) {
    char args[96];
    snprintf(args, sizeof args, "%d %.0f %.0f %.0f %.0f", action, x0, y0, x1, y1);
    note(env, "touch2p", args);
}
