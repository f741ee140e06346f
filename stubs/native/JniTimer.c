/*
 * Stand-in for the outside native library libJniTimer (not available here): a pthread that calls
 * com.dalvezo.dialerdemo.JniTimer.event20ms(0) every `interval` ms until freeTimer().
 * The class is kept as a global reference taken in initTimer: FindClass on a native thread would
 * use the system class loader, not the one (Robolectric's) that loaded JniTimer.
 * freeTimer() may be called from inside the callback: the timer thread then detaches itself
 * instead of being joined, and frees its own state when it ends.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <errno.h>
#include <time.h>

typedef struct jni_timer {
    jclass cls;
    jmethodID mid;
    int interval_ms;
    int stop;            /* guarded by g_lock */
    pthread_t tid;
} jni_timer;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static jni_timer *g_timer;   /* current timer, guarded by g_lock */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    pthread_condattr_t a;
    g_vm = vm;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &a);
    pthread_condattr_destroy(&a);
    return JNI_VERSION_1_6;
}

static void *timer_main(void *arg) {
    jni_timer *t = (jni_timer *) arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs aa = {JNI_VERSION_1_6, "JniTimer", NULL};
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &aa) != JNI_OK) return NULL;

    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    pthread_mutex_lock(&g_lock);
    while (!t->stop) {
        next.tv_nsec += (long) t->interval_ms * 1000000L;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        int rc = 0;
        while (!t->stop && rc != ETIMEDOUT) rc = pthread_cond_timedwait(&g_cond, &g_lock, &next);
        if (t->stop) break;
        pthread_mutex_unlock(&g_lock);             /* never call Java while holding the lock */
        (*env)->CallStaticVoidMethod(env, t->cls, t->mid, 0);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        pthread_mutex_lock(&g_lock);
    }
    pthread_mutex_unlock(&g_lock);

    (*env)->DeleteGlobalRef(env, t->cls);
    free(t);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_timer(void) {
    pthread_mutex_lock(&g_lock);
    jni_timer *t = g_timer;
    g_timer = NULL;
    if (t == NULL) { pthread_mutex_unlock(&g_lock); return; }
    t->stop = 1;
    pthread_t tid = t->tid;                       /* t may be freed once we unlock */
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    if (pthread_equal(tid, pthread_self())) pthread_detach(tid);   /* in the callback: no self-join */
    else pthread_join(tid, NULL);
}

JNIEXPORT void JNICALL Java_com_dalvezo_dialerdemo_JniTimer_initTimer(JNIEnv *env, jclass cls, jint interval) {
    stop_timer();
    if (interval <= 0) return;
    jni_timer *t = calloc(1, sizeof *t);
    if (t == NULL) return;
    t->mid = (*env)->GetStaticMethodID(env, cls, "event20ms", "(I)V");
    if (t->mid == NULL) { free(t); return; }
    t->cls = (jclass) (*env)->NewGlobalRef(env, cls);
    t->interval_ms = interval;
    pthread_mutex_lock(&g_lock);
    if (pthread_create(&t->tid, NULL, timer_main, t) != 0) {
        pthread_mutex_unlock(&g_lock);
        (*env)->DeleteGlobalRef(env, t->cls);
        free(t);
        return;
    }
    g_timer = t;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_dalvezo_dialerdemo_JniTimer_freeTimer(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    stop_timer();
}
