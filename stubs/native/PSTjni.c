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

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_init(JNIEnv *env, jclass cls, jstring external_dir, jstring obb_dir) {
    const char *external = external_dir == NULL ? NULL : (*env)->GetStringUTFChars(env, external_dir, NULL);
    const char *obb = obb_dir == NULL ? NULL : (*env)->GetStringUTFChars(env, obb_dir, NULL);
    char args[1024];
    snprintf(args, sizeof args, "%s %s", external ? external : "null", obb ? obb : "null");
    if (external) (*env)->ReleaseStringUTFChars(env, external_dir, external);
    if (obb) (*env)->ReleaseStringUTFChars(env, obb_dir, obb);
    note(env, "init", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_AssetManager_1init(JNIEnv *env, jclass cls, jobject mgr) {
    note(env, "AssetManager_init", mgr == NULL ? "null" : "assets");
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_updateDPI(JNIEnv *env, jclass cls, jfloat dpi) {
    char args[32];
    snprintf(args, sizeof args, "%.0f", dpi);
    note(env, "updateDPI", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_sensor3x(JNIEnv *env, jclass cls, jint type,
        jfloat x, jfloat y, jfloat z, jlong ts) {
    char args[128];
    snprintf(args, sizeof args, "%d %.2f %.2f %.2f %lld", type, x, y, z, (long long) ts);
    note(env, "sensor3x", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_sensor_1rotation_1vector(JNIEnv *env, jclass cls,
        jdouble x, jdouble y, jdouble z, jdouble w, jlong ts) {
    char args[128];
    snprintf(args, sizeof args, "%.2f %.2f %.2f %.2f %lld", x, y, z, w, (long long) ts);
    note(env, "sensor_rotation_vector", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_update_1location(JNIEnv *env, jclass cls,
        jdouble latitude, jdouble longitude, jfloat altitude, jfloat accuracy, jlong time) {
    char args[128];
    snprintf(args, sizeof args, "%.4f %.4f %.0f %.0f %lld", latitude, longitude, altitude, accuracy, (long long) time);
    note(env, "update_location", args);
}

JNIEXPORT void JNICALL Java_com_ELBETIX_StarTracker_PSTJNILib_update_1magfix(JNIEnv *env, jclass cls, jdouble declination) {
    char args[32];
    snprintf(args, sizeof args, "%.1f", declination);
    note(env, "update_magfix", args);
}
