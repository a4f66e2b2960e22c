/* Stand-in for the game engine (libjgxcore) that receives these callbacks from the Java side:
 * each native method writes one line to Java's System.err naming the call and its arguments. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* One line through System.err, so that a test can read what the engine was handed. */
static void report(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

#define PKG(cls, name) Java_com_zennobex_android_jgxcore_##cls##_##name

/* Prints "prefix\"text\"suffix" (or null) for a Java string. */
static void log_str(JNIEnv *env, const char *prefix, jstring s, const char *suffix)
{
	if (s == NULL) {
		report(env, "%snull%s", prefix, suffix);
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	report(env, "%s\"%s\"%s", prefix, c, suffix);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubOpen)(JNIEnv *env, jobject self, jint jnipvt)
{ report(env, "JNIHttpHub.nativeHttpStubOpen(%d)", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubDone)(JNIEnv *env, jobject self, jint jnipvt)
{ report(env, "JNIHttpHub.nativeHttpStubDone(%d)", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubError)(JNIEnv *env, jobject self, jint jnipvt)
{ report(env, "JNIHttpHub.nativeHttpStubError(%d)", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubCancel)(JNIEnv *env, jobject self, jint jnipvt)
{ report(env, "JNIHttpHub.nativeHttpStubCancel(%d)", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIMusicPlayer, nativeMusicPlayDone)(JNIEnv *env, jobject self, jstring url)
{ log_str(env, "JNIMusicPlayer.nativeMusicPlayDone(", url, ")"); }

JNIEXPORT void JNICALL PKG(JNIFileLoader, nativeOnFileDone)(JNIEnv *env, jobject self, jint cobj, jbyteArray data, jstring ctype)
{
	char prefix[96];
	if (data == NULL)
		snprintf(prefix, sizeof prefix, "JNIFileLoader.nativeOnFileDone(%d, null, ", cobj);
	else
		snprintf(prefix, sizeof prefix, "JNIFileLoader.nativeOnFileDone(%d, byte[%d], ", cobj, (*env)->GetArrayLength(env, data));
	log_str(env, prefix, ctype, ")");
}

JNIEXPORT void JNICALL PKG(JNIFileLoader, nativeOnFileError)(JNIEnv *env, jobject self, jint cobj)
{ report(env, "JNIFileLoader.nativeOnFileError(%d)", cobj); }

JNIEXPORT void JNICALL PKG(JNIApp, nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height)
{ report(env, "JNIApp.nativeOnSurfaceChanged(%d, %d)", width, height); }

JNIEXPORT void JNICALL PKG(JNIApp, nativeOnDrawFrame)(JNIEnv *env, jobject self)
{ report(env, "JNIApp.nativeOnDrawFrame()"); }

JNIEXPORT void JNICALL PKG(JNIApp, onAccEvent)(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z)
{ report(env, "JNIApp.onAccEvent(%g, %g, %g)", x, y, z); }

JNIEXPORT void JNICALL PKG(JNIApp, onPenEvent)(JNIEnv *env, jobject self, jint id, jint event, jint x, jint y, jint size)
{ report(env, "JNIApp.onPenEvent(%d, %d, %d, %d, %d)", id, event, x, y, size); }

JNIEXPORT void JNICALL PKG(JNIApp, onKeyEvent)(JNIEnv *env, jobject self, jint event, jint key)
{ report(env, "JNIApp.onKeyEvent(%d, %d)", event, key); }
