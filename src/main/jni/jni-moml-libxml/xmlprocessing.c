/*
 * xmlProcessing's grouping (Java side: XmlProcessingNative of
 * org.fenmevex.moml.framework.pub.datasource), on libxml2.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxml/xpath.h>

#include "xmljni.h"

/*
 * Copies the element and text nodes xpath selects (from the first node of context_path, or the
 * document node) into a new document: its element has the name of the source's document
 * element and holds one group_name element per group_size nodes, in document order (all in one
 * group when group_size < 1). Returns that element as XML, or null when the expression is
 * invalid, the context node does not exist or group_name is not an XML name.
 */
JNIEXPORT jstring JNICALL JNI_NAME(XmlProcessingNative, groupNodes)(JNIEnv *env, jclass cls, jlong document,
		jstring contextPath, jstring xpath, jint groupSize, jstring groupName)
{
	xmlDocPtr doc = (xmlDocPtr) (intptr_t) document;
	xmlNodePtr source_root = doc != NULL ? xmlDocGetRootElement(doc) : NULL;
	char *context_path = to_utf8(env, contextPath);
	char *path = to_utf8(env, xpath);
	char *group_name = to_utf8(env, groupName);
	xmlXPathContextPtr ctx = NULL;
	xmlXPathObjectPtr result = NULL;
	xmlDocPtr out = NULL;
	jstring value = NULL;

	(void) cls;
	if (source_root == NULL || path == NULL || group_name == NULL
			|| xmlValidateName((const xmlChar *) group_name, 0) != 0)
		goto done;

	result = evaluate(doc, context_path, 0, path, &ctx);
	if (result == NULL || result->type != XPATH_NODESET)
		goto done;

	out = xmlNewDoc((const xmlChar *) "1.0");
	if (out != NULL) {
		xmlNodePtr root = xmlNewDocNode(out, NULL, source_root->name, NULL);
		xmlNodePtr group = NULL;
		xmlNodeSetPtr nodes = result->nodesetval;
		int i, count = 0;

		xmlDocSetRootElement(out, root);
		for (i = 0; nodes != NULL && i < nodes->nodeNr; i++) {
			xmlNodePtr node = nodes->nodeTab[i];
			xmlNodePtr copy;

			if (node->type != XML_ELEMENT_NODE && node->type != XML_TEXT_NODE
					&& node->type != XML_CDATA_SECTION_NODE)
				continue;
			if (group == NULL || (groupSize > 0 && count % groupSize == 0))
				group = xmlNewChild(root, NULL, (const xmlChar *) group_name, NULL);
			copy = xmlDocCopyNode(node, out, 1);
			if (copy != NULL)
				xmlAddChild(group, copy);
			count++;
		}

		{
			xmlBufferPtr buf = xmlBufferCreate();
			if (buf != NULL) {
				if (xmlNodeDump(buf, out, root, 0, 0) >= 0)
					value = from_utf8(env, xmlBufferContent(buf));
				xmlBufferFree(buf);
			}
		}
	}

done:
	if (out != NULL)
		xmlFreeDoc(out);
	if (result != NULL)
		xmlXPathFreeObject(result);
	if (ctx != NULL)
		xmlXPathFreeContext(ctx);
	free(context_path);
	free(path);
	free(group_name);
	return value;
}
