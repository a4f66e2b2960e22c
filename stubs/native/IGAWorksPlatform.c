/* Stand-in for the game engine's IGA platform library (libIGAWorksPlatform): each native method of IGAPlatform.JSMainPlatform writes one line to stderr. */
#include <jni.h>
#include <stdio.h>

static const char *utf(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)"; }
static void rel(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT void JNICALL Java_com_zennobex_android_IGAPlatform_JSMainPlatform_setJavaObject(JNIEnv *env, jobject obj)
{
	fprintf(stderr, "IGAWorksPlatform: JSMainPlatform.setJavaObject()\n");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IGAPlatform_JSMainPlatform_nativeOnLoginDone(JNIEnv *env, jobject obj, jint status)
{
	fprintf(stderr, "IGAWorksPlatform: JSMainPlatform.nativeOnLoginDone(%d)\n", (int)status);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IGAPlatform_JSMainPlatform_nativeOnPurchaseDone(JNIEnv *env, jobject obj, jint status, jstring productid, jstring orderid, jstring userdata)
{
	const char *p = utf(env, productid), *o = utf(env, orderid), *u = utf(env, userdata);
	fprintf(stderr, "IGAWorksPlatform: JSMainPlatform.nativeOnPurchaseDone(%d, \"%s\", \"%s\", \"%s\")\n", (int)status, p, o, u);
	rel(env, productid, p); rel(env, orderid, o); rel(env, userdata, u);
}
