/*
 * Base64JNI: the native half of com.talvanix.fiki.common.Base64Util, which loads it with
 * System.loadLibrary("Base64JNI"). Base64 (RFC 4648) with the standard alphabet and "=" padding.
 * Decoding accepts the padding but does not require it, and returns NULL for input that is not
 * Base64. The decoded bytes are handed back as a Java String read as ISO-8859-1, one character
 * per byte, so that Base64Util gets binary content back unchanged.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static int sextet(char c) {
    const char *p = (c == '\0') ? NULL : strchr(ALPHABET, c);
    return p ? (int) (p - ALPHABET) : -1;
}

JNIEXPORT jstring JNICALL
Java_com_talvanix_fiki_common_Base64Util_base64EncodeFromJni(JNIEnv *env, jobject thiz, jbyteArray input, jint size) {
    jsize length = (*env)->GetArrayLength(env, input);
    if (size < 0 || size > length) size = length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    if (bytes == NULL) return NULL;
    char *out = malloc(((size_t) size + 2) / 3 * 4 + 1);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
        return NULL;
    }
    const unsigned char *in = (const unsigned char *) bytes;
    size_t o = 0;
    for (jint i = 0; i < size; i += 3) {
        unsigned int n = (unsigned int) in[i] << 16;
        if (i + 1 < size) n |= (unsigned int) in[i + 1] << 8;
        if (i + 2 < size) n |= in[i + 2];
        out[o++] = ALPHABET[(n >> 18) & 63];
        out[o++] = ALPHABET[(n >> 12) & 63];
        out[o++] = i + 1 < size ? ALPHABET[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < size ? ALPHABET[n & 63] : '=';
    }
    out[o] = '\0';
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, out);  /* only ASCII, so modified UTF-8 is plain */
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_talvanix_fiki_common_Base64Util_base64DecodeFromJni(JNIEnv *env, jobject thiz, jstring input) {
    if (input == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, input, NULL);
    if (text == NULL) return NULL;
    size_t total = strlen(text), length = total;
    while (length > 0 && text[length - 1] == '=' && total - length < 2) length--;
    unsigned char *out = malloc(length / 4 * 3 + 3);
    /* padding, when there is any, must fill the last group of four */
    int valid = out != NULL && length % 4 != 1 && (length == total || total % 4 == 0);
    size_t o = 0;
    unsigned int n = 0;
    for (size_t i = 0; valid && i < length; i++) {
        int v = sextet(text[i]);
        if (v < 0) {
            valid = 0;
            break;
        }
        n = (n << 6) | (unsigned int) v;
        if (i % 4 == 3) {
            out[o++] = (unsigned char) (n >> 16);
            out[o++] = (unsigned char) (n >> 8);
            out[o++] = (unsigned char) n;
            n = 0;
        }
    }
    if (valid && length % 4 == 2) {
        out[o++] = (unsigned char) (n >> 4);
    } else if (valid && length % 4 == 3) {
        out[o++] = (unsigned char) (n >> 10);
        out[o++] = (unsigned char) (n >> 2);
    }
    (*env)->ReleaseStringUTFChars(env, input, text);
    jstring result = NULL;
    if (valid) {
        /* new String(bytes, "ISO-8859-1") */
        jbyteArray array = (*env)->NewByteArray(env, (jsize) o);
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
        if (array != NULL && init != NULL) {
            (*env)->SetByteArrayRegion(env, array, 0, (jsize) o, (const jbyte *) out);
            result = (jstring) (*env)->NewObject(env, stringClass, init, array, (*env)->NewStringUTF(env, "ISO-8859-1"));
        }
    }
    free(out);
    return result;
}
