/*
 * Stand-in for the Xamarin.Android runtime's native bridge: binds a Java peer's n_* natives to
 * trampolines that hand each call to the managed-side stand-in, standin.xamarin.ManagedRuntime.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 64

static char *methods[SLOTS];
static int used;

static void deliver(JNIEnv *env, int slot, jobject self, jobject argument)
{
    jclass runtime = (*env)->FindClass(env, "standin/xamarin/ManagedRuntime");
    if (runtime == NULL) {
        return;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, runtime, "deliver",
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V");
    jstring name = (*env)->NewStringUTF(env, methods[slot]);
    (*env)->CallStaticVoidMethod(env, runtime, method, self, name, argument);
}

#define TRAMPOLINE(n) \
    static void trampoline##n(JNIEnv *env, jobject self, jobject argument) { deliver(env, n, self, argument); }
#define T8(n) TRAMPOLINE(n##0) TRAMPOLINE(n##1) TRAMPOLINE(n##2) TRAMPOLINE(n##3) \
              TRAMPOLINE(n##4) TRAMPOLINE(n##5) TRAMPOLINE(n##6) TRAMPOLINE(n##7)
T8(0) T8(1) T8(2) T8(3) T8(4) T8(5) T8(6) T8(7)

#define REF8(n) trampoline##n##0, trampoline##n##1, trampoline##n##2, trampoline##n##3, \
                trampoline##n##4, trampoline##n##5, trampoline##n##6, trampoline##n##7
static void (*const trampolines[SLOTS])(JNIEnv *, jobject, jobject) = {
    REF8(0), REF8(1), REF8(2), REF8(3), REF8(4), REF8(5), REF8(6), REF8(7)
};

static char *copy(JNIEnv *env, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *env, jclass runtime, jclass peer,
        jstring name, jstring signature)
{
    if (used == SLOTS) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no free native slot");
        return;
    }
    int slot = used++;
    methods[slot] = copy(env, name);
    char *sig = copy(env, signature);
    JNINativeMethod method = { methods[slot], sig, (void *) trampolines[slot] };
    (*env)->RegisterNatives(env, peer, &method, 1);
    free(sig);
}
