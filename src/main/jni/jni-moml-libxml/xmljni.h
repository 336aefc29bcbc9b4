/*
 * Helpers of datasource.c shared by the other natives of jni-moml-libxml.
 */
#ifndef XMLJNI_H
#define XMLJNI_H

#include <jni.h>

#include <libxml/tree.h>
#include <libxml/xpath.h>

#define JNI_NAME(cls, name) Java_org_fenmevex_moml_framework_pub_datasource_##cls##_##name

/* Keeps libxml2 from reporting errors to stderr on this thread. */
void quiet(void);

/* The UTF-8 form of a Java string, malloc'd and NUL-terminated; NULL for null or no memory. */
char *to_utf8(JNIEnv *env, jstring str);

/* A Java string from UTF-8 text; NULL text gives null. */
jstring from_utf8(JNIEnv *env, const xmlChar *text);

/*
 * Evaluates xpath with the index-th node of context_path (or the document node) as context;
 * NULL when an expression is invalid or the context node does not exist. The caller frees the
 * result with xmlXPathFreeObject and *out_ctx with xmlXPathFreeContext.
 */
xmlXPathObjectPtr evaluate(xmlDocPtr doc, const char *context_path, int index, const char *xpath,
		xmlXPathContextPtr *out_ctx);

#endif
