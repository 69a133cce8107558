/*
 * SgpUtility のネイティブ部 (com.solrodex.sgp.SgpUtility の native メソッド)
 *
 * Stored text is kept as its UTF-8 bytes XORed with a byte stream made from the key, so the
 * same key reads it back. Paths come from the Java side (Context.getFilesDir() or
 * Environment.getExternalStorageDirectory() + SHARED_DIR); the file I/O is plain stdio.
 * Every JNI failure clears the pending exception and returns a failure value.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

/** fileName が null のときのファイル名 */
#define DEFAULT_FILE "sgpdata.dat"
/** 外部メモリ上のメーカー共通フォルダ */
#define SHARED_DIR "/.solrodex"

/** 保留中の例外を消して、あったかを返す */
static int failed(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/** cls のメソッド (isStatic なら static) を探す (失敗時 NULL) */
static jmethodID method(JNIEnv *env, jclass cls, int isStatic, const char *name, const char *sig)
{
	jmethodID mid = NULL;

	if (cls != NULL) {
		mid = isStatic ? (*env)->GetStaticMethodID(env, cls, name, sig) : (*env)->GetMethodID(env, cls, name, sig);
	}
	return failed(env) ? NULL : mid;
}

/** 保存先ディレクトリの File を返す (失敗時 NULL) */
static jobject directory(JNIEnv *env, jobject context, jboolean isExternal)
{
	jobject dir = NULL;

	if (isExternal) {
		jclass cls = (*env)->FindClass(env, "android/os/Environment");
		jmethodID mid = failed(env) ? NULL : method(env, cls, 1, "getExternalStorageDirectory", "()Ljava/io/File;");
		if (mid != NULL) {
			dir = (*env)->CallStaticObjectMethod(env, cls, mid);
		}
	} else if (context != NULL) {
		jmethodID mid = method(env, (*env)->GetObjectClass(env, context), 0, "getFilesDir", "()Ljava/io/File;");
		if (mid != NULL) {
			dir = (*env)->CallObjectMethod(env, context, mid);
		}
	}
	return failed(env) ? NULL : dir;
}

/** 保存先ファイルのフルパスを malloc した文字列で返す (失敗時 NULL) */
static char *filePath(JNIEnv *env, jobject context, jstring fileName, jboolean isExternal)
{
	jobject dir = directory(env, context, isExternal);
	if (dir == NULL) {
		return NULL;
	}
	jmethodID mid = method(env, (*env)->GetObjectClass(env, dir), 0, "getAbsolutePath", "()Ljava/lang/String;");
	jstring jbase = (mid == NULL) ? NULL : (jstring) (*env)->CallObjectMethod(env, dir, mid);
	if (failed(env) || jbase == NULL) {
		return NULL;
	}
	const char *base = (*env)->GetStringUTFChars(env, jbase, NULL);
	const char *name = (fileName == NULL || base == NULL) ? DEFAULT_FILE : (*env)->GetStringUTFChars(env, fileName, NULL);
	char *ret = NULL;
	if (base != NULL && name != NULL) {
		size_t len = strlen(base) + strlen(SHARED_DIR) + strlen(name) + 2;
		ret = malloc(len);
		if (ret != NULL && isExternal) {
			// 共通フォルダが無ければ作る
			snprintf(ret, len, "%s%s", base, SHARED_DIR);
			if (mkdir(ret, 0777) != 0 && errno != EEXIST) {
				free(ret);
				ret = NULL;
			} else {
				snprintf(ret, len, "%s%s/%s", base, SHARED_DIR, name);
			}
		} else if (ret != NULL) {
			snprintf(ret, len, "%s/%s", base, name);
		}
	}
	failed(env);
	if (base != NULL) {
		(*env)->ReleaseStringUTFChars(env, jbase, base);
	}
	if (fileName != NULL && base != NULL && name != NULL) {
		(*env)->ReleaseStringUTFChars(env, fileName, name);
	}
	return ret;
}

/** key から作るバイト列で XOR する (同じ key で元に戻る) */
static void xorKey(unsigned char *buf, size_t len, jint key)
{
	uint32_t s = (uint32_t) key;

	for (size_t i = 0; i < len; i++) {
		s = s * 1103515245u + 12345u;
		buf[i] ^= (unsigned char) (s >> 16);
	}
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz,
		jobject context, jstring fileName, jboolean isExternal, jint key, jstring data)
{
	if (data == NULL) {
		return -1;
	}
	// data.getBytes("UTF-8")
	jmethodID mid = method(env, (*env)->GetObjectClass(env, data), 0, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (mid == NULL) ? NULL : (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = (charset == NULL) ? NULL : (jbyteArray) (*env)->CallObjectMethod(env, data, mid, charset);
	if (failed(env) || bytes == NULL) {
		return -1;
	}
	jsize len = (*env)->GetArrayLength(env, bytes);
	unsigned char *buf = malloc(len > 0 ? (size_t) len : 1);
	if (buf == NULL) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) buf);
	xorKey(buf, (size_t) len, key);

	int ret = -1;
	char *path = filePath(env, context, fileName, isExternal);
	FILE *fp = (path == NULL) ? NULL : fopen(path, "wb");
	if (fp != NULL) {
		ret = (fwrite(buf, 1, (size_t) len, fp) == (size_t) len) ? 0 : -2;
		if (fclose(fp) != 0) {
			ret = -2;
		}
	}
	free(path);
	free(buf);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz,
		jobject context, jstring fileName, jboolean isExternal, jint key)
{
	char *path = filePath(env, context, fileName, isExternal);
	FILE *fp = (path == NULL) ? NULL : fopen(path, "rb");
	free(path);
	if (fp == NULL) {
		// ファイルが無い (または読めない)
		return NULL;
	}
	unsigned char *buf = NULL;
	size_t len = 0, cap = 0;
	int error = 0;
	for (;;) {
		if (len == cap) {
			unsigned char *tmp = realloc(buf, cap = (cap == 0) ? 4096 : cap * 2);
			if (tmp == NULL) {
				error = 1;
				break;
			}
			buf = tmp;
		}
		size_t n = fread(buf + len, 1, cap - len, fp);
		len += n;
		if (n == 0) {
			error = ferror(fp);
			break;
		}
	}
	fclose(fp);
	jbyteArray bytes = error ? NULL : (*env)->NewByteArray(env, (jsize) len);
	if (failed(env) || bytes == NULL) {
		free(buf);
		return NULL;
	}
	xorKey(buf, len, key);
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) buf);
	free(buf);

	// new String(bytes, "UTF-8")
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID mid = failed(env) ? NULL : method(env, cls, 0, "<init>", "([BLjava/lang/String;)V");
	jstring charset = (mid == NULL) ? NULL : (*env)->NewStringUTF(env, "UTF-8");
	jstring ret = (charset == NULL) ? NULL : (jstring) (*env)->NewObject(env, cls, mid, bytes, charset);
	return failed(env) ? NULL : ret;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz,
		jobject context, jstring fileName, jboolean isExternal, jint key)
{
	char *path = filePath(env, context, fileName, isExternal);
	if (path == NULL) {
		return -1;
	}
	int ret = (remove(path) != 0 && errno != ENOENT) ? -1 : 0;
	free(path);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz,
		jobject context)
{
	// WebSettings.getDefaultUserAgent(context)
	jclass cls = (*env)->FindClass(env, "android/webkit/WebSettings");
	jmethodID mid = failed(env) ? NULL
			: method(env, cls, 1, "getDefaultUserAgent", "(Landroid/content/Context;)Ljava/lang/String;");
	jstring ret = (mid == NULL) ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, context);
	return failed(env) ? NULL : ret;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz,
		jobject context)
{
	// su があれば root 化された端末とみなす
	static const char *const paths[] = {
		"/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su",
		"/su/bin/su", "/system/bin/failsafe/su", "/data/local/bin/su", "/data/local/xbin/su",
	};

	for (size_t i = 0; i < sizeof(paths) / sizeof(paths[0]); i++) {
		if (access(paths[i], F_OK) == 0) {
			return 1;
		}
	}
	return 0;
}
