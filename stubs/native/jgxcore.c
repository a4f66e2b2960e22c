/* Stand-in for the game engine (libjgxcore) that receives these callbacks from the Java side:
 * each native method writes one line to stderr naming the call and its arguments. */
#include <jni.h>
#include <stdio.h>

#define PKG(cls, name) Java_com_zennobex_android_jgxcore_##cls##_##name

/* Prints "prefix\"text\"suffix" (or null) for a Java string. */
static void log_str(JNIEnv *env, const char *prefix, jstring s, const char *suffix)
{
	if (s == NULL) {
		fprintf(stderr, "%snull%s\n", prefix, suffix);
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(stderr, "%s\"%s\"%s\n", prefix, c, suffix);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubOpen)(JNIEnv *env, jobject self, jint jnipvt)
{ fprintf(stderr, "JNIHttpHub.nativeHttpStubOpen(%d)\n", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubDone)(JNIEnv *env, jobject self, jint jnipvt)
{ fprintf(stderr, "JNIHttpHub.nativeHttpStubDone(%d)\n", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubError)(JNIEnv *env, jobject self, jint jnipvt)
{ fprintf(stderr, "JNIHttpHub.nativeHttpStubError(%d)\n", jnipvt); }

JNIEXPORT void JNICALL PKG(JNIHttpHub, nativeHttpStubCancel)(JNIEnv *env, jobject self, jint jnipvt)
{ fprintf(stderr, "JNIHttpHub.nativeHttpStubCancel(%d)\n", jnipvt); }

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
{ fprintf(stderr, "JNIFileLoader.nativeOnFileError(%d)\n", cobj); }

JNIEXPORT void JNICALL PKG(JNIApp, nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height)
{ fprintf(stderr, "JNIApp.nativeOnSurfaceChanged(%d, %d)\n", width, height); }

JNIEXPORT void JNICALL PKG(JNIApp, nativeOnDrawFrame)(JNIEnv *env, jobject self)
{ fprintf(stderr, "JNIApp.nativeOnDrawFrame()\n"); }

JNIEXPORT void JNICALL PKG(JNIApp, onAccEvent)(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z)
{ fprintf(stderr, "JNIApp.onAccEvent(%g, %g, %g)\n", x, y, z); }

JNIEXPORT void JNICALL PKG(JNIApp, onPenEvent)(JNIEnv *env, jobject self, jint id, jint event, jint x, jint y, jint size)
{ fprintf(stderr, "JNIApp.onPenEvent(%d, %d, %d, %d, %d)\n", id, event, x, y, size); }

JNIEXPORT void JNICALL PKG(JNIApp, onKeyEvent)(JNIEnv *env, jobject self, jint event, jint key)
{ fprintf(stderr, "JNIApp.onKeyEvent(%d, %d)\n", event, key); }
