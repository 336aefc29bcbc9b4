/*
 * XML documents and XPath for the MOML data sources (Java side: the classes DataSourceNative and
 * XpathNative of org.fenmevex.moml.framework.pub.datasource), on libxml2.
 *
 * A document is handed to Java as its xmlDocPtr in a jlong. The Java side serializes every use
 * of a document and frees it once (freeDocument); nothing here keeps state between calls.
 *
 * Strings cross the boundary as UTF-16 (GetStringChars / NewString) and are converted to and
 * from UTF-8 here, since JNI's "UTF" functions use a modified UTF-8 that libxml2 does not read.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxml/xpath.h>
#include <libxml/xpathInternals.h>

#include "xmljni.h"

static void silent_error(void *ctx, const char *msg, ...)
{
	(void) ctx;
	(void) msg;
}

static void silent_structured_error(void *ctx, xmlErrorPtr error)
{
	(void) ctx;
	(void) error;
}

/* libxml2 keeps its error handlers per thread: the data source threads report nothing to stderr. */
void quiet(void)
{
	xmlSetGenericErrorFunc(NULL, silent_error);
	xmlSetStructuredErrorFunc(NULL, silent_structured_error);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	xmlInitParser();
	return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- strings */

/* The UTF-8 form of a Java string, NUL-terminated; NULL for a null string or no memory. */
char *to_utf8(JNIEnv *env, jstring str)
{
	const jchar *chars;
	jsize len, i;
	char *out, *p;

	if (str == NULL)
		return NULL;

	len = (*env)->GetStringLength(env, str);
	chars = (*env)->GetStringChars(env, str, NULL);
	if (chars == NULL)
		return NULL;

	out = malloc((size_t) len * 3 + 1);
	if (out == NULL) {
		(*env)->ReleaseStringChars(env, str, chars);
		return NULL;
	}

	p = out;
	for (i = 0; i < len; i++) {
		uint32_t c = chars[i];

		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = 0xFFFD; /* lone surrogate */
		}

		if (c < 0x80) {
			*p++ = (char) c;
		} else if (c < 0x800) {
			*p++ = (char) (0xC0 | (c >> 6));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*p++ = (char) (0xE0 | (c >> 12));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else {
			*p++ = (char) (0xF0 | (c >> 18));
			*p++ = (char) (0x80 | ((c >> 12) & 0x3F));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		}
	}
	*p = '\0';

	(*env)->ReleaseStringChars(env, str, chars);
	return out;
}

/* A Java string from UTF-8 text; invalid bytes become U+FFFD. NULL text gives null. */
jstring from_utf8(JNIEnv *env, const xmlChar *text)
{
	size_t len, n = 0, i = 0;
	jchar *buf;
	jstring result;

	if (text == NULL)
		return NULL;

	len = strlen((const char *) text);
	buf = malloc((len + 1) * sizeof(jchar));
	if (buf == NULL)
		return NULL;

	while (i < len) {
		uint32_t c = text[i];
		int extra;

		if (c < 0x80) {
			extra = 0;
		} else if ((c & 0xE0) == 0xC0) {
			c &= 0x1F;
			extra = 1;
		} else if ((c & 0xF0) == 0xE0) {
			c &= 0x0F;
			extra = 2;
		} else if ((c & 0xF8) == 0xF0) {
			c &= 0x07;
			extra = 3;
		} else {
			buf[n++] = 0xFFFD;
			i++;
			continue;
		}

		{
			int k, ok = 1;
			for (k = 1; k <= extra; k++) {
				if (i + k >= len || (text[i + k] & 0xC0) != 0x80) {
					ok = 0;
					break;
				}
				c = (c << 6) | (text[i + k] & 0x3F);
			}
			if (!ok) {
				buf[n++] = 0xFFFD;
				i++;
				continue;
			}
		}
		i += extra + 1;

		if (c > 0x10FFFF)
			c = 0xFFFD;

		if (c >= 0x10000) {
			c -= 0x10000;
			buf[n++] = (jchar) (0xD800 + (c >> 10));
			buf[n++] = (jchar) (0xDC00 + (c & 0x3FF));
		} else {
			buf[n++] = (jchar) c;
		}
	}

	result = (*env)->NewString(env, buf, (jsize) n);
	free(buf);
	return result;
}

/* ---------------------------------------------------------------- documents */

JNIEXPORT jlong JNICALL JNI_NAME(DataSourceNative, parseDocument)(JNIEnv *env, jclass cls, jbyteArray data, jstring encoding)
{
	jsize len;
	jbyte *bytes;
	char *enc;
	xmlDocPtr doc;

	(void) cls;
	if (data == NULL)
		return 0;

	quiet();
	len = (*env)->GetArrayLength(env, data);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL)
		return 0;
	enc = to_utf8(env, encoding);

	/* No network access, no external entities loaded or substituted. */
	doc = xmlReadMemory((const char *) bytes, (int) len, NULL, enc,
			XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING | XML_PARSE_NOCDATA);

	free(enc);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

	if (doc != NULL && xmlDocGetRootElement(doc) == NULL) {
		xmlFreeDoc(doc);
		doc = NULL;
	}
	return (jlong) (intptr_t) doc;
}

JNIEXPORT void JNICALL JNI_NAME(DataSourceNative, freeDocument)(JNIEnv *env, jclass cls, jlong document)
{
	(void) env;
	(void) cls;
	if (document != 0)
		xmlFreeDoc((xmlDocPtr) (intptr_t) document);
}

/* ---------------------------------------------------------------- xpath */

/*
 * Evaluates xpath with the context node: the index-th node of context_path (evaluated from the
 * document node), or the document node when context_path is empty. An empty xpath selects the
 * context node. Returns NULL when an expression is invalid or the context node does not exist;
 * the caller frees the result and the context.
 */
xmlXPathObjectPtr evaluate(xmlDocPtr doc, const char *context_path, int index, const char *xpath,
		xmlXPathContextPtr *out_ctx)
{
	xmlXPathContextPtr ctx;
	xmlXPathObjectPtr result;

	*out_ctx = NULL;
	if (doc == NULL)
		return NULL;

	quiet();
	ctx = xmlXPathNewContext(doc);
	if (ctx == NULL)
		return NULL;
	ctx->node = (xmlNodePtr) doc;

	if (context_path != NULL && context_path[0] != '\0') {
		xmlXPathObjectPtr base = xmlXPathEval((const xmlChar *) context_path, ctx);
		xmlNodeSetPtr nodes = (base != NULL && base->type == XPATH_NODESET) ? base->nodesetval : NULL;

		if (nodes == NULL || index < 0 || index >= nodes->nodeNr) {
			xmlXPathFreeObject(base);
			xmlXPathFreeContext(ctx);
			return NULL;
		}
		ctx->node = nodes->nodeTab[index];
		ctx->contextSize = nodes->nodeNr;
		ctx->proximityPosition = index + 1;
		xmlXPathFreeObject(base);
	}

	if (xpath == NULL || xpath[0] == '\0')
		result = xmlXPathNewNodeSet(ctx->node);
	else
		result = xmlXPathEval((const xmlChar *) xpath, ctx);

	if (result == NULL) {
		xmlXPathFreeContext(ctx);
		return NULL;
	}
	*out_ctx = ctx;
	return result;
}

static xmlNodePtr first_node(xmlXPathObjectPtr result)
{
	if (result->type != XPATH_NODESET || result->nodesetval == NULL || result->nodesetval->nodeNr == 0)
		return NULL;
	return result->nodesetval->nodeTab[0];
}

JNIEXPORT jstring JNICALL JNI_NAME(XpathNative, evaluateString)(JNIEnv *env, jclass cls, jlong document,
		jstring contextPath, jint index, jstring xpath)
{
	char *context_path = to_utf8(env, contextPath);
	char *path = to_utf8(env, xpath);
	xmlXPathContextPtr ctx;
	xmlXPathObjectPtr result;
	jstring value = NULL;

	(void) cls;
	result = evaluate((xmlDocPtr) (intptr_t) document, context_path, index, path, &ctx);
	if (result != NULL) {
		xmlChar *text = xmlXPathCastToString(result);
		value = from_utf8(env, text);
		xmlFree(text);
		xmlXPathFreeObject(result);
		xmlXPathFreeContext(ctx);
	}

	free(context_path);
	free(path);
	return value;
}

JNIEXPORT jstring JNICALL JNI_NAME(XpathNative, nodeString)(JNIEnv *env, jclass cls, jlong document,
		jstring contextPath, jint index, jstring xpath)
{
	char *context_path = to_utf8(env, contextPath);
	char *path = to_utf8(env, xpath);
	xmlDocPtr doc = (xmlDocPtr) (intptr_t) document;
	xmlXPathContextPtr ctx;
	xmlXPathObjectPtr result;
	jstring value = NULL;

	(void) cls;
	result = evaluate(doc, context_path, index, path, &ctx);
	if (result != NULL) {
		xmlNodePtr node = first_node(result);

		if (result->type != XPATH_NODESET) {
			xmlChar *text = xmlXPathCastToString(result);
			value = from_utf8(env, text);
			xmlFree(text);
		} else if (node == NULL) {
			value = from_utf8(env, (const xmlChar *) "");
		} else {
			if (node->type == XML_DOCUMENT_NODE || node->type == XML_HTML_DOCUMENT_NODE)
				node = xmlDocGetRootElement(doc);

			if (node != NULL && node->type == XML_ELEMENT_NODE) {
				xmlBufferPtr buf = xmlBufferCreate();
				if (buf != NULL) {
					if (xmlNodeDump(buf, doc, node, 0, 0) >= 0)
						value = from_utf8(env, xmlBufferContent(buf));
					xmlBufferFree(buf);
				}
			} else if (node != NULL) {
				xmlChar *text = xmlNodeGetContent(node);
				value = from_utf8(env, text != NULL ? text : (const xmlChar *) "");
				xmlFree(text);
			}
		}
		xmlXPathFreeObject(result);
		xmlXPathFreeContext(ctx);
	}

	free(context_path);
	free(path);
	return value;
}

JNIEXPORT jint JNICALL JNI_NAME(XpathNative, countNodes)(JNIEnv *env, jclass cls, jlong document,
		jstring contextPath, jint index, jstring xpath)
{
	char *context_path = to_utf8(env, contextPath);
	char *path = to_utf8(env, xpath);
	xmlXPathContextPtr ctx;
	xmlXPathObjectPtr result;
	jint count = -1;

	(void) cls;
	result = evaluate((xmlDocPtr) (intptr_t) document, context_path, index, path, &ctx);
	if (result != NULL) {
		if (result->type == XPATH_NODESET)
			count = result->nodesetval != NULL ? result->nodesetval->nodeNr : 0;
		else
			count = 0;
		xmlXPathFreeObject(result);
		xmlXPathFreeContext(ctx);
	}

	free(context_path);
	free(path);
	return count;
}
