/*
 * Stand-in for the barcode decoder's native library libtbdecode: plain replacement. CamLayer only
 * loads it; the decoding itself is done in Java by ZXing (com.etao.kaka.decode.KakaDecode).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
