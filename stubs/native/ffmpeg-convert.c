/*
 * Stand-in for the app's native library "ffmpeg-convert". The real library hides the app's
 * strings; none is rebuilt here. stringFromJNI returns an empty String[].
 */
#include <jni.h>

JNIEXPORT jobjectArray JNICALL
Java_com_gallebex_MyApplication_stringFromJNI(JNIEnv *env, jobject thiz) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, stringClass, NULL);
}
