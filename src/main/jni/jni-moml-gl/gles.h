/*
 * jni-moml-gl: the native side of org.fenmevex.moml.framework.gl.MOMLUIGLControlNative.
 *
 *   gles.c      OpenGL ES 1.x calls, made through the Java binding android.opengl.GLES10 of the
 *               GL thread that renders, so this library links against no GL library itself
 *   coverflow.c the control: a cover flow of textured items, its touch and script functions
 */
#ifndef MOML_GLES_H
#define MOML_GLES_H

#include <jni.h>

#define GL_DEPTH_BUFFER_BIT      0x0100
#define GL_COLOR_BUFFER_BIT      0x4000
#define GL_TRIANGLE_STRIP        0x0005
#define GL_SRC_ALPHA             0x0302
#define GL_ONE_MINUS_SRC_ALPHA   0x0303
#define GL_BLEND                 0x0BE2
#define GL_DEPTH_TEST            0x0B71
#define GL_TEXTURE_2D            0x0DE1
#define GL_UNSIGNED_BYTE         0x1401
#define GL_FLOAT                 0x1406
#define GL_MODELVIEW             0x1700
#define GL_PROJECTION            0x1701
#define GL_RGBA                  0x1908
#define GL_LINEAR                0x2601
#define GL_TEXTURE_MAG_FILTER    0x2800
#define GL_TEXTURE_MIN_FILTER    0x2801
#define GL_TEXTURE_WRAP_S        0x2802
#define GL_TEXTURE_WRAP_T        0x2803
#define GL_VERTEX_ARRAY          0x8074
#define GL_TEXTURE_COORD_ARRAY   0x8078
#define GL_CLAMP_TO_EDGE         0x812F

/* The calls carry a j prefix so that they never bind to the symbols of a GL library loaded in
 * the same process. */

/* Looks the binding up once; 0 when android.opengl.GLES10 is not there (an exception is then
 * pending). */
int gl_bind(JNIEnv *env);

void jglViewport(JNIEnv *env, int x, int y, int w, int h);
void jglClearColor(JNIEnv *env, float r, float g, float b, float a);
void jglClear(JNIEnv *env, int mask);
void jglMatrixMode(JNIEnv *env, int mode);
void jglLoadIdentity(JNIEnv *env);
void jglFrustumf(JNIEnv *env, float l, float r, float b, float t, float n, float f);
void jglTranslatef(JNIEnv *env, float x, float y, float z);
void jglRotatef(JNIEnv *env, float angle, float x, float y, float z);
void jglColor4f(JNIEnv *env, float r, float g, float b, float a);
void jglEnable(JNIEnv *env, int cap);
void jglDisable(JNIEnv *env, int cap);
void jglBlendFunc(JNIEnv *env, int src, int dst);
void jglEnableClientState(JNIEnv *env, int array);
void jglVertexPointer(JNIEnv *env, int size, const float *data, int count);
void jglTexCoordPointer(JNIEnv *env, int size, const float *data, int count);
void jglDrawArrays(JNIEnv *env, int mode, int first, int count);
void jglBindTexture(JNIEnv *env, int target, int texture);
int jglGenTexture(JNIEnv *env);
void jglDeleteTexture(JNIEnv *env, int texture);
void jglTexParameterf(JNIEnv *env, int target, int name, float value);
void jglTexImage2D(JNIEnv *env, int width, int height, const unsigned char *rgba);

#endif
