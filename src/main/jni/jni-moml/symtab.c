/*
 * Local symbol tables and function argument frames.
 *
 * Variables live in symbol tables. Table 0 is the global one; the Java side opens a local table
 * for each action, event handler and function body (createLocalSymbolTable) and goes back to the
 * previous one afterwards (restoreLocalSymbolTable(previous, true), which drops the local table).
 * A name is read from the current table and the tables it was opened from, then from the
 * arguments of the running page function, then from the global table; an assignment updates the
 * table that holds the name, or else adds it to the current table. Tables are shared by all
 * threads (under a lock); which one is current is per thread.
 *
 * cloneLocalSymbolTable copies the variables visible now (global ones excepted) into a new table
 * for a script that runs later (delayed function items, saved script contexts); that script
 * enters it with restoreLocalSymbolTable(id, false) and leaves it with (previous, true).
 *
 * A frame holds the name and arguments of the page function running on this thread: script.c
 * pushes one around each "function.x.y(...)" call. saveFunctionParameters keeps a copy of the
 * current frame under an id for a script that runs later, setFunctionParameters(id) makes that
 * copy current, and restoreFunctionParameters(id) goes back and drops it.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "moml.h"

typedef struct var {
	char *name;
	value val;
	struct var *next;
} var;

typedef struct table {
	int id;
	int parent;          /* table this one was opened from; 0 for clones */
	var *vars;
	struct table *next;  /* registry list */
} table;

typedef struct {
	char *name;          /* NULL: no function */
	int argc;
	value *args;
} frame;

typedef struct snapshot {
	int id;
	frame f;
	struct snapshot *next;
} snapshot;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static table global_table = { 0, 0, NULL, NULL };   /* head of the registry */
static int next_table_id = 1;
static __thread int current_table = 0;

static __thread frame *frames;
static __thread int frame_count, frame_capacity;
static snapshot *snapshots;
static int next_snapshot_id = 1;

/* ------------------------------------------------------------------ tables (lock held) */

static table *find_table(int id)
{
	table *t;
	for (t = &global_table; t; t = t->next)
		if (t->id == id)
			return t;
	return NULL;
}

static var *find_var(table *t, const char *name)
{
	var *v;
	for (v = t->vars; v; v = v->next)
		if (!strcmp(v->name, name))
			return v;
	return NULL;
}

static void add_var(JNIEnv *env, table *t, const char *name, const value *val)
{
	var *v = malloc(sizeof *v);
	v->name = strdup(name);
	v->val = v_copy(env, val);
	v->next = t->vars;
	t->vars = v;
}

static table *new_table(int parent)
{
	table *t = calloc(1, sizeof *t);
	t->id = next_table_id++;
	t->parent = parent;
	t->next = global_table.next;
	global_table.next = t;
	return t;
}

static void free_table(JNIEnv *env, int id)
{
	table *prev, *t;
	if (id == 0)
		return;
	for (prev = &global_table; (t = prev->next); prev = t) {
		if (t->id == id) {
			prev->next = t->next;
			while (t->vars) {
				var *v = t->vars;
				t->vars = v->next;
				free(v->name);
				v_free(env, &v->val);
				free(v);
			}
			free(t);
			return;
		}
	}
}

/* The tables of the current chain, innermost first, global table excluded. */
#define FOR_LOCAL_CHAIN(t) \
	for (t = find_table(current_table); t && t->id != 0; t = find_table(t->parent))

/* ------------------------------------------------------------------ variables */

int sym_get_local(JNIEnv *env, const char *name, value *out)
{
	table *t;
	int found = 0;
	pthread_mutex_lock(&lock);
	FOR_LOCAL_CHAIN(t) {
		var *v = find_var(t, name);
		if (v) {
			*out = v_copy(env, &v->val);
			found = 1;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return found;
}

int sym_get_global(JNIEnv *env, const char *name, value *out)
{
	var *v;
	pthread_mutex_lock(&lock);
	v = find_var(&global_table, name);
	if (v)
		*out = v_copy(env, &v->val);
	pthread_mutex_unlock(&lock);
	return v != NULL;
}

void sym_set(JNIEnv *env, const char *name, const value *val)
{
	table *t;
	var *v = NULL;
	pthread_mutex_lock(&lock);
	FOR_LOCAL_CHAIN(t) {
		if ((v = find_var(t, name)))
			break;
	}
	if (!v)
		v = find_var(&global_table, name);
	if (v) {
		v_free(env, &v->val);
		v->val = v_copy(env, val);
	} else {
		t = find_table(current_table);
		add_var(env, t ? t : &global_table, name, val);
	}
	pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------ frames */

static frame frame_copy(JNIEnv *env, const frame *f)
{
	frame c = { NULL, 0, NULL };
	int i;
	if (!f->name)
		return c;
	c.name = strdup(f->name);
	c.argc = f->argc;
	c.args = calloc(f->argc ? f->argc : 1, sizeof(value));
	for (i = 0; i < f->argc; i++)
		c.args[i] = v_copy(env, &f->args[i]);
	return c;
}

static void frame_free(JNIEnv *env, frame *f)
{
	int i;
	for (i = 0; i < f->argc; i++)
		v_free(env, &f->args[i]);
	free(f->args);
	free(f->name);
	f->name = NULL;
	f->args = NULL;
	f->argc = 0;
}

static void push(frame f)
{
	if (frame_count == frame_capacity) {
		frame_capacity = frame_capacity ? frame_capacity * 2 : 8;
		frames = realloc(frames, frame_capacity * sizeof(frame));
	}
	frames[frame_count++] = f;
}

void frame_push(JNIEnv *env, const char *name, int argc, const value *args)
{
	frame f = { (char *)name, argc, (value *)args };
	push(frame_copy(env, &f));
}

void frame_pop(JNIEnv *env)
{
	if (frame_count > 0)
		frame_free(env, &frames[--frame_count]);
}

char *frame_name(void)
{
	if (frame_count == 0 || !frames[frame_count - 1].name)
		return NULL;
	return strdup(frames[frame_count - 1].name);
}

int frame_depth(void)
{
	return frame_count;
}

int frame_arg(JNIEnv *env, int index, value *out)
{
	frame *f;
	if (frame_count == 0)
		return 0;
	f = &frames[frame_count - 1];
	if (!f->name || index < 0)
		return 0;
	*out = index < f->argc ? v_copy(env, &f->args[index]) : v_null();
	return 1;
}

/* ------------------------------------------------------------------ natives */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_org_fenmevex_moml_framework_pub_core_MOMLScriptManager_##name

/* Opens a new local table on top of the current one; returns the id of the previous one. */
NATIVE(jint, createLocalSymbolTable)(JNIEnv *env, jclass cls)
{
	int previous;
	pthread_mutex_lock(&lock);
	previous = current_table;
	current_table = new_table(previous)->id;
	pthread_mutex_unlock(&lock);
	return previous;
}

/* A new table holding the variables visible now, global ones excepted; the current table stays. */
NATIVE(jint, cloneLocalSymbolTable)(JNIEnv *env, jclass cls)
{
	table *t, *clone;
	var *v;
	int id;
	pthread_mutex_lock(&lock);
	clone = new_table(0);
	FOR_LOCAL_CHAIN(t) {
		for (v = t->vars; v; v = v->next)
			if (!find_var(clone, v->name))
				add_var(env, clone, v->name, &v->val);
	}
	id = clone->id;
	pthread_mutex_unlock(&lock);
	return id;
}

NATIVE(jint, getLocalSymbolTableId)(JNIEnv *env, jclass cls)
{
	return current_table;
}

/* Drops the current table and returns to the one it was opened from. */
NATIVE(void, releaseLocalSymbolTable)(JNIEnv *env, jclass cls)
{
	table *t;
	pthread_mutex_lock(&lock);
	t = find_table(current_table);
	if (t && t->id != 0) {
		int parent = find_table(t->parent) ? t->parent : 0;
		free_table(env, t->id);
		current_table = parent;
	}
	pthread_mutex_unlock(&lock);
}

/* Makes table localSymId current (the global table if it no longer exists) and returns the id
 * of the table that was current; with bParent that table is dropped, as a table left for the
 * one it was opened from is no longer needed. */
NATIVE(jint, restoreLocalSymbolTable)(JNIEnv *env, jclass cls, jint localSymId, jboolean bParent)
{
	int previous;
	pthread_mutex_lock(&lock);
	previous = current_table;
	current_table = find_table(localSymId) ? localSymId : 0;
	if (bParent && previous != current_table)
		free_table(env, previous);
	pthread_mutex_unlock(&lock);
	return previous;
}

/* Keeps a copy of the running function's frame; 0 when no function runs. */
NATIVE(jint, saveFunctionParameters)(JNIEnv *env, jclass cls)
{
	snapshot *s;
	if (frame_count == 0 || !frames[frame_count - 1].name)
		return 0;
	s = malloc(sizeof *s);
	s->f = frame_copy(env, &frames[frame_count - 1]);
	pthread_mutex_lock(&lock);
	s->id = next_snapshot_id++;
	s->next = snapshots;
	snapshots = s;
	pthread_mutex_unlock(&lock);
	return s->id;
}

/* Makes the saved frame current (an empty one for 0 or an unknown id). */
NATIVE(void, setFunctionParameters)(JNIEnv *env, jclass cls, jint funcContextId)
{
	frame f = { NULL, 0, NULL };
	snapshot *s;
	pthread_mutex_lock(&lock);
	for (s = snapshots; s; s = s->next)
		if (s->id == funcContextId) {
			f = frame_copy(env, &s->f);
			break;
		}
	pthread_mutex_unlock(&lock);
	push(f);
}

/* Leaves the frame entered by setFunctionParameters and drops the saved copy. */
NATIVE(void, restoreFunctionParameters)(JNIEnv *env, jclass cls, jint funcContextId)
{
	snapshot **p, *s = NULL;
	frame_pop(env);
	pthread_mutex_lock(&lock);
	for (p = &snapshots; *p; p = &(*p)->next)
		if ((*p)->id == funcContextId) {
			s = *p;
			*p = s->next;
			break;
		}
	pthread_mutex_unlock(&lock);
	if (s) {
		frame_free(env, &s->f);
		free(s);
	}
}
