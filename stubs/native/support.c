/* Stand-in for the native library "support" that MainActivity loads; init() does nothing here. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_lannozo_MainActivity_init(JNIEnv *env, jobject activity)
{
}
