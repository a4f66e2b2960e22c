/* Stand-in for the game engine's IG2 platform library (libMySDKPlatform): each native method of IG2Platform.JSMainPlatform writes one line to stderr. */
#include <jni.h>
#include <stdio.h>

static const char *utf(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)"; }
static void rel(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_setJavaObject(JNIEnv *env, jobject obj)
{
	fprintf(stderr, "MySDKPlatform: JSMainPlatform.setJavaObject()\n");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_nativeOnGameExit(JNIEnv *env, jobject obj, jint status)
{
	fprintf(stderr, "MySDKPlatform: JSMainPlatform.nativeOnGameExit(%d)\n", (int)status);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_nativeOnLoginFinish(JNIEnv *env, jobject obj, jint status)
{
	fprintf(stderr, "MySDKPlatform: JSMainPlatform.nativeOnLoginFinish(%d)\n", (int)status);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_nativeOnPayFinish(JNIEnv *env, jobject obj, jint status)
{
	fprintf(stderr, "MySDKPlatform: JSMainPlatform.nativeOnPayFinish(%d)\n", (int)status);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_IG2Platform_JSMainPlatform_nativeOnPurchaseDone(JNIEnv *env, jobject obj, jint status, jstring orderID, jstring productID, jstring price)
{
	const char *o = utf(env, orderID), *p = utf(env, productID), *r = utf(env, price);
	fprintf(stderr, "MySDKPlatform: JSMainPlatform.nativeOnPurchaseDone(%d, \"%s\", \"%s\", \"%s\")\n", (int)status, o, p, r);
	rel(env, orderID, o); rel(env, productID, p); rel(env, price, r);
}
