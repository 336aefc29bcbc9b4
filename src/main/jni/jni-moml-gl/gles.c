#include "gles.h"

/* The static methods of android.opengl.GLES10 this library draws with. Arguments go through
 * jvalue arrays, so float arguments keep their type. */
static jclass gles;
static jmethodID m_viewport, m_clearColor, m_clear, m_matrixMode, m_loadIdentity, m_frustumf,
	m_translatef, m_rotatef, m_color4f, m_enable, m_disable, m_blendFunc, m_enableClientState,
	m_vertexPointer, m_texCoordPointer, m_drawArrays, m_bindTexture, m_genTextures,
	m_deleteTextures, m_texParameterf, m_texImage2D;

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
	return (*env)->GetStaticMethodID(env, gles, name, sig);
}

int gl_bind(JNIEnv *env)
{
	jclass cls;

	if (gles)
		return 1;
	cls = (*env)->FindClass(env, "android/opengl/GLES10");
	if (!cls)
		return 0;
	gles = (*env)->NewGlobalRef(env, cls);
	(*env)->DeleteLocalRef(env, cls);
	m_viewport = method(env, "glViewport", "(IIII)V");
	m_clearColor = method(env, "glClearColor", "(FFFF)V");
	m_clear = method(env, "glClear", "(I)V");
	m_matrixMode = method(env, "glMatrixMode", "(I)V");
	m_loadIdentity = method(env, "glLoadIdentity", "()V");
	m_frustumf = method(env, "glFrustumf", "(FFFFFF)V");
	m_translatef = method(env, "glTranslatef", "(FFF)V");
	m_rotatef = method(env, "glRotatef", "(FFFF)V");
	m_color4f = method(env, "glColor4f", "(FFFF)V");
	m_enable = method(env, "glEnable", "(I)V");
	m_disable = method(env, "glDisable", "(I)V");
	m_blendFunc = method(env, "glBlendFunc", "(II)V");
	m_enableClientState = method(env, "glEnableClientState", "(I)V");
	m_vertexPointer = method(env, "glVertexPointer", "(IIILjava/nio/Buffer;)V");
	m_texCoordPointer = method(env, "glTexCoordPointer", "(IIILjava/nio/Buffer;)V");
	m_drawArrays = method(env, "glDrawArrays", "(III)V");
	m_bindTexture = method(env, "glBindTexture", "(II)V");
	m_genTextures = method(env, "glGenTextures", "(I[II)V");
	m_deleteTextures = method(env, "glDeleteTextures", "(I[II)V");
	m_texParameterf = method(env, "glTexParameterf", "(IIF)V");
	m_texImage2D = method(env, "glTexImage2D", "(IIIIIIIILjava/nio/Buffer;)V");
	return !(*env)->ExceptionCheck(env);
}

static void call(JNIEnv *env, jmethodID m, const jvalue *args)
{
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethodA(env, gles, m, args);
}

void jglViewport(JNIEnv *env, int x, int y, int w, int h)
{
	jvalue a[4];
	a[0].i = x; a[1].i = y; a[2].i = w; a[3].i = h;
	call(env, m_viewport, a);
}

void jglClearColor(JNIEnv *env, float r, float g, float b, float al)
{
	jvalue a[4];
	a[0].f = r; a[1].f = g; a[2].f = b; a[3].f = al;
	call(env, m_clearColor, a);
}

void jglClear(JNIEnv *env, int mask)
{
	jvalue a[1];
	a[0].i = mask;
	call(env, m_clear, a);
}

void jglMatrixMode(JNIEnv *env, int mode)
{
	jvalue a[1];
	a[0].i = mode;
	call(env, m_matrixMode, a);
}

void jglLoadIdentity(JNIEnv *env)
{
	call(env, m_loadIdentity, NULL);
}

void jglFrustumf(JNIEnv *env, float l, float r, float b, float t, float n, float f)
{
	jvalue a[6];
	a[0].f = l; a[1].f = r; a[2].f = b; a[3].f = t; a[4].f = n; a[5].f = f;
	call(env, m_frustumf, a);
}

void jglTranslatef(JNIEnv *env, float x, float y, float z)
{
	jvalue a[3];
	a[0].f = x; a[1].f = y; a[2].f = z;
	call(env, m_translatef, a);
}

void jglRotatef(JNIEnv *env, float angle, float x, float y, float z)
{
	jvalue a[4];
	a[0].f = angle; a[1].f = x; a[2].f = y; a[3].f = z;
	call(env, m_rotatef, a);
}

void jglColor4f(JNIEnv *env, float r, float g, float b, float al)
{
	jvalue a[4];
	a[0].f = r; a[1].f = g; a[2].f = b; a[3].f = al;
	call(env, m_color4f, a);
}

void jglEnable(JNIEnv *env, int cap)
{
	jvalue a[1];
	a[0].i = cap;
	call(env, m_enable, a);
}

void jglDisable(JNIEnv *env, int cap)
{
	jvalue a[1];
	a[0].i = cap;
	call(env, m_disable, a);
}

void jglBlendFunc(JNIEnv *env, int src, int dst)
{
	jvalue a[2];
	a[0].i = src; a[1].i = dst;
	call(env, m_blendFunc, a);
}

void jglEnableClientState(JNIEnv *env, int array)
{
	jvalue a[1];
	a[0].i = array;
	call(env, m_enableClientState, a);
}

/* The data must stay in place until the draw call that reads it. */
static void pointer(JNIEnv *env, jmethodID m, int size, const float *data, int count)
{
	jvalue a[4];
	jobject buffer = (*env)->NewDirectByteBuffer(env, (void *) data, (jlong) count * sizeof(float));

	if (!buffer)
		return;
	a[0].i = size; a[1].i = GL_FLOAT; a[2].i = 0; a[3].l = buffer;
	call(env, m, a);
	(*env)->DeleteLocalRef(env, buffer);
}

void jglVertexPointer(JNIEnv *env, int size, const float *data, int count)
{
	pointer(env, m_vertexPointer, size, data, count);
}

void jglTexCoordPointer(JNIEnv *env, int size, const float *data, int count)
{
	pointer(env, m_texCoordPointer, size, data, count);
}

void jglDrawArrays(JNIEnv *env, int mode, int first, int count)
{
	jvalue a[3];
	a[0].i = mode; a[1].i = first; a[2].i = count;
	call(env, m_drawArrays, a);
}

void jglBindTexture(JNIEnv *env, int target, int texture)
{
	jvalue a[2];
	a[0].i = target; a[1].i = texture;
	call(env, m_bindTexture, a);
}

int jglGenTexture(JNIEnv *env)
{
	jvalue a[3];
	jint id = 0;
	jintArray ids = (*env)->NewIntArray(env, 1);

	if (!ids)
		return 0;
	a[0].i = 1; a[1].l = ids; a[2].i = 0;
	call(env, m_genTextures, a);
	if (!(*env)->ExceptionCheck(env))
		(*env)->GetIntArrayRegion(env, ids, 0, 1, &id);
	(*env)->DeleteLocalRef(env, ids);
	return id;
}

void jglDeleteTexture(JNIEnv *env, int texture)
{
	jvalue a[3];
	jint id = texture;
	jintArray ids = (*env)->NewIntArray(env, 1);

	if (!ids)
		return;
	(*env)->SetIntArrayRegion(env, ids, 0, 1, &id);
	a[0].i = 1; a[1].l = ids; a[2].i = 0;
	call(env, m_deleteTextures, a);
	(*env)->DeleteLocalRef(env, ids);
}

void jglTexParameterf(JNIEnv *env, int target, int name, float value)
{
	jvalue a[3];
	a[0].i = target; a[1].i = name; a[2].f = value;
	call(env, m_texParameterf, a);
}

void jglTexImage2D(JNIEnv *env, int width, int height, const unsigned char *rgba)
{
	jvalue a[9];
	jobject buffer = (*env)->NewDirectByteBuffer(env, (void *) rgba, (jlong) width * height * 4);

	if (!buffer)
		return;
	a[0].i = GL_TEXTURE_2D; a[1].i = 0; a[2].i = GL_RGBA; a[3].i = width; a[4].i = height;
	a[5].i = 0; a[6].i = GL_RGBA; a[7].i = GL_UNSIGNED_BYTE; a[8].l = buffer;
	call(env, m_texImage2D, a);
	(*env)->DeleteLocalRef(env, buffer);
}
