/*
 * Runs script text for MOML pages and opens pages and XML resources through one shared
 * MOMLScriptManager. Every script run goes through runString, runDouble or runLong. They choose
 * the MOMLContext, push the call context on a per-thread stack for the run, and afterwards keep it
 * as the thread's last context. Template text is cut at balanced braces by closingBrace, and each
 * braced part runs as its own script. An instance binds a context, call context and target
 * container for execute, evaluate and the resource methods, while the static methods take a call
 * context on each call.
 */
package org.fenmevex.moml.core.framework;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.DownLoadNativeListener;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLRequestUI;
import org.fenmevex.moml.framework.pub.core.MOMLScriptManager;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Java face of the native script runtime (libjni-moml).
 * <p>
 * Scripts are evaluated by MOMLScriptManager's natives, always as
 * parserResultX(contextId, callContext, script): the id of the MOMLContext whose objects the
 * script reaches, the call context its paths are relative to, and the script text. The value
 * of a script is the value of its last statement.
 * <p>
 * Text with embedded scripts ("{expr}", as in attributes) is resolved here: each braced part is
 * replaced by its value; text without braces is returned as it is ({@link #evaluate(String)},
 * {@link #parse}, {@link #evaluateScript}, {@link #resolveText}). A bare expression is run by the
 * static {@link #evaluate(CallContext, String)} and its kin.
 * <p>
 * While a script runs, its call context is the current one of the thread
 * ({@link #getCurrentCallContext}, used to place errors); after it has run, the context stays
 * current until one of the resets (reset, clear, cleanup, clearContext, resetScriptState) is
 * called, which callers do once they are done with a bridge.
 * <p>
 * The XML helpers (readElements and its kin, loadThemeSet, openStream) read resources through
 * the context's ResourceManager.
 */
public class AgateScriptBridge {
	/** The natives keep no state in the Java object, so one instance serves every call. */
	private static final MOMLScriptManager scriptManager = new MOMLScriptManager();

	/** Call contexts of the scripts running on this thread, innermost last. */
	private static final ThreadLocal running = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			// Each thread gets its own empty list, so running.get() never returns null.
			return new ArrayList();
		}
	};
	/** Context of the last script that ran on this thread, until a reset. */
	private static final ThreadLocal lastContext = new ThreadLocal();

	private final MOMLContext momlContext;
	private final CallContext callContext;
	private final String target;

	public AgateScriptBridge(MOMLContext momlContext, CallContext callContext) {
		this(momlContext, callContext, null);
	}

	/**
	 * @param target the container a command that names a page (".xml") opens it in; the caller's
	 *            document when empty
	 */
	public AgateScriptBridge(MOMLContext momlContext, CallContext callContext, String target) {
		this.momlContext = momlContext;
		// A null call context is replaced, so instance methods such as resolve always have a call
		// context to ask for the relative path.
		this.callContext = callContext != null ? callContext : new CallContext((MOMLUIFrameLayout) null);
		this.target = target;
	}

	// ------------------------------------------------------------------ running scripts

	private static MOMLContext contextOf(MOMLContext momlContext, CallContext callContext) {
		// An explicit context wins; the static entry points pass null and use the call context's.
		if (momlContext != null)
			return momlContext;
		return callContext != null ? callContext.getMomlContext() : null;
	}

	private static void enter(CallContext callContext) {
		((ArrayList) running.get()).add(callContext);
	}

	private static void exit(CallContext callContext) {
		ArrayList stack = (ArrayList) running.get();
		// The stack is popped from the top whatever context is passed. The empty check keeps an
		// extra exit from throwing.
		if (!stack.isEmpty())
			stack.remove(stack.size() - 1);
		// Kept after the run, so getCurrentCallContext still answers once the stack is empty.
		lastContext.set(callContext);
	}

	private static boolean isBlank(String script) {
		// A script of only whitespace counts as blank and is never sent to the natives.
		return script == null || script.trim().length() == 0;
	}

	private static String runString(MOMLContext momlContext, CallContext callContext, String script) {
		MOMLContext ctx = contextOf(momlContext, callContext);
		// These early returns come before enter, so a skipped script leaves the stack and
		// lastContext untouched.
		if (ctx == null || callContext == null || isBlank(script))
			return "";
		enter(callContext);
		// The finally pops even when the native call throws, so a failed script never stays on the
		// stack as the current context.
		try {
			String ret = scriptManager.parserResultStr(ctx.getId(), callContext, script);
			// A null from the native side becomes "", so callers never see null.
			return ret != null ? ret : "";
		} finally {
			exit(callContext);
		}
	}

	private static double runDouble(MOMLContext momlContext, CallContext callContext, String script) {
		MOMLContext ctx = contextOf(momlContext, callContext);
		if (ctx == null || callContext == null || isBlank(script))
			return 0;
		enter(callContext);
		try {
			return scriptManager.parserResultDouble(ctx.getId(), callContext, script);
		} finally {
			exit(callContext);
		}
	}

	private static long runLong(MOMLContext momlContext, CallContext callContext, String script) {
		MOMLContext ctx = contextOf(momlContext, callContext);
		if (ctx == null || callContext == null || isBlank(script))
			return 0;
		enter(callContext);
		try {
			return scriptManager.parserResultLong(ctx.getId(), callContext, script);
		} finally {
			exit(callContext);
		}
	}

	/**
	 * Position of the '}' that closes the '{' at open, skipping quoted strings; -1 if none.
	 */
	private static int closingBrace(String text, int open) {
		int depth = 0;
		boolean quoted = false;
		// Scanning starts at the opening brace itself, which brings depth to 1. Example: for
		// "a{b{'}'}c}" with open 1, the quoted brace is skipped and the result is 9.
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes a backslash skips the next character, so an escaped quote does not
				// end the string. Double quotes are not treated as quotes.
				if (c == '\\')
					i++;
				else if (c == '\'')
					quoted = false;
			} else if (c == '\'') {
				quoted = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (--depth == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces every "{expr}" in the text by the value of expr.
	 */
	private static String resolveTemplate(MOMLContext momlContext, CallContext callContext, String text) {
		// Text with no '{' comes back as the same reference, null included, and no script runs.
		if (text == null || text.indexOf('{') < 0)
			return text;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		int open;
		while ((open = text.indexOf('{', pos)) >= 0) {
			int close = closingBrace(text, open);
			// For an unclosed brace, the error is reported once and everything from that brace on
			// is appended literally: "x{1" gives "x{1".
			if (close < 0) {
				MOMLContext ctx = contextOf(momlContext, callContext);
				if (ctx != null)
					ctx.setError("script.syntax.missingRightBrace", null, text,
							callContext != null ? callContext.getSrcFileInfo() : null);
				break;
			}
			sb.append(text, pos, open);
			// Each braced part runs as a separate script with its own push and pop. Example: "Hi
			// {name}!" gives "Hi " + value + "!".
			sb.append(runString(momlContext, callContext, text.substring(open + 1, close)));
			pos = close + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	/**
	 * Runs a script (statements separated by ';') and gives the value of the last one, "" when it
	 * has none.
	 */
	public static String evaluate(CallContext callContext, String script) {
		return runString(null, callContext, script);
	}

	public static double evaluateNumber(CallContext callContext, String script) {
		return runDouble(null, callContext, script);
	}

	public static long evaluateLong(CallContext callContext, String script) {
		return runLong(null, callContext, script);
	}

	/**
	 * A condition attribute, bare ("a > 1") or braced ("{a > 1}"); callers read "", "0" and
	 * "false" as false.
	 */
	public static String evaluateCondition(CallContext callContext, String condition) {
		String c = condition != null ? condition.trim() : "";
		// Braces are stripped only when the first brace closes at the last character: "{a > 1}"
		// becomes "a > 1", while "{a} && {b}" is run as it stands.
		if (c.startsWith("{") && closingBrace(c, 0) == c.length() - 1)
			c = c.substring(1, c.length() - 1);
		return runString(null, callContext, c);
	}

	/**
	 * An attribute value with embedded scripts, resolved.
	 */
	public static String evaluateScript(MOMLContext momlContext, CallContext callContext, String text) {
		return resolveTemplate(momlContext, callContext, text);
	}

	public static String resolveText(MOMLContext momlContext, CallContext callContext, String text) {
		return resolveTemplate(momlContext, callContext, text);
	}

	/**
	 * Whether the text embeds a script ("{...}").
	 */
	public static boolean hasScript(String text) {
		if (text == null)
			return false;
		int open = text.indexOf('{');
		// Only checks for a '}' somewhere after the first '{', not that they balance: "{x}" is
		// true, while "}{" and "{x" are false.
		return open >= 0 && text.indexOf('}', open) > open;
	}

	public static String runScript(CallContext callContext, String script) {
		return runString(null, callContext, script);
	}

	/**
	 * The script with the parameters applied (see applyArguments); ScriptObject runs the result
	 * through processResult.
	 */
	public static String executeScript(String script, String[] parameters) {
		return applyArguments(script, parameters);
	}

	/**
	 * Gives arguments to a script that names a function or method, as event attributes and end
	 * scripts do: "function.root.onEnd" or "function.root.onEnd()" with ["a", "b"] becomes
	 * "function.root.onEnd('a', 'b')". Other scripts, and calls that already have arguments, are
	 * kept as they are.
	 */
	public static String applyArguments(String script, String[] arguments) {
		if (script == null || arguments == null || arguments.length == 0)
			return script;
		String s = script.trim();
		// Accepts only a dotted name with optional empty parentheses. "a.b(1)" or "if (x)" fail
		// the match and are returned unchanged.
		if (!s.matches("[A-Za-z_$][\\w$]*(\\s*\\.\\s*[A-Za-z_$][\\w$]*)*(\\s*\\(\\s*\\))?"))
			return script;
		int paren = s.indexOf('(');
		// Drops any empty parentheses, so "f()" and "f" give the same call.
		String name = paren >= 0 ? s.substring(0, paren).trim() : s;
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < arguments.length; i++) {
			if (i > 0)
				sb.append(", ");
			// Every argument is sent as a single-quoted string after escaping, so numbers arrive
			// as text too: ["1"] gives f('1').
			sb.append('\'').append(MOMLMisc.escapeScriptValue(arguments[i])).append('\'');
		}
		return sb.append(')').toString();
	}

	/**
	 * The script of an event action fired with parameters.
	 */
	public static String formatAction(String action, String[] parameters) {
		return applyArguments(action, parameters);
	}

	/**
	 * A call of a page function ("root.onEvent" or "function.root.onEvent") with the arguments.
	 */
	public static String buildFunctionScript(String funcName, String[] arguments) {
		// The prefix is added only once. With no arguments the result is the bare name without
		// parentheses, because applyArguments returns it unchanged.
		String name = funcName.startsWith("function.") ? funcName : "function." + funcName;
		return applyArguments(name, arguments);
	}

	// ------------------------------------------------------------------ function contexts

	/**
	 * Saves the arguments of the function that is running (none outside functions) and gives the
	 * id to enter them again later, once; see enterFunctionContext.
	 */
	public static int currentFunctionContextId() {
		return MOMLScriptManager.saveFunctionParameters();
	}

	/**
	 * The function context a delayed function item runs in (DelayedFunctionTask).
	 */
	public static int getBlockId() {
		return currentFunctionContextId();
	}

	/**
	 * Makes the saved function arguments the current ones, until exitFunctionContext.
	 */
	public static void enterFunctionContext(int functionContextId) {
		// Calls must be paired: enter, then exitFunctionContext with the same id once the delayed
		// work is done.
		MOMLScriptManager.setFunctionParameters(functionContextId);
	}

	/**
	 * Returns to the arguments current before enterFunctionContext and drops the saved ones.
	 */
	public static void exitFunctionContext(int functionContextId) {
		MOMLScriptManager.restoreFunctionParameters(functionContextId);
	}

	/**
	 * The call context of the script running on this thread, else of the last one that ran
	 * (until a reset), else null.
	 */
	public static CallContext getCurrentCallContext() {
		ArrayList stack = (ArrayList) running.get();
		// The top of the stack is the innermost script running on this thread.
		if (!stack.isEmpty())
			return (CallContext) stack.get(stack.size() - 1);
		return (CallContext) lastContext.get();
	}

	public static void reset() {
		// Clears only the last context; the running stack needs no reset, because every run pops
		// its own entry. The aliases below all do the same.
		lastContext.remove();
	}

	public static void clear() {
		reset();
	}

	public static void cleanup() {
		reset();
	}

	public static void clearContext() {
		reset();
	}

	public static void resetScriptState() {
		reset();
	}

	// ------------------------------------------------------------------ instance use

	/**
	 * Whether a command names a page to open rather than being a script: a path or URL of an
	 * ".xml" file, e.g. "main.xml" or "embed:/moml/list.xml?x=1".
	 */
	private static boolean isDocumentUrl(String command) {
		// Allows letters, dots, slashes and colons, so "main.xml" and "embed:/moml/list.xml?x=1"
		// match. A space, quote, paren, semicolon or operator rules it out, so "go('a.xml')" runs
		// as a script.
		return command.matches("[^\\s'(){};=+*<>!|&,]+\\.xml(\\?[^\\s']*)?");
	}

	/**
	 * Runs a command: a page path opens that page in the target container, anything else runs
	 * as a script whose value is returned.
	 */
	public String execute(String relativePath, String command) {
		if (isBlank(command))
			return "";
		String c = command.trim();
		// The trimmed command is tested, but a script below runs with its original whitespace.
		if (isDocumentUrl(c)) {
			String url = MOMLMisc.resolvePath(relativePath, c);
			// Without a target the page opens in "document", the caller's own page. Opening a page
			// always returns "".
			openDocument(callContext, url, MOMLMisc.isNotEmpty(target) ? target : "document", null);
			return "";
		}
		return runString(momlContext, callContext, command);
	}

	public String runScript(String relativePath, String command) {
		return execute(relativePath, command);
	}

	/**
	 * Runs the script ScriptObject prepared; its value is not needed.
	 */
	public void processResult(String relativePath, String script) {
		execute(relativePath, script);
	}

	/**
	 * Text with embedded scripts, resolved; plain text comes back as it is.
	 */
	public String evaluate(String text) {
		return resolveTemplate(momlContext, callContext, text);
	}

	public String parse(String text) {
		return resolveTemplate(momlContext, callContext, text);
	}

	/**
	 * The numeric value of an expression (0 when it has none).
	 */
	public double evaluateNumber(String expression) {
		return runDouble(momlContext, callContext, expression);
	}

	/**
	 * Opens a page in a container: the page is read and parsed on a new thread and drawn into the
	 * container found (or created) at the target path, relative to the call context.
	 */
	public static void openDocument(CallContext callContext, String url, String target, DownLoadNativeListener listener) {
		MOMLContext ctx = callContext != null ? callContext.getMomlContext() : null;
		if (ctx == null || MOMLMisc.isEmpty(url))
			return;
		// When the resource is missing nothing is opened and no listener is called here.
		InputStream is = ctx.getResFileManager().getResource(url);
		if (is != null) {
			new MOMLRequestUI().requestUIXMLParser(ctx, callContext, url, target, is, listener);
		}
	}

	// ------------------------------------------------------------------ resources and XML

	private String resolve(String path) {
		// Paths are taken relative to the call context's document, not the instance's MOMLContext.
		return MOMLMisc.resolvePath(callContext.getRelativePath(), path);
	}

	/**
	 * The resource at the path (relative to the caller's document), or null; a missing resource
	 * is reported by the ResourceManager.
	 */
	public InputStream openStream(String path) {
		if (momlContext == null || MOMLMisc.isEmpty(path))
			return null;
		return momlContext.getResFileManager().getResource(resolve(path));
	}

	public InputStream openResource(String path) {
		return openStream(path);
	}

	public InputStream openInputStream(String path) {
		return openStream(path);
	}

	private static XMLReader newReader() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace-aware, so handlers get localName; loadThemeSet falls back to qName when it is
		// empty.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// Every external entity or DTD resolves to empty text, so parsing never fetches anything
		// outside the stream.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Parses the XML file at base + path; false (with the error reported) when it cannot be read
	 * or parsed.
	 */
	private boolean parseFile(String url, DefaultHandler handler) {
		if (momlContext == null)
			return false;
		InputStream is = momlContext.getResFileManager().getResource(url);
		if (is == null)
			return false;
		try {
			XMLReader reader = newReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(is));
			return true;
		} catch (Exception e) {
			// A parse failure is reported under "xml.parse" with the URL and message, and the
			// method returns false.
			MOMLError.report(momlContext, "xml.parse", url + ": " + e.getMessage());
			return false;
		} finally {
			// The stream is closed on every path; an error from close is ignored.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The top elements (MOMLElement trees, a MOML wrapper skipped) of the XML file at the path,
	 * taken relative to base; an empty list when it cannot be read.
	 */
	public ArrayList readElements(String base, String path) {
		String url = MOMLMisc.resolvePath(base, path);
		MomlSaxHandler handler = new MomlSaxHandler();
		handler.setSourceFileName(url);
		// Never returns null: a failed read or a handler with no root list gives a new empty list.
		if (!parseFile(url, handler) || handler.getRootElements() == null)
			return new ArrayList();
		return handler.getRootElements();
	}

	public ArrayList parseElements(String base, String path) {
		return readElements(base, path);
	}

	public ArrayList loadElements(String base, String path) {
		return readElements(base, path);
	}

	/**
	 * The THEME items of a theme file (a THEMES block, which may be wrapped in MOML), or null when
	 * it cannot be read.
	 */
	public ThemeSet loadThemeSet(String base, String path) {
		final ThemeSet set = new ThemeSet();
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				String name = MOMLMisc.isNotEmpty(localName) ? localName : qName;
				// Every THEME element, at any depth, passes its attributes to the same ThemeSet,
				// so several THEME elements all go into one set.
				if (name.equals("THEME"))
					set.setAttributes(attributes);
			}
		};
		// null only when the file cannot be read or parsed. A file with no THEME element gives an
		// empty set.
		return parseFile(MOMLMisc.resolvePath(base, path), handler) ? set : null;
	}
}
