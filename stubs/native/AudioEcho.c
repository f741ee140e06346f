/*
 * Stand-in for the outside native library libAudioEcho (not available here). The real work is
 * handed to Debian's packages: speexdsp for echo cancelling and automatic gain, libmp3lame for MP3.
 *  - AudioEcho: Init(frameSize, sampleRate, filterLength, delayMs), Run(reference, mic), UnInit().
 *    Run removes the played reference from the mic frame and leaves the result in the mic array.
 *    The echo tail is filterLength frames; delayMs is not applied, since AudioProcessor already
 *    pairs each recorded frame with the played frame queued for it.
 *  - AudioAgcPlay / AudioAgcSend: Init(sampleRate, frameSize, channels, targetLevelDbfs,
 *    limiterEnable, mode), Run(in, out), UnInit(): gain toward targetLevelDbfs below full scale,
 *    in 20 ms blocks (frameSize, channels, limiterEnable and mode are taken as mono 16-bit AGC).
 *  - LameUtil: init(inRate, outChannels, outRate, kbps, quality), encode(left, right, samples,
 *    mp3buf), flush(mp3buf), close(); encode and flush answer the MP3 bytes written.
 * All inputs are 16-bit little-endian PCM in byte arrays.
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include <lame/lame.h>

/* ------------------------------------------------------------------ echo */
static SpeexEchoState *g_echo;
static int g_echo_frame;

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioEcho_Init(JNIEnv *env, jobject obj, jint frameSize, jint sampleRate, jint filterLength, jint delayMs) {
    (void) env; (void) obj; (void) delayMs;
    if (g_echo) speex_echo_state_destroy(g_echo);
    g_echo_frame = frameSize;
    g_echo = speex_echo_state_init(frameSize, frameSize * (filterLength > 0 ? filterLength : 1));
    speex_echo_ctl(g_echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sampleRate);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioEcho_Run(JNIEnv *env, jobject obj, jbyteArray reference, jbyteArray mic) {
    (void) obj;
    if (!g_echo || reference == NULL || mic == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, mic) / 2;
    if ((*env)->GetArrayLength(env, reference) / 2 < n) n = (*env)->GetArrayLength(env, reference) / 2;
    spx_int16_t ref[g_echo_frame], rec[g_echo_frame], out[g_echo_frame];
    jbyte *pr = (*env)->GetByteArrayElements(env, reference, NULL);
    jbyte *pm = (*env)->GetByteArrayElements(env, mic, NULL);
    for (jsize pos = 0; pos + g_echo_frame <= n; pos += g_echo_frame) {
        memcpy(ref, pr + pos * 2, g_echo_frame * 2);
        memcpy(rec, pm + pos * 2, g_echo_frame * 2);
        speex_echo_cancellation(g_echo, rec, ref, out);
        memcpy(pm + pos * 2, out, g_echo_frame * 2);
    }
    (*env)->ReleaseByteArrayElements(env, reference, pr, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mic, pm, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioEcho_UnInit(JNIEnv *env, jobject obj) {
    (void) env; (void) obj;
    if (g_echo) speex_echo_state_destroy(g_echo);
    g_echo = NULL;
    return 0;
}

/* ------------------------------------------------------------------ AGC */
typedef struct agc { SpeexPreprocessState *st; int frame; } agc;
static agc g_agc_play, g_agc_send;

static void agc_init(agc *a, int sampleRate, int targetLevelDbfs) {
    int off = 0, on = 1;
    float level = (float) (32767.0 * pow(10.0, -targetLevelDbfs / 20.0));
    if (a->st) speex_preprocess_state_destroy(a->st);
    a->frame = sampleRate / 50;
    a->st = speex_preprocess_state_init(a->frame, sampleRate);
    speex_preprocess_ctl(a->st, SPEEX_PREPROCESS_SET_DENOISE, &off);
    speex_preprocess_ctl(a->st, SPEEX_PREPROCESS_SET_AGC, &on);
    speex_preprocess_ctl(a->st, SPEEX_PREPROCESS_SET_AGC_LEVEL, &level);
}

static jint agc_run(JNIEnv *env, agc *a, jbyteArray in, jbyteArray out) {
    if (!a->st || in == NULL || out == NULL) return -1;
    jsize n = (*env)->GetArrayLength(env, in) / 2;
    if ((*env)->GetArrayLength(env, out) / 2 < n) n = (*env)->GetArrayLength(env, out) / 2;
    spx_int16_t buf[a->frame];
    jbyte *pi = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *po = (*env)->GetByteArrayElements(env, out, NULL);
    memcpy(po, pi, n * 2);
    for (jsize pos = 0; pos + a->frame <= n; pos += a->frame) {
        memcpy(buf, po + pos * 2, a->frame * 2);
        speex_preprocess_run(a->st, buf);
        memcpy(po + pos * 2, buf, a->frame * 2);
    }
    (*env)->ReleaseByteArrayElements(env, in, pi, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, po, 0);
    return 0;
}

static void agc_free(agc *a) {
    if (a->st) speex_preprocess_state_destroy(a->st);
    a->st = NULL;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcPlay_Init(JNIEnv *env, jclass cls, jint sampleRate, jint frameSize, jint channels, jint targetLevelDbfs, jint limiterEnable, jint mode) {
    (void) env; (void) cls; (void) frameSize; (void) channels; (void) limiterEnable; (void) mode;
    agc_init(&g_agc_play, sampleRate, targetLevelDbfs);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcPlay_Run(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) {
    (void) cls;
    return agc_run(env, &g_agc_play, in, out);
}
JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcPlay_UnInit(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    agc_free(&g_agc_play);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcSend_Init(JNIEnv *env, jclass cls, jint sampleRate, jint frameSize, jint channels, jint targetLevelDbfs, jint limiterEnable, jint mode) {
    (void) env; (void) cls; (void) frameSize; (void) channels; (void) limiterEnable; (void) mode;
    agc_init(&g_agc_send, sampleRate, targetLevelDbfs);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcSend_Run(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) {
    (void) cls;
    return agc_run(env, &g_agc_send, in, out);
}
JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_AudioAgcSend_UnInit(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    agc_free(&g_agc_send);
    return 0;
}

/* ------------------------------------------------------------------ MP3 */
static lame_global_flags *g_lame;

JNIEXPORT void JNICALL Java_com_dalvezo_rtclib_codecs_LameUtil_init(JNIEnv *env, jclass cls, jint inSamplerate, jint outChannel, jint outSamplerate, jint outBitrate, jint quality) {
    (void) env; (void) cls;
    if (g_lame) lame_close(g_lame);
    g_lame = lame_init();
    lame_set_in_samplerate(g_lame, inSamplerate);
    lame_set_num_channels(g_lame, outChannel);
    lame_set_out_samplerate(g_lame, outSamplerate);
    lame_set_brate(g_lame, outBitrate);
    lame_set_quality(g_lame, quality);
    lame_init_params(g_lame);
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_LameUtil_encode(JNIEnv *env, jclass cls, jbyteArray left, jbyteArray right, jint samples, jbyteArray mp3buf) {
    (void) cls;
    if (!g_lame || left == NULL || right == NULL || mp3buf == NULL) return -1;
    jsize n = samples;                          /* never read past either input array */
    if ((*env)->GetArrayLength(env, left) / 2 < n) n = (*env)->GetArrayLength(env, left) / 2;
    if ((*env)->GetArrayLength(env, right) / 2 < n) n = (*env)->GetArrayLength(env, right) / 2;
    jbyte *pl = (*env)->GetByteArrayElements(env, left, NULL);
    jbyte *pr = (*env)->GetByteArrayElements(env, right, NULL);
    jbyte *po = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int r = lame_encode_buffer(g_lame, (short *) pl, (short *) pr, n, (unsigned char *) po, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, left, pl, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, right, pr, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, po, 0);
    return r;
}

JNIEXPORT jint JNICALL Java_com_dalvezo_rtclib_codecs_LameUtil_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    (void) cls;
    if (!g_lame || mp3buf == NULL) return -1;
    jbyte *po = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int r = lame_encode_flush(g_lame, (unsigned char *) po, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, po, 0);
    return r;
}

JNIEXPORT void JNICALL Java_com_dalvezo_rtclib_codecs_LameUtil_close(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    if (g_lame) lame_close(g_lame);
    g_lame = NULL;
}
