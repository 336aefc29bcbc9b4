/*
 * Loads script/page.xml into a fresh view for each test and checks the script language: loops and
 * conditions in functions, variable scope, operators, paths into view members, expressions in
 * layout attributes and error reporting. load registers a handler on "root" before the page loads.
 * The handler records every event name and its arguments in events, answers "clicked" with "ok"
 * plus the second argument, and passes other events on to DefaultUIObjectHandler. events is an
 * instance field, so it starts empty in every test.
 */
package org.fenmevex.moml;

import org.fenmevex.moml.component.DefaultUIObjectHandler;
import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLUIObject;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScriptRuntimeTest {

	private final ArrayList<String> events = new ArrayList<String>();

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		// The handler is added before loadUrl so that events raised while loading are caught too.
		view.addUIObjectHandler("root", new DefaultUIObjectHandler() {
			@Override
			public String onEvent(MOMLUIObject obj, String en, String... args) {
				events.add(en + Arrays.toString(args));
				// Assumes a "clicked" event always carries at least two arguments; args[1] arrives
				// as text such as "2.0".
				return "clicked".equals(en) ? "ok" + args[1] : super.onEvent(obj, en, args);
			}
		});
		view.loadUrl(url("script/page.xml"));
		waitFor(view, "root.btn");
		return view;
	}

	@Test
	public void functionsWithLoopAndConditionReturnTheirValue() throws Exception {
		MOMLView view = load();
		MOMLUIObject root = view.getRoot();
		assertEquals("1+3+4 with 2 skipped and 5 breaking", "8", MOMLHelper.runFunction(root, "function.root.sum", 9));
		assertEquals("big", MOMLHelper.runFunction(root, "function.root.classify", 11));
		assertEquals("small!", MOMLHelper.runFunction(root, "function.root.classify", 3));
		assertEquals("huge!", MOMLHelper.runFunction(root, "function.root.classify", 101));
		assertEquals("16", MOMLHelper.runFunction(root, "function.root.twice", 9));
		// a function's variables live in its own local table
		assertEquals("", root.runScript("total"));
	}

	@Test
	public void userVariableSetFromJavaIsReadByScripts() throws Exception {
		MOMLView view = load();
		// The "userVariable." path sets a page-wide variable, which greet then reads alongside its
		// own argument.
		MOMLHelper.setAttribute(view.getRoot(), "userVariable.v", "there");
		assertEquals("hi you there", MOMLHelper.runFunction(view.getRoot(), "function.root.greet", "you"));
	}

	@Test
	public void onClickFiresEventToHandlerAndGetsItsValue() throws Exception {
		MOMLView view = load();
		MOMLUIFrameLayout btn = waitFor(view, "root.btn");
		btn.performClick();
		btn.performClick();
		// settle lets the click scripts and their events finish before events is inspected.
		settle();
		// script numbers reach Java as Double
		assertTrue(events.toString(), events.contains("clicked[a, 2.0]"));
		// lastReply returns what the handler answered: "ok" joined with args[1], which is "2.0",
		// gives "ok2.0".
		assertEquals("ok2.0", MOMLHelper.runFunction(view.getRoot(), "function.root.lastReply"));
	}

	@Test
	public void operatorsFollowTheLanguageRules() throws Exception {
		MOMLUIObject root = load().getRoot();
		// Each pair is an expression and its expected text; c[0] is used as the assertion message
		// so a failure names the expression.
		String[][] cases = {
				{ "1+2*3", "7" }, { "(1+2)*3", "9" }, { "7%4", "3" }, { "10/4", "2.5" }, { "-2+5", "3" },
				{ "'2'+3", "5" }, { "'a'+1", "a1" }, // numeric text adds, other text joins
				{ "3>2", "true" }, { "2>=3", "false" }, { "'a'!='b'", "true" }, { "!0", "true" },
				{ "0||'z'", "z" }, { "'y'&&0", "0" }, // the deciding operand
				{ "'it\\'s'", "it's" }, { "x=3; x*2", "6" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], root.runScript(c[0]));
		}
	}

	@Test
	public void pathsReachViewMembers() throws Exception {
		MOMLView view = load();
		// Script reads give the size the page declared, not the pixels on screen.
		assertEquals("design units", "100", view.getRoot().runScript("root.btn.width"));
		MOMLHelper.setAttribute(view.getRoot(), "root.btn.width", 60);
		settle();
		// On this screen, 60 design units are laid out as 120 pixels.
		assertEquals(120, bounds(view, waitFor(view, "root.btn"))[2]);
	}

	@Test
	public void expressionsInLayoutAttributesAreEvaluated() throws Exception {
		MOMLView view = load();
		int[] b = bounds(view, waitFor(view, "root.box"));
		// Left and width come out as 48 and 240 pixels, so the attribute expressions were
		// evaluated before layout.
		assertEquals(48, b[0]);
		assertEquals(240, b[2]);
	}

	@Test
	public void scriptErrorIsReportedAndTheFunctionGoesOn() throws Exception {
		MOMLView view = load();
		// Returning "after" shows the function kept running past the statement with the syntax
		// error.
		assertEquals("after", MOMLHelper.runFunction(view.getRoot(), "function.root.broken"));
		// The error dialog is posted, so the looper is idled before reading it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("error dialog", dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("[script.syntax]"));
	}
}
