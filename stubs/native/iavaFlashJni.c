/*
 * Stand-in for the native Flash engine libiavaFlashJni, the renderer that runs the game; the
 * engine itself is not rebuilt here. It holds each native method that the Java bridges call and
 * prints the method's name and arguments to stderr, so that a run shows what the engine was told.
 * ScaleX and ScaleY give the coordinate back unchanged.
 */
#include <jni.h>
#include <stdio.h>

#define SAY(...) (fprintf(stderr, "[engine] " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))
#define FLASH(cls, m) JNIEXPORT void JNICALL Java_com_evmemex_flash_##cls##_##m
#define LIFE(cls, m) FLASH(cls, m)(JNIEnv *env, jobject self) { SAY(#cls "." #m); }

static void sayText(JNIEnv *env, const char *what, jint a, jint b, jstring text)
{
	const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	SAY("%s(%d, %d, %s)", what, a, b, s ? s : "null");
	if (s)
		(*env)->ReleaseStringUTFChars(env, text, s);
}

FLASH(Global, keyEvent)(JNIEnv *env, jclass cls, jint type, jint value) { SAY("Global.keyEvent(%d, %d)", type, value); }
FLASH(Global, touchEvent)(JNIEnv *env, jclass cls, jint id, jint type, jint x, jint y) { SAY("Global.touchEvent(%d, %d, %d, %d)", id, type, x, y); }
FLASH(Global, init)(JNIEnv *env, jclass cls, jint width, jint height) { SAY("Global.init(%d, %d)", width, height); }
LIFE(Global, step)
LIFE(Global, resume)
FLASH(Global, nativeMessage)(JNIEnv *env, jclass cls, jint id, jint message, jstring buf) { sayText(env, "Global.nativeMessage", id, message, buf); }

FLASH(Input, Message)(JNIEnv *env, jclass cls, jstring msg) { sayText(env, "Input.Message", 0, 0, msg); }
LIFE(Input, InputInitJni)
LIFE(Input, InputUninitJni)

LIFE(Http, HttpInitJni)
LIFE(Http, HttpUninitJni)
FLASH(Http, HttpMessageJni)(JNIEnv *env, jobject self, jint id, jint connect, jint flow) { SAY("Http.HttpMessageJni(%d, %d, %d)", id, connect, flow); }
FLASH(HttpCon, HttpGetDataJni)(JNIEnv *env, jobject self, jint id, jbyteArray data, jint size) { SAY("HttpCon.HttpGetDataJni(%d, %d bytes)", id, size); }
FLASH(HttpCon, HttpSetSizeJni)(JNIEnv *env, jobject self, jint id, jint size) { SAY("HttpCon.HttpSetSizeJni(%d, %d)", id, size); }

LIFE(Socket, SocketInitJni)
LIFE(Socket, SocketUninitJni)
FLASH(Socket, SocketMessageJni)(JNIEnv *env, jobject self, jint id, jint msgID, jbyteArray buf, jint len) { SAY("Socket.SocketMessageJni(%d, %d, %d bytes)", id, msgID, len); }

LIFE(Font, FontInitJni)
LIFE(Font, FontUninitJni)

LIFE(Animated, AnimatedInitJni)
LIFE(Animated, AnimatedUninitJni)
JNIEXPORT jint JNICALL Java_com_evmemex_flash_Animated_ScaleX(JNIEnv *env, jobject self, jint x) { return x; }
JNIEXPORT jint JNICALL Java_com_evmemex_flash_Animated_ScaleY(JNIEnv *env, jobject self, jint y) { return y; }

FLASH(Assets, AssetsInitJni)(JNIEnv *env, jobject self, jobject assetManager, jstring path) { sayText(env, "Assets.AssetsInitJni", 0, 0, path); }
LIFE(Download, DownloadInitJni)
LIFE(Download, DownloadUninitJni)
LIFE(Unzip, UnzipInitJni)
LIFE(Unzip, UnzipUninitJni)

FLASH(Media, MediaCompletJni)(JNIEnv *env, jclass cls, jint closeID) { SAY("Media.MediaCompletJni(%d)", closeID); }
LIFE(Media, MediaInitJni)
LIFE(Media, MediaUninitJni)

LIFE(Tool, ToolInitJni)
LIFE(Tool, ToolUninitJni)

JNIEXPORT void JNICALL Java_com_evmemex_third_NdCom_NdComInitJni(JNIEnv *env, jobject self) { SAY("NdCom.NdComInitJni"); }
JNIEXPORT void JNICALL Java_com_evmemex_third_NdCom_NdComUninitJni(JNIEnv *env, jobject self) { SAY("NdCom.NdComUninitJni"); }
