/*
 * jni-moml: the MOML script runtime behind org.fenmevex.moml.framework.pub.core.MOMLScriptManager.
 *
 *   value.c   script values and their conversion to and from Java objects
 *   symtab.c  local symbol tables and function argument frames (the static natives)
 *   script.c  the language: lexer, parser/evaluator and the parserResult and parseKey natives
 */
#ifndef MOML_H
#define MOML_H

#include <jni.h>

/* A script value. Strings are malloc'd modified UTF-8 (the encoding JNI's UTF functions use);
 * objects are JNI global references. Booleans come from comparisons and Java Booleans. */
typedef enum { V_NULL, V_NUM, V_STR, V_BOOL, V_OBJ } vtype;

typedef struct {
	vtype type;
	double num;   /* V_NUM; V_BOOL: 0 or 1 */
	char *str;    /* V_STR */
	jobject obj;  /* V_OBJ */
} value;

value v_null(void);
value v_num(double d);
value v_bool(int b);
value v_str(const char *s);         /* copies s */
value v_str_take(char *s);          /* takes a malloc'd string */
value v_copy(JNIEnv *env, const value *v);
void v_free(JNIEnv *env, value *v);

char *num_to_cstr(double d);                       /* malloc'd */
char *v_to_cstr(JNIEnv *env, const value *v);      /* malloc'd; null gives "" */
int v_is_numeric(const value *v);                  /* number, boolean or a string holding a number */
double v_to_num(const value *v);                   /* NaN when not numeric; "" and null give 0 */
int v_truthy(const value *v);

jobject v_to_java(JNIEnv *env, const value *v);   /* local reference: String, Double, the object or NULL */
value v_from_java(JNIEnv *env, jobject o);         /* String, Number, Boolean or another object */

/* symtab.c: variables of the current thread's local symbol table chain and the global table,
 * and the argument frame of the page function running on this thread. */
int sym_get_local(JNIEnv *env, const char *name, value *out);    /* chain below the global table */
int sym_get_global(JNIEnv *env, const char *name, value *out);
void sym_set(JNIEnv *env, const char *name, const value *v);

void frame_push(JNIEnv *env, const char *name, int argc, const value *args);
void frame_pop(JNIEnv *env);
char *frame_name(void);                                        /* malloc'd, NULL outside functions */
int frame_depth(void);
int frame_arg(JNIEnv *env, int index, value *out);

#endif
