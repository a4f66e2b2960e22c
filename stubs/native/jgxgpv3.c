/* Stand-in for the game engine's purchase library (libjgxgpv3): each native method of GPV3Purchase writes one line to stderr. */
#include <jni.h>
#include <stdio.h>

static const char *utf(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)"; }
static void rel(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT void JNICALL Java_com_zennobex_android_gpv3purchase_GPV3Purchase_setJavaObject(JNIEnv *env, jobject obj)
{
	fprintf(stderr, "jgxgpv3: GPV3Purchase.setJavaObject()\n");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_gpv3purchase_GPV3Purchase_nativeOnPurchaseDone(JNIEnv *env, jobject obj, jint status, jstring paytoken, jstring orderid, jstring userdata)
{
	const char *p = utf(env, paytoken), *o = utf(env, orderid), *u = utf(env, userdata);
	fprintf(stderr, "jgxgpv3: GPV3Purchase.nativeOnPurchaseDone(%d, \"%s\", \"%s\", \"%s\")\n", (int)status, p, o, u);
	rel(env, paytoken, p); rel(env, orderid, o); rel(env, userdata, u);
}
