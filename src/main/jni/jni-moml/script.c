/*
 * The MOML script language, evaluated while it is parsed.
 *
 *   script     := statement { ';' statement }          value: that of the last statement
 *   statement  := path '=' expr | expr
 *   expr       := and { '||' and }                     (the deciding operand, as in JavaScript)
 *   and        := equality { '&&' equality }
 *   equality   := relation { ('==' | '!=') relation }
 *   relation   := sum { ('<' | '>' | '<=' | '>=') sum }
 *   sum        := product { ('+' | '-') product }      '+' joins text unless both sides are numbers
 *   product    := unary { ('*' | '/' | '%') unary }
 *   unary      := ('!' | '-' | '+') unary | primary
 *   primary    := number | 'string' | '(' expr ')' | '{' expr '}' | true | false | null | path
 *   path       := segment { '.' segment }
 *   segment    := name [ '[' expr ']' [ '[' expr ']' ] ] [ '(' [ expr { ',' expr } ] ')' ]
 *
 * Strings are single-quoted, with \n \r \t \\ \' (and any other character) escaped by '\'.
 * "{expr}" inside attribute text is handled by the Java side (AgateScriptBridge); an attribute
 * that the Java side evaluates whole, such as LOOP's to="{n}", groups like parentheses.
 *
 * A path is resolved when it is evaluated:
 *   function.<container path>.<name>(args)  runs a page function (MOMLFuncManager.functionExecuteForJni)
 *                                           with its arguments in a frame (symtab.c)
 *   userVariable.x, saveVariable.x          MOMLUserVariable / MOMLSaveVariable of the context
 *   a plain name                            a variable: local tables, arguments of the running
 *                                           function (getParameterIndexForJni), global table
 *   otherwise                               the longest leading part that names a script object
 *                                           (MOMLObjectManager.findObject, e.g. "device.gps") or a
 *                                           view (MOMLContext.findByMOMLViewForJni: root, caller,
 *                                           parent, prev, next, container, document, ids, id[i]),
 *                                           then its members through callObjectFunctionForJni:
 *                                           "a.b" reads b, "a.b(x)" calls b, "a.b = x" calls setB.
 * A script with a syntax error does not run at all; an error while it runs ends it. Errors are
 * reported through MOMLScriptManager.setErrorMessage.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "moml.h"

#define PKG "org/fenmevex/moml/"
#define CALL_CONTEXT "L" PKG "framework/pub/core/CallContext;"
#define STRING "Ljava/lang/String;"
#define OBJECT "Ljava/lang/Object;"
#define OBJECTS "[Ljava/lang/Object;"

typedef enum { T_EOF, T_NUM, T_STR, T_NAME, T_OP, T_BAD } ttype;

typedef struct {
	ttype type;
	const char *start;  /* in the source */
	int len;
	double num;         /* T_NUM */
	char *str;          /* T_STR (decoded), T_NAME, T_OP, T_BAD */
} token;

/* One evaluation: the Java side it runs against and the parser state. */
typedef struct {
	JNIEnv *env;
	jstring ctx_id;     /* id of the MOMLContext */
	jobject moml;       /* the MOMLContext, NULL when only parsing */
	jobject cc;         /* the CallContext */
	const char *src;
	const char *pos;    /* just after the current token */
	token tok;
	int failed;
	int quiet;          /* failures are not reported (look-ahead, parseKey) */
	int depth;          /* nesting of expressions being parsed */
} parser;

#define MAX_NESTING 200         /* parenthesised/unary expressions in one script */
#define MAX_FUNCTION_CALLS 64   /* page functions calling one another on a thread */

typedef struct {
	char *name;
	int nidx;
	value idx[2];
	int call;           /* has an argument list */
	int argc;
	value *args;
} segment;

typedef struct {
	segment *seg;
	int n;
} path;

static value parse_expr(parser *p, int live);

/* ------------------------------------------------------------------ errors */

/* Reports through MOMLScriptManager.setErrorMessage (which adds the call's source position) and
 * ends the script. */
static void fail(parser *p, const char *code, const char *fmt, ...)
{
	JNIEnv *env = p->env;
	char detail[512];
	va_list ap;
	if (p->failed)
		return;
	p->failed = 1;
	if (p->quiet)
		return;
	va_start(ap, fmt);
	vsnprintf(detail, sizeof detail, fmt, ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (!p->moml || !p->cc) {
		fprintf(stderr, "MOML script: %s: %s\n", code, detail);
		return;
	}
	{
		jclass cls = (*env)->FindClass(env, PKG "framework/pub/core/MOMLScriptManager");
		jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, "setErrorMessage",
				"(" STRING CALL_CONTEXT STRING STRING STRING ")I") : NULL;
		if (m) {
			jstring jcode = (*env)->NewStringUTF(env, code);
			jstring jdetail = (*env)->NewStringUTF(env, detail);
			(*env)->CallStaticIntMethod(env, cls, m, p->ctx_id, p->cc, jcode, NULL, jdetail);
			(*env)->DeleteLocalRef(env, jcode);
			(*env)->DeleteLocalRef(env, jdetail);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
			fprintf(stderr, "MOML script: %s: %s\n", code, detail);
		}
		if (cls)
			(*env)->DeleteLocalRef(env, cls);
	}
}

/* A Java exception thrown by a callback ends the script. */
static int java_failed(parser *p, const char *what)
{
	JNIEnv *env = p->env;
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	fail(p, "script.exceptionInFunction", "%s", what);
	return 1;
}

/* ------------------------------------------------------------------ lexer */

static int is_name_start(int c)
{
	return isalpha(c) || c == '_' || c == '$' || c >= 0x80;
}

static int is_name_char(int c)
{
	return is_name_start(c) || isdigit(c);
}

static void next(parser *p)
{
	static const char *ops2[] = { "==", "!=", "<=", ">=", "&&", "||" };
	const char *s = p->pos;
	token *t = &p->tok;
	size_t i;

	free(t->str);
	t->str = NULL;
	while (isspace((unsigned char)*s))
		s++;
	t->start = s;
	if (!*s) {
		t->type = T_EOF;
	} else if (isdigit((unsigned char)*s)) {
		char *end;
		t->type = T_NUM;
		t->num = strtod(s, &end);
		s = end;
	} else if (is_name_start((unsigned char)*s)) {
		while (is_name_char((unsigned char)*s))
			s++;
		t->type = T_NAME;
	} else if (*s == '\'') {
		char *out = malloc(strlen(s) + 1), *o = out;
		for (s++; *s && *s != '\''; s++) {
			if (*s == '\\' && s[1]) {
				s++;
				*o++ = *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s == 't' ? '\t' : *s;
			} else {
				*o++ = *s;
			}
		}
		*o = 0;
		if (*s == '\'') {
			s++;
			t->type = T_STR;
			t->str = out;
		} else {
			free(out);
			t->type = T_BAD;
		}
	} else {
		t->type = T_OP;
		for (i = 0; i < sizeof ops2 / sizeof *ops2; i++)
			if (!strncmp(s, ops2[i], 2))
				break;
		if (i < sizeof ops2 / sizeof *ops2)
			s += 2;
		else if (strchr("(){}[],.;=<>!+-*/%", *s))
			s++;
		else {
			t->type = T_BAD;
			s++;
		}
	}
	t->len = (int)(s - t->start);
	if (t->type != T_STR && t->type != T_NUM)
		t->str = strndup(t->start, t->len);
	p->pos = s;
}

/* Goes back to the token that started at mark. */
static void rewind_to(parser *p, const char *mark)
{
	p->pos = mark;
	next(p);
}

static int is_op(parser *p, const char *op)
{
	return p->tok.type == T_OP && !strcmp(p->tok.str, op);
}

static void unexpected(parser *p)
{
	if (p->tok.type == T_EOF)
		fail(p, "script.syntax", "unexpected end of script: %s", p->src);
	else if (p->tok.type == T_BAD && p->tok.start[0] == '\'')
		fail(p, "script.syntax", "unterminated string: %s", p->src);
	else
		fail(p, "script.syntax", "unexpected '%s': %s", p->tok.str, p->src);
}

static int expect(parser *p, const char *op)
{
	if (p->failed)
		return 0;
	if (!is_op(p, op)) {
		if (!strcmp(op, ")"))
			fail(p, "script.syntax.missingRightParenthesis", "%s", p->src);
		else
			unexpected(p);
		return 0;
	}
	next(p);
	return 1;
}

/* ------------------------------------------------------------------ Java callbacks */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

static int value_index = -1;

/* The value of a result array (JniResultKeys layout: status in slot 0, value in VALUE_INDEX);
 * null when the status says there is none. */
static value result_value(parser *p, jobjectArray result)
{
	JNIEnv *env = p->env;
	jobject status, val;
	value v = v_null();
	int ok;

	if (!result)
		return v;
	if (value_index < 0) {
		jclass keys = (*env)->FindClass(env, PKG "core/framework/JniResultKeys");
		jfieldID f = keys ? (*env)->GetStaticFieldID(env, keys, "VALUE_INDEX", "I") : NULL;
		if (f)
			value_index = (*env)->GetStaticIntField(env, keys, f);
		else
			(*env)->ExceptionClear(env);
		if (keys)
			(*env)->DeleteLocalRef(env, keys);
		if (value_index < 0)
			return v;
	}
	if ((*env)->GetArrayLength(env, result) <= value_index)
		return v;
	status = (*env)->GetObjectArrayElement(env, result, 0);
	ok = status != NULL;
	if (ok) {
		value s = v_from_java(env, status);
		ok = v_truthy(&s);
		v_free(env, &s);
		(*env)->DeleteLocalRef(env, status);
	}
	if (ok) {
		val = (*env)->GetObjectArrayElement(env, result, value_index);
		v = v_from_java(env, val);
		(*env)->DeleteLocalRef(env, val);
	}
	return v;
}

static jobjectArray java_array(parser *p, int n, const value *vals)
{
	JNIEnv *env = p->env;
	jclass cls = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray a = (*env)->NewObjectArray(env, n, cls, NULL);
	int i;
	for (i = 0; i < n; i++) {
		jobject o = v_to_java(env, &vals[i]);
		(*env)->SetObjectArrayElement(env, a, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	(*env)->DeleteLocalRef(env, cls);
	return a;
}

/* MOMLContext.callObjectFunctionForJni(cc, obj, name, no array indices, args). */
static value call_member(parser *p, jobject obj, const char *name, int argc, const value *args)
{
	JNIEnv *env = p->env;
	value v = v_null();
	jmethodID m;
	if ((*env)->PushLocalFrame(env, 16) < 0)
		return v;
	m = method(env, p->moml, "callObjectFunctionForJni",
			"(" CALL_CONTEXT OBJECT STRING OBJECTS OBJECTS ")" OBJECTS);
	if (m) {
		jobjectArray result = (*env)->CallObjectMethod(env, p->moml, m, p->cc, obj,
				(*env)->NewStringUTF(env, name), java_array(p, 0, NULL), java_array(p, argc, args));
		if (!java_failed(p, name))
			v = result_value(p, result);
	} else {
		java_failed(p, "callObjectFunctionForJni");
	}
	(*env)->PopLocalFrame(env, NULL);
	return v;
}

/* A view at the path, relative to the call context (local reference or NULL). */
static jobject find_view(parser *p, const char *path)
{
	JNIEnv *env = p->env;
	jobject view = NULL;
	jstring jpath;
	jmethodID m = method(env, p->moml, "findByMOMLViewForJni",
			"(" CALL_CONTEXT STRING ")L" PKG "framework/pub/ui/MOMLUIFrameLayout;");
	if (!m) {
		java_failed(p, "findByMOMLViewForJni");
		return NULL;
	}
	jpath = (*env)->NewStringUTF(env, path);
	view = (*env)->CallObjectMethod(env, p->moml, m, p->cc, jpath);
	(*env)->DeleteLocalRef(env, jpath);
	if (java_failed(p, path))
		return NULL;
	return view;
}

/* The script object registered under the name (local reference or NULL). */
static jobject find_object(parser *p, const char *name)
{
	JNIEnv *env = p->env;
	jobject manager, obj = NULL;
	jmethodID m = method(env, p->moml, "getObjectManager", "()L" PKG "framework/pub/object/MOMLObjectManager;");
	if (!m) {
		java_failed(p, "getObjectManager");
		return NULL;
	}
	manager = (*env)->CallObjectMethod(env, p->moml, m);
	if (java_failed(p, "getObjectManager") || !manager)
		return NULL;
	m = method(env, manager, "findObject", "(" STRING ")" OBJECT);
	if (m) {
		jstring jname = (*env)->NewStringUTF(env, name);
		obj = (*env)->CallObjectMethod(env, manager, m, jname);
		(*env)->DeleteLocalRef(env, jname);
		if (java_failed(p, name))
			obj = NULL;
	} else {
		java_failed(p, "findObject");
	}
	(*env)->DeleteLocalRef(env, manager);
	return obj;
}

/* function.<name>(args): runs the page function with its arguments in a frame. */
static value call_function(parser *p, const char *name, int argc, const value *args)
{
	JNIEnv *env = p->env;
	value v = v_null();
	jobject fm;
	jmethodID m;
	if (frame_depth() >= MAX_FUNCTION_CALLS) {
		fail(p, "script.exceptionInFunction", "function calls nested too deeply: function.%s", name);
		return v;
	}
	if ((*env)->PushLocalFrame(env, 16) < 0)
		return v;
	m = method(env, p->moml, "getFuncManager", "()L" PKG "framework/pub/core/MOMLFuncManager;");
	fm = m ? (*env)->CallObjectMethod(env, p->moml, m) : NULL;
	if (java_failed(p, "getFuncManager") || !fm) {
		(*env)->PopLocalFrame(env, NULL);
		return v;
	}
	m = method(env, fm, "functionExecuteForJni", "(" CALL_CONTEXT STRING ")" OBJECTS);
	if (m) {
		jobjectArray result;
		frame_push(env, name, argc, args);
		result = (*env)->CallObjectMethod(env, fm, m, p->cc, (*env)->NewStringUTF(env, name));
		frame_pop(env);
		if (!java_failed(p, name))
			v = result_value(p, result);
	} else {
		java_failed(p, "functionExecuteForJni");
	}
	(*env)->PopLocalFrame(env, NULL);
	return v;
}

/* The argument of the running page function that its declaration names so, if any. */
static int function_argument(parser *p, const char *name, value *out)
{
	JNIEnv *env = p->env;
	char *fname = frame_name();
	jobject fm;
	jmethodID m;
	int index = -1;
	if (!fname)
		return 0;
	if ((*env)->PushLocalFrame(env, 16) == 0) {
		m = method(env, p->moml, "getFuncManager", "()L" PKG "framework/pub/core/MOMLFuncManager;");
		fm = m ? (*env)->CallObjectMethod(env, p->moml, m) : NULL;
		if (!java_failed(p, "getFuncManager") && fm) {
			m = method(env, fm, "getParameterIndexForJni", "(" CALL_CONTEXT STRING STRING ")I");
			if (m)
				index = (*env)->CallIntMethod(env, fm, m, p->cc,
						(*env)->NewStringUTF(env, fname), (*env)->NewStringUTF(env, name));
			if (java_failed(p, "getParameterIndexForJni"))
				index = -1;
		}
		(*env)->PopLocalFrame(env, NULL);
	}
	free(fname);
	return index >= 0 && frame_arg(env, index, out);
}

/* userVariable and saveVariable: one MOMLUserVariable / MOMLSaveVariable per context. */
typedef struct holder {
	char *ctx_id;
	char *kind;
	jobject obj;
	struct holder *next;
} holder;

static holder *holders;
static pthread_mutex_t holders_lock = PTHREAD_MUTEX_INITIALIZER;

static jobject variable_holder(parser *p, const char *kind)
{
	JNIEnv *env = p->env;
	const char *id = (*env)->GetStringUTFChars(env, p->ctx_id, NULL);
	jobject obj = NULL;
	holder *h;

	pthread_mutex_lock(&holders_lock);
	for (h = holders; h; h = h->next)
		if (!strcmp(h->ctx_id, id) && !strcmp(h->kind, kind))
			break;
	pthread_mutex_unlock(&holders_lock);
	if (h) {
		obj = (*env)->NewLocalRef(env, h->obj);
	} else {
		int user = !strcmp(kind, "userVariable");
		jclass cls = (*env)->FindClass(env, user ? PKG "framework/pub/object/MOMLUserVariable"
				: PKG "framework/pub/object/MOMLSaveVariable");
		jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>",
				user ? "()V" : "(L" PKG "framework/pub/core/MOMLContext;)V") : NULL;
		if (ctor)
			obj = user ? (*env)->NewObject(env, cls, ctor) : (*env)->NewObject(env, cls, ctor, p->moml);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
			obj = NULL;
		}
		if (obj) {
			h = malloc(sizeof *h);
			h->ctx_id = strdup(id);
			h->kind = strdup(kind);
			h->obj = (*env)->NewGlobalRef(env, obj);
			pthread_mutex_lock(&holders_lock);
			h->next = holders;
			holders = h;
			pthread_mutex_unlock(&holders_lock);
		}
		if (cls)
			(*env)->DeleteLocalRef(env, cls);
	}
	(*env)->ReleaseStringUTFChars(env, p->ctx_id, id);
	if (!obj)
		fail(p, "script.unknownObject", "%s", kind);
	return obj;
}

/* Reads (assigned NULL) or writes kind.name; an unset variable reads as null. */
static value user_variable(parser *p, const char *kind, const char *name, const value *assigned)
{
	JNIEnv *env = p->env;
	value v = v_null();
	jobject holder_obj;
	jmethodID m;
	if ((*env)->PushLocalFrame(env, 16) < 0)
		return v;
	holder_obj = variable_holder(p, kind);
	if (holder_obj) {
		jstring jkind = (*env)->NewStringUTF(env, kind), jname = (*env)->NewStringUTF(env, name);
		if (assigned) {
			m = method(env, holder_obj, "setValue", "(" STRING STRING OBJECT ")" OBJECTS);
			if (m)
				(*env)->CallObjectMethod(env, holder_obj, m, jkind, jname, v_to_java(env, assigned));
			if (!java_failed(p, kind))
				v = v_copy(env, assigned);
		} else {
			m = method(env, holder_obj, "getValue", "(" STRING STRING OBJECTS ")" OBJECTS);
			jobjectArray result = m ? (*env)->CallObjectMethod(env, holder_obj, m, jkind, jname,
					java_array(p, 0, NULL)) : NULL;
			if (!java_failed(p, kind))
				v = result_value(p, result);
		}
	}
	(*env)->PopLocalFrame(env, NULL);
	return v;
}

/* ------------------------------------------------------------------ paths */

static void path_free(JNIEnv *env, path *pa)
{
	int i, j;
	for (i = 0; i < pa->n; i++) {
		segment *s = &pa->seg[i];
		free(s->name);
		for (j = 0; j < s->nidx; j++)
			v_free(env, &s->idx[j]);
		for (j = 0; j < s->argc; j++)
			v_free(env, &s->args[j]);
		free(s->args);
	}
	free(pa->seg);
	pa->seg = NULL;
	pa->n = 0;
}

/* Segments [from, to) as text, e.g. "list[2].title". */
static char *path_text(JNIEnv *env, const path *pa, int from, int to)
{
	size_t cap = 64, len = 0;
	char *out = malloc(cap);
	int i, j;
	out[0] = 0;
	for (i = from; i < to; i++) {
		const segment *s = &pa->seg[i];
		char *parts[3];
		int np = 0;
		parts[np++] = strdup(s->name);
		for (j = 0; j < s->nidx; j++)
			parts[np++] = v_to_cstr(env, &s->idx[j]);
		for (j = 0; j < np; j++) {
			size_t need = len + strlen(parts[j]) + 4;
			if (need > cap) {
				cap = need * 2;
				out = realloc(out, cap);
			}
			if (j == 0 && i > from)
				out[len++] = '.';
			if (j > 0)
				out[len++] = '[';
			strcpy(out + len, parts[j]);
			len += strlen(parts[j]);
			if (j > 0)
				out[len++] = ']';
			out[len] = 0;
			free(parts[j]);
		}
	}
	return out;
}

static int plain(const segment *s)
{
	return s->nidx == 0 && !s->call;
}

/* Parses a path; with live, index and argument expressions are evaluated. */
static void parse_path(parser *p, int live, path *pa)
{
	JNIEnv *env = p->env;
	pa->seg = NULL;
	pa->n = 0;
	for (;;) {
		segment *s;
		if (p->tok.type != T_NAME) {
			unexpected(p);
			return;
		}
		pa->seg = realloc(pa->seg, (pa->n + 1) * sizeof(segment));
		s = &pa->seg[pa->n++];
		memset(s, 0, sizeof *s);
		s->name = strdup(p->tok.str);
		next(p);
		while (is_op(p, "[")) {
			value v;
			next(p);
			v = parse_expr(p, live);
			if (s->nidx == 2) {
				v_free(env, &v);
				fail(p, "script.invalidArray", "%s", p->src);
			} else {
				s->idx[s->nidx++] = v;
			}
			if (!expect(p, "]"))
				return;
		}
		if (is_op(p, "(")) {
			next(p);
			s->call = 1;
			if (!is_op(p, ")")) {
				for (;;) {
					value v = parse_expr(p, live);
					s->args = realloc(s->args, (s->argc + 1) * sizeof(value));
					s->args[s->argc++] = v;
					if (p->failed || !is_op(p, ","))
						break;
					next(p);
				}
			}
			if (!expect(p, ")"))
				return;
		}
		if (p->failed || !is_op(p, "."))
			return;
		next(p);
	}
}

/* A plain name as a variable: local tables, then arguments of the running function, then globals. */
static int read_variable(parser *p, const char *name, value *out)
{
	return sym_get_local(p->env, name, out) || function_argument(p, name, out)
			|| sym_get_global(p->env, name, out);
}

/* Evaluates a path; with assigned non-NULL, assigns it the value. */
static value resolve(parser *p, path *pa, const value *assigned)
{
	JNIEnv *env = p->env;
	segment *s = pa->seg;
	int n = pa->n, k, i, maxk;
	jobject base = NULL;
	value cur;

	/* function.<container>.<name>(args) */
	if (!strcmp(s[0].name, "function") && plain(&s[0])) {
		char *name;
		for (i = 1; i < n - 1; i++)
			if (s[i].call)
				break;
		if (assigned || n < 2 || i < n - 1) {
			fail(p, "script.syntax", "invalid function call: %s", p->src);
			return v_null();
		}
		name = path_text(env, pa, 1, n);
		cur = call_function(p, name, s[n - 1].argc, s[n - 1].args);
		free(name);
		return cur;
	}

	/* userVariable.x, saveVariable.x */
	if ((!strcmp(s[0].name, "userVariable") || !strcmp(s[0].name, "saveVariable")) && plain(&s[0])) {
		if (n == 2 && plain(&s[1]))
			return user_variable(p, s[0].name, s[1].name, assigned);
		fail(p, "script.unknownObject", "%s", p->src);
		return v_null();
	}

	/* a plain name is a variable first */
	if (n == 1 && plain(&s[0])) {
		if (assigned) {
			sym_set(env, s[0].name, assigned);
			return v_copy(env, assigned);
		}
		if (read_variable(p, s[0].name, &cur))
			return cur;
		if (p->failed)
			return v_null();
	}

	/* the object the members belong to: a variable holding one ... */
	k = 0;
	if (n > 1 && plain(&s[0]) && read_variable(p, s[0].name, &cur)) {
		if (cur.type == V_OBJ) {
			base = (*env)->NewLocalRef(env, cur.obj);
			k = 1;
		}
		v_free(env, &cur);
	}
	/* ... or the longest leading part naming a script object or a view */
	if (!base) {
		maxk = n;
		for (i = 0; i < n; i++)
			if (s[i].call) {
				maxk = i;
				break;
			}
		if (assigned && maxk > n - 1)
			maxk = n - 1;
		for (k = maxk; k >= 1 && !base && !p->failed; k--) {
			char *text = path_text(env, pa, 0, k);
			int has_index = 0;
			for (i = 0; i < k; i++)
				has_index |= s[i].nidx > 0;
			if (!has_index)
				base = find_object(p, text);
			if (!base && !p->failed)
				base = find_view(p, text);
			free(text);
		}
		k++;  /* the loop stepped past the length found */
	}
	if (p->failed)
		return v_null();
	if (!base) {
		char *text = path_text(env, pa, 0, n);
		fail(p, "script.unknownObject", "%s", text);
		free(text);
		return v_null();
	}

	/* its members */
	cur = v_null();
	cur.type = V_OBJ;
	cur.obj = (*env)->NewGlobalRef(env, base);
	(*env)->DeleteLocalRef(env, base);
	for (i = k; i < n && !p->failed; i++) {
		value next_value;
		if (cur.type != V_OBJ) {
			char *text = path_text(env, pa, 0, i);
			fail(p, "script.invalidValueType", "%s is not an object", text);
			free(text);
			break;
		}
		if (s[i].nidx) {
			fail(p, "script.invalidArray", "%s", s[i].name);
			break;
		}
		if (i == n - 1 && assigned) {
			char *setter = malloc(strlen(s[i].name) + 4);
			sprintf(setter, "set%s", s[i].name);
			setter[3] = (char)toupper((unsigned char)setter[3]);
			next_value = call_member(p, cur.obj, setter, 1, assigned);
			v_free(env, &next_value);
			next_value = v_copy(env, assigned);
			free(setter);
		} else {
			next_value = call_member(p, cur.obj, s[i].name, s[i].argc, s[i].args);
		}
		v_free(env, &cur);
		cur = next_value;
	}
	if (p->failed)
		v_free(env, &cur);
	return cur;
}

/* ------------------------------------------------------------------ expressions */

static int is_name(parser *p, const char *name)
{
	return p->tok.type == T_NAME && !strcmp(p->tok.str, name);
}

static value parse_primary(parser *p, int live)
{
	JNIEnv *env = p->env;
	value v = v_null();
	if (p->failed)
		return v;
	switch (p->tok.type) {
	case T_NUM:
		v = v_num(p->tok.num);
		next(p);
		return v;
	case T_STR:
		v = v_str(p->tok.str);
		next(p);
		return v;
	case T_NAME: {
		path pa;
		const char *mark = p->tok.start;
		if (is_name(p, "true") || is_name(p, "false") || is_name(p, "null")) {
			value lit = is_name(p, "null") ? v_null() : v_bool(is_name(p, "true"));
			next(p);
			if (!is_op(p, ".") && !is_op(p, "[") && !is_op(p, "("))
				return lit;
			rewind_to(p, mark);
		}
		parse_path(p, live, &pa);
		if (live && !p->failed)
			v = resolve(p, &pa, NULL);
		path_free(env, &pa);
		return v;
	}
	case T_OP:
		if (is_op(p, "(") || is_op(p, "{")) {
			const char *close = is_op(p, "(") ? ")" : "}";
			next(p);
			v = parse_expr(p, live);
			if (!expect(p, close))
				v_free(env, &v);
			return v;
		}
		/* fall through */
	default:
		unexpected(p);
		return v;
	}
}

static value parse_unary(parser *p, int live)
{
	JNIEnv *env = p->env;
	value v;
	if (is_op(p, "!") || is_op(p, "-") || is_op(p, "+")) {
		char op = p->tok.str[0];
		next(p);
		if (++p->depth > MAX_NESTING) {
			fail(p, "script.syntax", "expression nested too deeply: %s", p->src);
			return v_null();
		}
		v = parse_unary(p, live);
		p->depth--;
		if (live && !p->failed) {
			value r = op == '!' ? v_bool(!v_truthy(&v)) : v_num(op == '-' ? -v_to_num(&v) : v_to_num(&v));
			v_free(env, &v);
			v = r;
		}
		return v;
	}
	return parse_primary(p, live);
}

static value parse_product(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a = parse_unary(p, live);
	while (!p->failed && (is_op(p, "*") || is_op(p, "/") || is_op(p, "%"))) {
		char op = p->tok.str[0];
		value b;
		next(p);
		b = parse_unary(p, live);
		if (live && !p->failed) {
			double x = v_to_num(&a), y = v_to_num(&b);
			v_free(env, &a);
			a = v_num(op == '*' ? x * y : op == '/' ? x / y : fmod(x, y));
		}
		v_free(env, &b);
	}
	return a;
}

/* Text join unless both sides are numbers (numeric strings count as numbers). */
static value add(JNIEnv *env, const value *a, const value *b)
{
	char *x, *y, *r;
	if (v_is_numeric(a) && v_is_numeric(b))
		return v_num(v_to_num(a) + v_to_num(b));
	x = v_to_cstr(env, a);
	y = v_to_cstr(env, b);
	r = malloc(strlen(x) + strlen(y) + 1);
	strcpy(r, x);
	strcat(r, y);
	free(x);
	free(y);
	return v_str_take(r);
}

static value parse_sum(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a = parse_product(p, live);
	while (!p->failed && (is_op(p, "+") || is_op(p, "-"))) {
		char op = p->tok.str[0];
		value b;
		next(p);
		b = parse_product(p, live);
		if (live && !p->failed) {
			value r = op == '+' ? add(env, &a, &b) : v_num(v_to_num(&a) - v_to_num(&b));
			v_free(env, &a);
			a = r;
		}
		v_free(env, &b);
	}
	return a;
}

/* <0, 0, >0: numerically when both are numbers, else as text. */
static int compare(JNIEnv *env, const value *a, const value *b)
{
	int r;
	char *x, *y;
	if (v_is_numeric(a) && v_is_numeric(b)) {
		double d = v_to_num(a) - v_to_num(b);
		return d < 0 ? -1 : d > 0 ? 1 : 0;
	}
	x = v_to_cstr(env, a);
	y = v_to_cstr(env, b);
	r = strcmp(x, y);
	free(x);
	free(y);
	return r;
}

static int equal(JNIEnv *env, const value *a, const value *b)
{
	if (a->type == V_OBJ && b->type == V_OBJ)
		return (*env)->IsSameObject(env, a->obj, b->obj);
	/* two strings compare as text ('1.0' != '1'); a number against a numeric string by value */
	if (a->type == V_STR && b->type == V_STR)
		return !strcmp(a->str, b->str);
	return compare(env, a, b) == 0;
}

static value parse_relation(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a = parse_sum(p, live);
	while (!p->failed && (is_op(p, "<") || is_op(p, ">") || is_op(p, "<=") || is_op(p, ">="))) {
		char op[3];
		value b;
		strcpy(op, p->tok.str);
		next(p);
		b = parse_sum(p, live);
		if (live && !p->failed) {
			int c = compare(env, &a, &b);
			v_free(env, &a);
			a = v_bool(!strcmp(op, "<") ? c < 0 : !strcmp(op, ">") ? c > 0 : !strcmp(op, "<=") ? c <= 0 : c >= 0);
		}
		v_free(env, &b);
	}
	return a;
}

static value parse_equality(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a = parse_relation(p, live);
	while (!p->failed && (is_op(p, "==") || is_op(p, "!="))) {
		int negate = is_op(p, "!=");
		value b;
		next(p);
		b = parse_relation(p, live);
		if (live && !p->failed) {
			int e = equal(env, &a, &b);
			v_free(env, &a);
			a = v_bool(negate ? !e : e);
		}
		v_free(env, &b);
	}
	return a;
}

/* && and || evaluate their right side only when it decides. */
static value parse_and(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a = parse_equality(p, live);
	while (!p->failed && is_op(p, "&&")) {
		int decides = live && v_truthy(&a);
		value b;
		next(p);
		b = parse_equality(p, decides);
		if (decides) {
			v_free(env, &a);
			a = b;
		} else {
			v_free(env, &b);
		}
	}
	return a;
}

static value parse_expr(parser *p, int live)
{
	JNIEnv *env = p->env;
	value a;
	if (++p->depth > MAX_NESTING) {
		fail(p, "script.syntax", "expression nested too deeply: %s", p->src);
		p->depth--;
		return v_null();
	}
	a = parse_and(p, live);
	while (!p->failed && is_op(p, "||")) {
		int decides = live && !v_truthy(&a);
		value b;
		next(p);
		b = parse_and(p, decides);
		if (decides) {
			v_free(env, &a);
			a = b;
		} else {
			v_free(env, &b);
		}
	}
	if (p->failed)
		v_free(env, &a);
	p->depth--;
	return a;
}

/* ------------------------------------------------------------------ statements */

static value parse_statement(parser *p, int live)
{
	JNIEnv *env = p->env;
	if (p->tok.type == T_NAME) {
		/* a path followed by a single '=' is an assignment: look ahead without evaluating */
		const char *mark = p->tok.start;
		path pa;
		int assignment;
		p->quiet = 1;
		parse_path(p, 0, &pa);
		path_free(env, &pa);
		assignment = !p->failed && is_op(p, "=");
		p->quiet = 0;
		p->failed = 0;
		rewind_to(p, mark);
		if (assignment) {
			value v;
			parse_path(p, live, &pa);
			next(p);  /* '=' */
			v = parse_expr(p, live);
			if (live && !p->failed) {
				value r = resolve(p, &pa, &v);
				v_free(env, &v);
				v = r;
			}
			path_free(env, &pa);
			return v;
		}
	}
	return parse_expr(p, live);
}

static value parse_script(parser *p, int live)
{
	JNIEnv *env = p->env;
	value last = v_null();
	while (!p->failed && p->tok.type != T_EOF) {
		value v;
		if (is_op(p, ";")) {
			next(p);
			continue;
		}
		v = parse_statement(p, live);
		v_free(env, &last);
		last = v;
		if (!p->failed && p->tok.type != T_EOF && !is_op(p, ";"))
			unexpected(p);
	}
	if (p->failed)
		v_free(env, &last);
	return last;
}

/* ------------------------------------------------------------------ natives */

/* Runs the script against the context registered under ctxId; a failed script has no value. */
static value run(JNIEnv *env, jstring ctx_id, jobject cc, jstring script)
{
	parser p;
	value v = v_null();
	jclass cls;
	jmethodID m;
	jobject manager;

	if (!script || !ctx_id)
		return v;
	memset(&p, 0, sizeof p);
	p.env = env;
	p.ctx_id = ctx_id;
	p.cc = cc;

	/* MOMLContextManager.getInstance().getMomlContext(ctxId) */
	cls = (*env)->FindClass(env, PKG "framework/pub/core/MOMLContextManager");
	m = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" PKG "framework/pub/core/MOMLContextManager;") : NULL;
	manager = m ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
	m = manager && !(*env)->ExceptionCheck(env)
			? method(env, manager, "getMomlContext", "(" STRING ")L" PKG "framework/pub/core/MOMLContext;") : NULL;
	p.moml = m ? (*env)->CallObjectMethod(env, manager, m, ctx_id) : NULL;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		p.moml = NULL;
	}
	if (cls)
		(*env)->DeleteLocalRef(env, cls);
	if (manager)
		(*env)->DeleteLocalRef(env, manager);
	if (!p.moml || !cc) {
		fprintf(stderr, "MOML script: no context to run in\n");
		return v;
	}

	/* the whole script is checked for syntax errors before any of it runs */
	p.src = (*env)->GetStringUTFChars(env, script, NULL);
	p.pos = p.src;
	next(&p);
	parse_script(&p, 0);
	if (!p.failed) {
		p.pos = p.src;
		next(&p);
		v = parse_script(&p, 1);
	}
	free(p.tok.str);
	(*env)->ReleaseStringUTFChars(env, script, p.src);
	(*env)->DeleteLocalRef(env, p.moml);
	return v;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_org_fenmevex_moml_framework_pub_core_MOMLScriptManager_##name

/* Numbers are read and written in the "C" locale ('.' as decimal point) whatever the process's
 * locale: the natives switch this thread to it while they run. */
static locale_t c_locale(void)
{
	static locale_t c;
	if (!c)
		c = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0);
	return c;
}

/* parserResultStr(contextId, callContext, script): the value as text ("" for none). */
NATIVE(jstring, parserResultStr)(JNIEnv *env, jobject thiz, jstring ctx_id, jobject cc, jstring script)
{
	locale_t old = uselocale(c_locale());
	value v = run(env, ctx_id, cc, script);
	char *s = v_to_cstr(env, &v);
	jstring r = (*env)->NewStringUTF(env, s);
	free(s);
	v_free(env, &v);
	uselocale(old);
	return r;
}

/* The value as a number; 0 when it has none or is not numeric. */
static double number_result(JNIEnv *env, jstring ctx_id, jobject cc, jstring script)
{
	locale_t old = uselocale(c_locale());
	value v = run(env, ctx_id, cc, script);
	double d = v_to_num(&v);
	v_free(env, &v);
	uselocale(old);
	return isnan(d) ? 0 : d;
}

NATIVE(jdouble, parserResultDouble)(JNIEnv *env, jobject thiz, jstring ctx_id, jobject cc, jstring script)
{
	return number_result(env, ctx_id, cc, script);
}

NATIVE(jlong, parserResultLong)(JNIEnv *env, jobject thiz, jstring ctx_id, jobject cc, jstring script)
{
	double d = number_result(env, ctx_id, cc, script);
	return isinf(d) ? (d > 0 ? INT64_MAX : INT64_MIN) : (jlong)d;
}

/* The key as a path ("a . b[ 1 ]" gives "a.b[1]"); null when it is not a path. Only parses. */
NATIVE(jstring, parseKey)(JNIEnv *env, jobject thiz, jstring key)
{
	parser p;
	path pa;
	char *out, *o;
	const char *s;
	int quoted = 0, ok;
	jstring r = NULL;

	if (!key)
		return NULL;
	memset(&p, 0, sizeof p);
	p.env = env;
	p.quiet = 1;
	p.src = (*env)->GetStringUTFChars(env, key, NULL);
	p.pos = p.src;
	next(&p);
	parse_path(&p, 0, &pa);
	path_free(env, &pa);
	ok = !p.failed && p.tok.type == T_EOF;
	if (ok) {
		out = o = malloc(strlen(p.src) + 1);
		for (s = p.src; *s; s++) {
			if (quoted && *s == '\\' && s[1]) {
				*o++ = *s++;
			} else if (*s == '\'') {
				quoted = !quoted;
			} else if (!quoted && isspace((unsigned char)*s)) {
				continue;
			}
			*o++ = *s;
		}
		*o = 0;
		r = (*env)->NewStringUTF(env, out);
		free(out);
	}
	free(p.tok.str);
	(*env)->ReleaseStringUTFChars(env, key, p.src);
	return r;
}
