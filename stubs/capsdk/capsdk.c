/*
 * Stand-in for the game's C++ module "capsdk", which a game links into its app and which CapSDK
 * loads with System.loadLibrary("capsdk"). It implements CapSDK's five native callbacks and only
 * prints each call with its arguments, through System.out by JNI, so that a run can read them.
 * Built by the pom with gcc into target/native/libcapsdk.so.
 */
#include <jni.h>
#include <stdio.h>

static void print_line(JNIEnv *env, const char *text)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* prints "capsdk: <call>(<string>[, <number>])" */
static void print_call(JNIEnv *env, const char *call, jstring text, int hasNumber, jint number)
{
    char line[4096];
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (hasNumber) {
        snprintf(line, sizeof line, "capsdk: %s(%s, %d)", call, chars ? chars : "null", (int) number);
    } else {
        snprintf(line, sizeof line, "capsdk: %s(%s)", call, chars ? chars : "null");
    }
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    print_line(env, line);
}

JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeInitializeOnIntialized(JNIEnv *env, jclass cls, jboolean inited)
{
    print_line(env, inited ? "capsdk: nativeInitializeOnIntialized(true)" : "capsdk: nativeInitializeOnIntialized(false)");
}

JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeInitializeOnLogged(JNIEnv *env, jclass cls, jstring log)
{
    print_call(env, "nativeInitializeOnLogged", log, 0, 0);
}

JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeContentViewOnContentDismissed(JNIEnv *env, jclass cls, jstring contentId, jint responseCode)
{
    print_call(env, "nativeContentViewOnContentDismissed", contentId, 1, responseCode);
}

JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeContentViewOnContentStatusChanged(JNIEnv *env, jclass cls, jstring contentId, jint statusCode)
{
    print_call(env, "nativeContentViewOnContentStatusChanged", contentId, 1, statusCode);
}

JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeSetActivity(JNIEnv *env, jclass cls, jobject activity)
{
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
    jstring name = activity ? (jstring) (*env)->CallObjectMethod(env, activity, toString) : NULL;
    print_call(env, "nativeSetActivity", name, 0, 0);
}
