/* Script values: constructors, conversions between them, and to and from Java objects. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "moml.h"

value v_null(void)
{
	value v = { V_NULL, 0, NULL, NULL };
	return v;
}

value v_num(double d)
{
	value v = { V_NUM, d, NULL, NULL };
	return v;
}

value v_bool(int b)
{
	value v = { V_BOOL, b ? 1 : 0, NULL, NULL };
	return v;
}

value v_str(const char *s)
{
	return v_str_take(strdup(s ? s : ""));
}

value v_str_take(char *s)
{
	value v = { V_STR, 0, s, NULL };
	return v;
}

value v_copy(JNIEnv *env, const value *v)
{
	value c = *v;
	if (v->type == V_STR)
		c.str = strdup(v->str);
	else if (v->type == V_OBJ)
		c.obj = (*env)->NewGlobalRef(env, v->obj);
	return c;
}

void v_free(JNIEnv *env, value *v)
{
	if (v->type == V_STR)
		free(v->str);
	else if (v->type == V_OBJ && v->obj)
		(*env)->DeleteGlobalRef(env, v->obj);
	*v = v_null();
}

/* Whole numbers print without a fraction ("3"), others with up to 15 significant digits. */
char *num_to_cstr(double d)
{
	char buf[64];
	if (isnan(d))
		strcpy(buf, "NaN");
	else if (isinf(d))
		strcpy(buf, d > 0 ? "Infinity" : "-Infinity");
	else if (d == floor(d) && fabs(d) < 1e15)
		snprintf(buf, sizeof buf, "%.0f", d == 0 ? 0.0 : d);
	else
		snprintf(buf, sizeof buf, "%.15g", d);
	return strdup(buf);
}

char *v_to_cstr(JNIEnv *env, const value *v)
{
	switch (v->type) {
	case V_NUM:
		return num_to_cstr(v->num);
	case V_STR:
		return strdup(v->str);
	case V_BOOL:
		return strdup(v->num ? "true" : "false");
	case V_OBJ: {
		jclass cls = (*env)->FindClass(env, "java/lang/Object");
		jmethodID m = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
		jstring s = (jstring)(*env)->CallObjectMethod(env, v->obj, m);
		char *r;
		if ((*env)->ExceptionCheck(env) || !s) {
			(*env)->ExceptionClear(env);
			r = strdup("");
		} else {
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			r = strdup(c);
			(*env)->ReleaseStringUTFChars(env, s, c);
		}
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, cls);
		return r;
	}
	default:
		return strdup("");
	}
}

/* Parses the whole string (surrounding blanks allowed) as a number. */
static int parse_number(const char *s, double *out)
{
	char *end;
	while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r')
		s++;
	if (!*s)
		return 0;
	*out = strtod(s, &end);
	if (end == s)
		return 0;
	while (*end == ' ' || *end == '\t' || *end == '\n' || *end == '\r')
		end++;
	return *end == 0;
}

int v_is_numeric(const value *v)
{
	double d;
	if (v->type == V_NUM || v->type == V_BOOL)
		return 1;
	return v->type == V_STR && parse_number(v->str, &d);
}

double v_to_num(const value *v)
{
	double d;
	switch (v->type) {
	case V_NUM:
	case V_BOOL:
		return v->num;
	case V_STR:
		if (parse_number(v->str, &d))
			return d;
		return v->str[strspn(v->str, " \t\r\n")] ? NAN : 0;
	case V_NULL:
		return 0;
	default:
		return NAN;
	}
}

/* False: null, 0, NaN, false, and the strings "", "0" and "false" (as the Java side reads them). */
int v_truthy(const value *v)
{
	switch (v->type) {
	case V_NUM:
	case V_BOOL:
		return v->num != 0 && !isnan(v->num);
	case V_STR:
		return v->str[0] && strcmp(v->str, "0") && strcmp(v->str, "false");
	case V_OBJ:
		return 1;
	default:
		return 0;
	}
}

jobject v_to_java(JNIEnv *env, const value *v)
{
	switch (v->type) {
	case V_NUM: {
		jclass cls = (*env)->FindClass(env, "java/lang/Double");
		jmethodID m = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
		jobject o = (*env)->CallStaticObjectMethod(env, cls, m, v->num);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			o = NULL;
		}
		(*env)->DeleteLocalRef(env, cls);
		return o;
	}
	case V_STR:
		return (*env)->NewStringUTF(env, v->str);
	case V_BOOL:
		return (*env)->NewStringUTF(env, v->num ? "true" : "false");
	case V_OBJ:
		return (*env)->NewLocalRef(env, v->obj);
	default:
		return NULL;
	}
}

static int is_instance(JNIEnv *env, jobject o, const char *cname)
{
	jclass cls = (*env)->FindClass(env, cname);
	int r = (*env)->IsInstanceOf(env, o, cls);
	(*env)->DeleteLocalRef(env, cls);
	return r;
}

static double call_double(JNIEnv *env, jobject o, const char *cname, const char *name, const char *sig, int is_bool)
{
	jclass cls = (*env)->FindClass(env, cname);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	double d = is_bool ? (*env)->CallBooleanMethod(env, o, m) : (*env)->CallDoubleMethod(env, o, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		d = NAN;
	}
	(*env)->DeleteLocalRef(env, cls);
	return d;
}

value v_from_java(JNIEnv *env, jobject o)
{
	if (!o)
		return v_null();
	if (is_instance(env, o, "java/lang/String")) {
		const char *c = (*env)->GetStringUTFChars(env, (jstring)o, NULL);
		value v = v_str(c);
		(*env)->ReleaseStringUTFChars(env, (jstring)o, c);
		return v;
	}
	if (is_instance(env, o, "java/lang/Boolean"))
		return v_bool(call_double(env, o, "java/lang/Boolean", "booleanValue", "()Z", 1) != 0);
	if (is_instance(env, o, "java/lang/Number"))
		return v_num(call_double(env, o, "java/lang/Number", "doubleValue", "()D", 0));
	{
		value v = { V_OBJ, 0, NULL, (*env)->NewGlobalRef(env, o) };
		return v;
	}
}
