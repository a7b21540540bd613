/*
 * Stand-in for the app's native base library libjoyandroidbaselib: plain replacement with only the
 * native methods this app calls (NdkHelper, PushSignature, EncryptService in
 * com.taobao.locallife.joybaselib.utils).
 *
 * PushSignature.calcSig returns the lowercase hex SHA-256 of the bytes (64 characters); the
 * stand-in server checks the signature the same way. EncryptService.encrypt returns the bytes as
 * lowercase hex and decrypt turns such hex back into bytes.
 */
#include <jni.h>
#include <stdlib.h>

static const char HEX[] = "0123456789abcdef";

/* Lowercase hex of the array's bytes as a Java String. */
static jstring toHex(JNIEnv *env, jbyteArray bytes)
{
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *in = (*env)->GetByteArrayElements(env, bytes, NULL);
	if (in == NULL) {
		return NULL;
	}
	char *out = malloc(2 * (size_t) len + 1);
	if (out == NULL) {
		(*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "hex");
		return NULL;
	}
	for (jsize i = 0; i < len; i++) {
		out[2 * i] = HEX[(in[i] >> 4) & 0xf];
		out[2 * i + 1] = HEX[in[i] & 0xf];
	}
	out[2 * len] = '\0';
	(*env)->ReleaseByteArrayElements(env, bytes, in, JNI_ABORT);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

static int hexValue(jbyte c)
{
	if (c >= '0' && c <= '9') {
		return c - '0';
	}
	if (c >= 'a' && c <= 'f') {
		return c - 'a' + 10;
	}
	if (c >= 'A' && c <= 'F') {
		return c - 'A' + 10;
	}
	return -1;
}

/* The stand-in keeps no per-service state, so there is nothing to register. */
JNIEXPORT void JNICALL Java_com_taobao_locallife_joybaselib_utils_NdkHelper_registerJNI(JNIEnv *env,
		jobject thiz, jobject service, jint type)
{
}

/* Nothing in the stand-in depends on the application context. */
JNIEXPORT void JNICALL Java_com_taobao_locallife_joybaselib_utils_NdkHelper_initNdk(JNIEnv *env,
		jobject thiz, jobject context)
{
}

/* Lowercase hex SHA-256 of value, computed with java.security.MessageDigest. */
JNIEXPORT jstring JNICALL Java_com_taobao_locallife_joybaselib_utils_PushSignature_calcSig(JNIEnv *env,
		jobject thiz, jbyteArray value)
{
	jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
	if (digestClass == NULL) {
		return NULL;
	}
	jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
			"(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
	if (getInstance == NULL || digest == NULL) {
		return NULL;
	}
	jstring algorithm = (*env)->NewStringUTF(env, "SHA-256");
	if (algorithm == NULL) {
		return NULL;
	}
	jobject md = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, algorithm);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	/* A null value makes digest throw NullPointerException, which goes back to the caller. */
	jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, md, digest, value);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return toHex(env, hash);
}

/* Lowercase hex of value. */
JNIEXPORT jstring JNICALL Java_com_taobao_locallife_joybaselib_utils_EncryptService_encrypt(JNIEnv *env,
		jobject thiz, jbyteArray value)
{
	if (value == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "value");
		return NULL;
	}
	return toHex(env, value);
}

/* The bytes that value's hex text (as encrypt returns it) stands for. */
JNIEXPORT jbyteArray JNICALL Java_com_taobao_locallife_joybaselib_utils_EncryptService_decrypt(JNIEnv *env,
		jobject thiz, jbyteArray value)
{
	if (value == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "value");
		return NULL;
	}
	jsize len = (*env)->GetArrayLength(env, value);
	if (len % 2 != 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"odd number of hex digits");
		return NULL;
	}
	jbyte *in = (*env)->GetByteArrayElements(env, value, NULL);
	if (in == NULL) {
		return NULL;
	}
	jbyte *out = malloc((size_t) len / 2 + 1);
	if (out == NULL) {
		(*env)->ReleaseByteArrayElements(env, value, in, JNI_ABORT);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "decrypt");
		return NULL;
	}
	for (jsize i = 0; i < len / 2; i++) {
		int high = hexValue(in[2 * i]);
		int low = hexValue(in[2 * i + 1]);
		if (high < 0 || low < 0) {
			free(out);
			(*env)->ReleaseByteArrayElements(env, value, in, JNI_ABORT);
			(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
					"not a hex digit");
			return NULL;
		}
		out[i] = (jbyte) (high << 4 | low);
	}
	(*env)->ReleaseByteArrayElements(env, value, in, JNI_ABORT);
	jbyteArray result = (*env)->NewByteArray(env, len / 2);
	if (result != NULL) {
		(*env)->SetByteArrayRegion(env, result, 0, len / 2, out);
	}
	free(out);
	return result;
}
