/* Stand-in for the app's native shot prefilter library shot_prefilter_c (JNI side of com.miletor.shared.shotclassifier.ShotPrefilterFloat): finds no shots. */
#include <jni.h>

/*
 * Each prefilter gets its own non-zero handle, which apply receives back. The stand-in keeps no
 * state behind it, so nothing needs freeing.
 */
static jlong next_handle = 0;

static jlong new_handle(void) {
    return __sync_add_and_fetch(&next_handle, 1);
}

/*
 * The shot detector parameters the app would upload to a ball. The readers expect a
 * little-endian parameter version at bytes 4-7 and, at bytes 8-11, a word whose bits 24-27 and
 * 0-23 give the start and end of a version string that follows byte 12. This set is empty:
 * version 0, "0.0.0", so no ball is ever told to update.
 */
static const jbyte EMPTY_MODEL[] = {
    0, 0, 0, 0,
    0, 0, 0, 0,
    5, 0, 0, 0,
    '0', '.', '0', '.', '0'
};

JNIEXPORT jbyteArray JNICALL
Java_com_miletor_shared_shotclassifier_ShotPrefilterFloat_getModel(JNIEnv *env, jclass cls) {
    jsize length = (jsize) sizeof(EMPTY_MODEL);
    jbyteArray model = (*env)->NewByteArray(env, length);
    if (model != NULL) {
        (*env)->SetByteArrayRegion(env, model, 0, length, EMPTY_MODEL);
    }
    return model;
}

/* init() and init(byte[]) are overloaded, so both take JNI's long names. */
JNIEXPORT jlong JNICALL
Java_com_miletor_shared_shotclassifier_ShotPrefilterFloat_init__(JNIEnv *env, jobject self) {
    return new_handle();
}

JNIEXPORT jlong JNICALL
Java_com_miletor_shared_shotclassifier_ShotPrefilterFloat_init___3B(JNIEnv *env, jobject self, jbyteArray modelData) {
    return new_handle();
}

/*
 * Takes the samples (one channel id in time per row of values) and detects nothing, so the
 * callback is never called.
 */
JNIEXPORT void JNICALL
Java_com_miletor_shared_shotclassifier_ShotPrefilterFloat_apply(JNIEnv *env, jobject self, jlong handle,
                                                                jintArray time, jobjectArray values, jobject callback) {
}
