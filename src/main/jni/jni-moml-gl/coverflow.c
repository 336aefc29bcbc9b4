/*
 * The GL control of jni-moml-gl: a cover flow.
 *
 * Its items are the rows of the control's data source; the control's attribute imagePath holds
 * the xpath of a row's image. Item i stands at position i; the offset is the position in the
 * middle of the view, so 0 shows the first item there. The items next to the middle stand turned
 * towards it, the others are stacked behind them at each side.
 *
 * A drag moves the offset by one item for each quarter of the view's width; when the finger goes
 * up the flow settles on the nearest item. A tap on a side item brings it to the middle; a tap on
 * the item in the middle runs the control's onClick. Whenever another item becomes the selected
 * one, its index is put in the attribute selectedIndex and onSelect runs.
 *
 * Script functions: offset() (the offset now), setOffset(value) (moves there at once, within the
 * items), count(), selectedIndex().
 *
 * Calls come from the GL thread (init, render) and from the UI thread (touch, script calls,
 * texture loads); each control's state has its own lock, which is never held while Java is called
 * back, except for the GL calls of render.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "gles.h"

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_org_fenmevex_moml_framework_gl_MOMLUIGLControlNative_##name

#define MAX_FLOWS 64
/* Texture size the images are loaded at, at most; a power of two as OpenGL ES 1 needs. */
#define TEXTURE_SIZE 256
/* How far a finger may move and still tap, in pixels. */
#define TAP_SLOP 10
/* Share of the way to the target position covered in each frame while settling. */
#define SETTLE_STEP 0.25f

typedef struct {
	int width, height;        /* the image */
	int tex_width, tex_height; /* the texture holding it, powers of two */
	unsigned char *rgba;      /* tex_width * tex_height RGBA pixels, NULL until loaded */
	int uploaded;             /* made into texture tex of the current GL context */
	int tex;
} item;

typedef struct {
	int used;
	pthread_mutex_t lock;
	int count;
	item *items;
	int loaded;               /* the data source has been read */
	float offset;
	float target;             /* where the offset settles */
	int selected;
	int width, height;        /* the surface */
	int dragging, moved, down_x;
	float down_offset;
	float vertices[12];
	float texcoords[8];
} flow;

static flow flows[MAX_FLOWS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static flow *get_flow(jint handle)
{
	if (handle < 1 || handle > MAX_FLOWS || !flows[handle - 1].used)
		return NULL;
	return &flows[handle - 1];
}

static float clampf(float v, float lo, float hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

static int last_index(const flow *f)
{
	return f->count > 0 ? f->count - 1 : 0;
}

static int nearest(const flow *f, float position)
{
	return (int) floorf(clampf(position, 0, (float) last_index(f)) + 0.5f);
}

/* Pixels of drag that move the flow by one item. */
static float item_step(const flow *f)
{
	return f->width > 0 ? f->width / 4.0f : 100.0f;
}

/*---------------------------------------------------------------------------------------------
 * calls back into MOMLUIGLControlNative
 *-------------------------------------------------------------------------------------------*/

static jmethodID java_method(JNIEnv *env, jobject self, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

static void call_void(JNIEnv *env, jobject self, const char *name)
{
	jmethodID m = java_method(env, self, name, "()V");
	if (m)
		(*env)->CallVoidMethod(env, self, m);
}

/* The attribute's value, malloc'd; NULL when it has none. */
static char *get_attr(JNIEnv *env, jobject self, const char *key)
{
	jmethodID m = java_method(env, self, "getAttrValue", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring jkey, jvalue;
	char *value = NULL;

	if (!m)
		return NULL;
	jkey = (*env)->NewStringUTF(env, key);
	jvalue = (jstring) (*env)->CallObjectMethod(env, self, m, jkey);
	(*env)->DeleteLocalRef(env, jkey);
	if ((*env)->ExceptionCheck(env) || !jvalue)
		return NULL;
	{
		const char *utf = (*env)->GetStringUTFChars(env, jvalue, NULL);
		if (utf) {
			value = strdup(utf);
			(*env)->ReleaseStringUTFChars(env, jvalue, utf);
		}
	}
	(*env)->DeleteLocalRef(env, jvalue);
	return value;
}

static void set_attr(JNIEnv *env, jobject self, const char *key, const char *value)
{
	jmethodID m = java_method(env, self, "setAttrValue", "(Ljava/lang/String;Ljava/lang/String;)V");
	jstring jkey, jvalue;

	if (!m)
		return;
	jkey = (*env)->NewStringUTF(env, key);
	jvalue = (*env)->NewStringUTF(env, value);
	(*env)->CallVoidMethod(env, self, m, jkey, jvalue);
	(*env)->DeleteLocalRef(env, jkey);
	(*env)->DeleteLocalRef(env, jvalue);
}

/* Runs the script of the event attribute, if it has one, on the control's thread. */
static void fire(JNIEnv *env, jobject self, const char *event)
{
	char *script = get_attr(env, self, event);
	jmethodID m;

	if (script && *script && (m = java_method(env, self, "onEvent", "(Ljava/lang/String;)V"))) {
		jstring js = (*env)->NewStringUTF(env, script);
		(*env)->CallVoidMethod(env, self, m, js);
		(*env)->DeleteLocalRef(env, js);
	}
	free(script);
}

static void selection_changed(JNIEnv *env, jobject self, int index)
{
	char text[16];

	snprintf(text, sizeof text, "%d", index);
	set_attr(env, self, "selectedIndex", text);
	fire(env, self, "onSelect");
}

/* Numbers for scripts: up to 4 decimals, without trailing zeros. */
static void format_number(char *out, size_t size, double v)
{
	char *end;

	snprintf(out, size, "%.4f", v);
	end = out + strlen(out) - 1;
	while (end > out && *end == '0')
		*end-- = 0;
	if (*end == '.')
		*end = 0;
	if (strcmp(out, "-0") == 0)
		strcpy(out, "0");
}

/*---------------------------------------------------------------------------------------------
 * items
 *-------------------------------------------------------------------------------------------*/

static void free_items(flow *f)
{
	int i;

	for (i = 0; i < f->count; i++)
		free(f->items[i].rgba);
	free(f->items);
	f->items = NULL;
	f->count = 0;
}

/*
 * Reads the items from the control's data source and asks the control to load their images.
 * The Java calls run without the lock; the new items replace the old ones under it.
 */
static void load_items(JNIEnv *env, jobject self, flow *f)
{
	char *source = get_attr(env, self, "dataSource");
	jmethodID m;
	jobjectArray list = NULL;
	jstring jsource;
	item *items = NULL;
	int count = 0, i, selected = 0;

	if (source && *source && (m = java_method(env, self, "setDataSource", "(Ljava/lang/String;)V"))) {
		jstring js = (*env)->NewStringUTF(env, source);
		(*env)->CallVoidMethod(env, self, m, js);
		(*env)->DeleteLocalRef(env, js);
	}
	m = java_method(env, self, "getDataList", "(Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/String;");
	if (m && !(*env)->ExceptionCheck(env)) {
		jstring jattr = (*env)->NewStringUTF(env, "imagePath");
		jsource = (*env)->NewStringUTF(env, source ? source : "");
		list = (jobjectArray) (*env)->CallObjectMethod(env, self, m, jsource, jattr);
		(*env)->DeleteLocalRef(env, jattr);
		(*env)->DeleteLocalRef(env, jsource);
		if ((*env)->ExceptionCheck(env))
			list = NULL;
	}
	free(source);
	if (list)
		count = (*env)->GetArrayLength(env, list);
	if (count > 0)
		items = calloc(count, sizeof(item));
	if (!items)
		count = 0;

	pthread_mutex_lock(&f->lock);
	free_items(f);
	f->items = items;
	f->count = count;
	f->offset = f->target = clampf(f->target, 0, (float) last_index(f));
	selected = nearest(f, f->target);
	f->selected = count > 0 ? selected : -1;
	pthread_mutex_unlock(&f->lock);

	m = java_method(env, self, "requestTexture", "(ILjava/lang/String;II)V");
	for (i = 0; m && i < count; i++) {
		jobject path = (*env)->GetObjectArrayElement(env, list, i);
		if (path)
			(*env)->CallVoidMethod(env, self, m, i, path, TEXTURE_SIZE, TEXTURE_SIZE);
		(*env)->DeleteLocalRef(env, path);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	if (list)
		(*env)->DeleteLocalRef(env, list);
	/* The first item is selected from the start, without an onSelect. */
	if (count > 0) {
		char text[16];
		snprintf(text, sizeof text, "%d", selected);
		set_attr(env, self, "selectedIndex", text);
	}
}

/*---------------------------------------------------------------------------------------------
 * drawing
 *-------------------------------------------------------------------------------------------*/

/* Where item i stands for the offset: sideways, back into the view and turned, in degrees. */
static void place(const flow *f, int i, float *x, float *z, float *angle)
{
	float d = i - f->offset;
	float near = clampf(d, -1, 1);

	*x = near * 0.6f + (d - near) * 0.25f;
	*z = -fabsf(near) * 0.6f;
	*angle = -near * 60;
}

static void upload(JNIEnv *env, item *it)
{
	if (it->tex)
		jglDeleteTexture(env, it->tex);
	it->tex = jglGenTexture(env);
	jglBindTexture(env, GL_TEXTURE_2D, it->tex);
	jglTexParameterf(env, GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	jglTexParameterf(env, GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	jglTexParameterf(env, GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	jglTexParameterf(env, GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	jglTexImage2D(env, it->tex_width, it->tex_height, it->rgba);
	it->uploaded = 1;
}

static void draw_item(JNIEnv *env, flow *f, int i)
{
	item *it = &f->items[i];
	float x, z, angle, w = 1, h = 1, u = 1, v = 1;
	float *p = f->vertices, *t = f->texcoords;

	place(f, i, &x, &z, &angle);
	if (it->uploaded && it->width > 0 && it->height > 0) {
		/* The image keeps its shape within a square of side 1. */
		if (it->width >= it->height)
			h = (float) it->height / it->width;
		else
			w = (float) it->width / it->height;
		u = (float) it->width / it->tex_width;
		v = (float) it->height / it->tex_height;
		jglEnable(env, GL_TEXTURE_2D);
		jglBindTexture(env, GL_TEXTURE_2D, it->tex);
		jglColor4f(env, 1, 1, 1, 1);
	} else {
		/* An item whose image is not there yet is a grey square. */
		jglDisable(env, GL_TEXTURE_2D);
		jglColor4f(env, 0.5f, 0.5f, 0.5f, 1);
	}
	/* A strip: top left, bottom left, top right, bottom right; the image's first row on top. */
	p[0] = -w / 2; p[1] = h / 2;  p[2] = 0;   t[0] = 0; t[1] = 0;
	p[3] = -w / 2; p[4] = -h / 2; p[5] = 0;   t[2] = 0; t[3] = v;
	p[6] = w / 2;  p[7] = h / 2;  p[8] = 0;   t[4] = u; t[5] = 0;
	p[9] = w / 2;  p[10] = -h / 2; p[11] = 0; t[6] = u; t[7] = v;

	jglLoadIdentity(env);
	jglTranslatef(env, x, 0, -2.5f + z);
	jglRotatef(env, angle, 0, 1, 0);
	jglVertexPointer(env, 3, p, 12);
	jglTexCoordPointer(env, 2, t, 8);
	jglDrawArrays(env, GL_TRIANGLE_STRIP, 0, 4);
}

/* Draws the frame; returns whether the flow is still settling and wants another one. */
static int draw(JNIEnv *env, flow *f)
{
	float aspect = f->height > 0 ? (float) f->width / f->height : 1;
	int i, left, right, settling = 0;

	if (!f->dragging && f->offset != f->target) {
		f->offset += (f->target - f->offset) * SETTLE_STEP;
		if (fabsf(f->target - f->offset) < 0.001f)
			f->offset = f->target;
		settling = f->offset != f->target;
	}
	for (i = 0; i < f->count; i++) {
		if (f->items[i].rgba && !f->items[i].uploaded)
			upload(env, &f->items[i]);
	}

	jglViewport(env, 0, 0, f->width, f->height);
	jglClearColor(env, 0, 0, 0, 1);
	jglClear(env, GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
	jglMatrixMode(env, GL_PROJECTION);
	jglLoadIdentity(env);
	jglFrustumf(env, -0.1f * aspect, 0.1f * aspect, -0.1f, 0.1f, 0.2f, 20);
	jglMatrixMode(env, GL_MODELVIEW);
	jglDisable(env, GL_DEPTH_TEST);
	jglEnable(env, GL_BLEND);
	jglBlendFunc(env, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	jglEnableClientState(env, GL_VERTEX_ARRAY);
	jglEnableClientState(env, GL_TEXTURE_COORD_ARRAY);

	/* From the outside in, so the items nearer the middle cover those behind them. */
	left = 0;
	right = f->count - 1;
	while (left <= right) {
		if (f->offset - left >= right - f->offset)
			draw_item(env, f, left++);
		else
			draw_item(env, f, right--);
	}
	return settling;
}

/*---------------------------------------------------------------------------------------------
 * natives
 *-------------------------------------------------------------------------------------------*/

NATIVE(jint, nativeCreate)(JNIEnv *env, jobject self, jobject element)
{
	int i;

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_FLOWS; i++) {
		if (!flows[i].used) {
			memset(&flows[i], 0, sizeof(flow));
			pthread_mutex_init(&flows[i].lock, NULL);
			flows[i].used = 1;
			flows[i].selected = -1;
			break;
		}
	}
	pthread_mutex_unlock(&table_lock);
	return i < MAX_FLOWS ? i + 1 : 0;
}

NATIVE(void, nativeInit)(JNIEnv *env, jobject self, jint handle, jobject element, jint w, jint h)
{
	flow *f = get_flow(handle);
	int i, first;

	if (!f)
		return;
	pthread_mutex_lock(&f->lock);
	f->width = w;
	f->height = h;
	/* A new surface has a new GL context: every texture is made again. */
	for (i = 0; i < f->count; i++) {
		f->items[i].uploaded = 0;
		f->items[i].tex = 0;
	}
	first = !f->loaded;
	f->loaded = 1;
	pthread_mutex_unlock(&f->lock);

	if (first)
		load_items(env, self, f);
	if (!gl_bind(env))
		return;
	call_void(env, self, "controlInitFinished");
}

NATIVE(void, nativeRender)(JNIEnv *env, jobject self, jint handle)
{
	flow *f = get_flow(handle);
	int again;

	if (!f || !gl_bind(env))
		return;
	pthread_mutex_lock(&f->lock);
	again = draw(env, f);
	pthread_mutex_unlock(&f->lock);
	if (again)
		call_void(env, self, "requestRender");
}

/* bmpInfos: index, width, height, then the ARGB pixels row by row. */
NATIVE(void, nativeSetTexture)(JNIEnv *env, jobject self, jint handle, jintArray infos)
{
	flow *f = get_flow(handle);
	jsize length;
	jint *data;
	int index, w, h, tw = 1, th = 1, x, y;
	unsigned char *rgba;

	if (!f || !infos || (length = (*env)->GetArrayLength(env, infos)) < 3)
		return;
	data = (*env)->GetIntArrayElements(env, infos, NULL);
	if (!data)
		return;
	index = data[0];
	w = data[1];
	h = data[2];
	if (w <= 0 || h <= 0 || (jlong) w * h > length - 3) {
		(*env)->ReleaseIntArrayElements(env, infos, data, JNI_ABORT);
		return;
	}
	while (tw < w)
		tw <<= 1;
	while (th < h)
		th <<= 1;
	rgba = calloc((size_t) tw * th, 4);
	if (rgba) {
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				unsigned int p = (unsigned int) data[3 + y * w + x];
				unsigned char *o = rgba + ((size_t) y * tw + x) * 4;
				o[0] = (p >> 16) & 255;
				o[1] = (p >> 8) & 255;
				o[2] = p & 255;
				o[3] = (p >> 24) & 255;
			}
		}
	}
	(*env)->ReleaseIntArrayElements(env, infos, data, JNI_ABORT);
	if (!rgba)
		return;

	pthread_mutex_lock(&f->lock);
	if (index >= 0 && index < f->count) {
		item *it = &f->items[index];
		free(it->rgba);
		it->rgba = rgba;
		it->width = w;
		it->height = h;
		it->tex_width = tw;
		it->tex_height = th;
		it->uploaded = 0;
		rgba = NULL;
	}
	pthread_mutex_unlock(&f->lock);
	free(rgba);
}

NATIVE(jboolean, nativeCallObjectFunction)(JNIEnv *env, jobject self, jint handle, jstring jname,
		jobjectArray ret, jobjectArray params)
{
	flow *f = get_flow(handle);
	const char *name;
	char out[64];
	int handled = 1, changed = 0, selected = 0, nparams;

	if (!f || !jname)
		return JNI_FALSE;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (!name)
		return JNI_FALSE;
	nparams = params ? (*env)->GetArrayLength(env, params) : 0;
	out[0] = 0;

	pthread_mutex_lock(&f->lock);
	if (strcmp(name, "offset") == 0 && nparams == 0) {
		format_number(out, sizeof out, f->offset);
	} else if (strcmp(name, "count") == 0 && nparams == 0) {
		snprintf(out, sizeof out, "%d", f->count);
	} else if (strcmp(name, "selectedIndex") == 0 && nparams == 0) {
		snprintf(out, sizeof out, "%d", f->selected < 0 ? 0 : f->selected);
	} else if (strcmp(name, "setOffset") == 0 && nparams == 1) {
		jstring jv = (jstring) (*env)->GetObjectArrayElement(env, params, 0);
		const char *v = jv ? (*env)->GetStringUTFChars(env, jv, NULL) : NULL;
		float value = v ? (float) atof(v) : 0;
		if (v)
			(*env)->ReleaseStringUTFChars(env, jv, v);
		if (jv)
			(*env)->DeleteLocalRef(env, jv);
		f->offset = f->target = clampf(value, 0, (float) last_index(f));
		selected = nearest(f, f->target);
		changed = f->count > 0 && selected != f->selected;
		f->selected = selected;
	} else {
		handled = 0;
	}
	pthread_mutex_unlock(&f->lock);

	if (handled && ret && (*env)->GetArrayLength(env, ret) > 0) {
		jstring js = (*env)->NewStringUTF(env, out);
		(*env)->SetObjectArrayElement(env, ret, 0, js);
		(*env)->DeleteLocalRef(env, js);
	}
	if (handled && strcmp(name, "setOffset") == 0) {
		if (changed)
			selection_changed(env, self, selected);
		call_void(env, self, "requestRender");
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return handled ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, nativeOnDestroy)(JNIEnv *env, jobject self, jint handle)
{
	flow *f = get_flow(handle);

	if (!f)
		return;
	pthread_mutex_lock(&table_lock);
	pthread_mutex_lock(&f->lock);
	free_items(f);
	f->used = 0;
	pthread_mutex_unlock(&f->lock);
	pthread_mutex_destroy(&f->lock);
	pthread_mutex_unlock(&table_lock);
}

NATIVE(void, nativeOnTouchEvent)(JNIEnv *env, jobject self, jint handle, jstring jtype, jint x, jint y)
{
	flow *f = get_flow(handle);
	const char *type;
	int click = 0, changed = 0, selected = 0;

	if (!f || !jtype)
		return;
	type = (*env)->GetStringUTFChars(env, jtype, NULL);
	if (!type)
		return;

	pthread_mutex_lock(&f->lock);
	if (strcmp(type, "down") == 0) {
		f->dragging = 1;
		f->moved = 0;
		f->down_x = x;
		f->down_offset = f->offset;
	} else if (strcmp(type, "move") == 0 && f->dragging) {
		if (abs(x - f->down_x) > TAP_SLOP)
			f->moved = 1;
		if (f->moved) {
			/* A little past either end, to show there is no more. */
			f->offset = clampf(f->down_offset - (x - f->down_x) / item_step(f), -0.3f, last_index(f) + 0.3f);
			f->target = f->offset;
		}
	} else if (strcmp(type, "up") == 0 && f->dragging) {
		f->dragging = 0;
		if (f->moved) {
			f->target = (float) nearest(f, f->offset);
		} else {
			/* The item tapped, counted from the middle of the view. */
			int tapped = nearest(f, f->offset + (x - f->width / 2.0f) / item_step(f));
			if (f->count > 0 && tapped == f->selected)
				click = 1;
			else
				f->target = (float) tapped;
		}
		selected = nearest(f, f->target);
		changed = f->count > 0 && selected != f->selected;
		f->selected = selected;
	}
	pthread_mutex_unlock(&f->lock);
	(*env)->ReleaseStringUTFChars(env, jtype, type);

	if (changed)
		selection_changed(env, self, selected);
	if (click)
		fire(env, self, "onClick");
	call_void(env, self, "requestRender");
}
