/*
 * Lazily built singleton map from error codes to English descriptions; ErrorReporter reads it to
 * fill in a description when an error has none. Codes are dotted keys grouped by area, such as
 * script, xml, ui and res.
 */
package org.fenmevex.moml.core.framework;

import java.util.HashMap;

public final class ErrorDescriptionMap extends HashMap {

private static ErrorDescriptionMap instance = null;

/**
 * The first call creates and fills the map, and later calls return that same instance, so entries
 * put by any caller are visible to all users.
 */
public static ErrorDescriptionMap getInstance() {
  if (instance == null) {
    instance = new ErrorDescriptionMap();

    // A code missing from the map makes ErrorReporter.localizeError fall back to the code itself;
    // for example, "foo" is shown as "foo".
    instance.put("unknown", "Unknown error");
    instance.put("deprecated", "Deprecated API");
    instance.put("invalidValue", "invalid value");
    instance.put("script", "script analyze error");
    instance.put("script.syntax", "script syntax error");
    instance.put("xml.parse", "XML parsing error");
    instance.put("script.unknownObject", "unregistered script object");
    instance.put("script.syntax.missingRightBrace", "missing right brace");
    instance.put("script.syntax.missingRightParenthesis", "missing right parenthesis");
    instance.put("script.invalidCompareType", "invalid compare type");
    instance.put("script.invalidValueType", "invalid value type");
    instance.put("script.invalidArray", "not a array or wrong array dimension");
    instance.put("script.invalidArrayIndex", "invalid array index");
    instance.put("script.missingParameter", "missing parameter");
    instance.put("script.functionNotFound", "can't find function");
    instance.put("script.methodNotFound", "can't find method");
    instance.put("script.exceptionInFunction", "error in function call");
    instance.put("xml.validation", "xml validation error");
    instance.put("xpath.notFound", "can't find XPATH element or attribute");
    instance.put("ui.layout.invalidFormat", "invalid layout format");
    instance.put("xml.fileNotFound", "can't find XML file");
    instance.put("ui.invalidTarget", "invalid target");
    instance.put("moml.unsupportedVersion", "unsupported MOML version");
    instance.put("xml.invalidURL", "invalid url");
    instance.put("res.fileNotFound", "can't find resource file. check if network is available or resource exists");
    instance.put("network", "network error");
    instance.put("datasource", "dataSource error");
  }

  return instance;
}
}
