/*
 * Stand-in for the outside native library libPlayer (the phone's speaker, a device): it keeps the
 * format given to init, takes each frame and answers how many bytes it took. No sound is made.
 */
#include <jni.h>

static int g_rate, g_channels, g_frame_size, g_open;

JNIEXPORT void JNICALL Java_com_dalvezo_rtclib_codecs_OpenPlayer_init(JNIEnv *env, jclass cls, jint sample, jint channels, jint frameSize) {
    (void) env; (void) cls;
    g_rate = sample; g_channels = channels; g_frame_size = frameSize; g_open = 1;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_OpenPlayer_play(JNIEnv *env, jclass cls, jbyteArray data) {
    (void) cls;
    if (!g_open || data == NULL || g_rate <= 0 || g_channels <= 0) return 0;
    return (*env)->GetArrayLength(env, data);
}

JNIEXPORT void JNICALL Java_com_dalvezo_rtclib_codecs_OpenPlayer_close(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    g_open = 0;
}
