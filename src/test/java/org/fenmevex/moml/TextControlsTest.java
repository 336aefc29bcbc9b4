/*
 * Each test loads text/controls.xml into a new view, waits for "root.odd" and settles, then
 * compares the Android widgets with what scripts read and write. run evaluates a script on the
 * root, call runs a page function, and inner returns a control's last child, which is the widget
 * itself. face puts a drawable into a state and returns the bitmap it then shows, so tests can
 * tell the normal, pressed and checked faces apart by identity and check their sizes.
 */
package org.fenmevex.moml;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUIParallaxWindow;
import org.fenmevex.moml.framework.pub.ui.MOMLUIRadioButton;
import org.fenmevex.moml.framework.pub.ui.MOMLUIUnknown;
import org.fenmevex.moml.framework.pub.ui.fileview.FileView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;

/**
 * Labels, buttons, images, check boxes, switches, radio buttons, edit fields and popups on a page
 * designed for 240x400 and shown on 480x800, so every size is doubled.
 */
@RunWith(RobolectricTestRunner.class)
public class TextControlsTest {
	/**
	 * State sets passed to face; the empty set selects the face with no state.
	 */
	private static final int[] PRESSED = { android.R.attr.state_pressed };
	private static final int[] NORMAL = {};

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("text/controls.xml"));
		waitFor(view, "root.odd");
		settle();
		return view;
	}

	private static String run(MOMLView view, String script) {
		return view.getRoot().runScript(script);
	}

	private static String call(MOMLView view, String function) {
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function);
	}

	/** The control's own view (its last child). */
	private static View inner(MOMLView view, String id) throws Exception {
		ViewGroup control = waitFor(view, id);
		// Assumes the widget is added after any other children of the control.
		return control.getChildAt(control.getChildCount() - 1);
	}

	@Test
	public void labelShowsItsTextAndFitsLongTextToItsBox() throws Exception {
		MOMLView view = load();
		TextView label = (TextView) inner(view, "root.lb");
		assertEquals("Hello", label.getText().toString());
		// getTextSize is in pixels.
		assertEquals(20f, label.getTextSize(), 0.01);
		assertEquals(0xffff0000, label.getCurrentTextColor());

		run(view, "root.lb.text='Bye'");
		assertEquals("Bye", label.getText().toString());
		assertEquals("Bye", run(view, "root.lb.text"));

		// fontSize 10 is 20px, minFontSize 4 is 8px: the long text shrinks, not below 8px
		float fitted = ((TextView) inner(view, "root.fit")).getTextSize();
		assertTrue("shrunk: " + fitted, fitted < 20f && fitted >= 8f);
	}

	@Test
	public void clickingAButtonRunsItsOnClick() throws Exception {
		MOMLView view = load();
		View button = inner(view, "root.bt");
		button.performClick();
		button.performClick();
		// Both clicks must reach the page, which counts them.
		assertEquals("2:Hello", call(view, "clicks"));
	}

	/** The face a state list shows in the state. */
	private static Bitmap face(Drawable d, int[] state) {
		// setState must come before getCurrent so the state list picks the face for this state.
		d.setState(state);
		// A wrapper's own current drawable is not the face, so the drawable it wraps is asked
		// instead.
		if (d instanceof DrawableWrapper) {
			d = ((DrawableWrapper) d).getDrawable();
		}
		// Expects the chosen face to be a BitmapDrawable; any other kind fails the cast.
		return ((BitmapDrawable) d.getCurrent()).getBitmap();
	}

	@Test
	public void styleAndShapeButtonsDrawTheirFacesAndPressedFaces() throws Exception {
		MOMLView view = load();
		View style = inner(view, "root.sb");
		Drawable background = style.getBackground();
		// the faces are drawn at the button's size, another one while pressed
		Bitmap normal = face(background, NORMAL);
		// 200 by 60 pixels, the button's size on this screen.
		assertEquals(200, normal.getWidth());
		assertEquals(60, normal.getHeight());
		// Pressing must show a different bitmap object, not the same face again.
		assertNotSame(normal, face(background, PRESSED));
		// the face keeps the button's padding for its text
		Rect padding = new Rect();
		// getPadding returns true only when the drawable defines padding.
		assertTrue(background.getPadding(padding));
		assertEquals(style.getPaddingLeft(), padding.left);
		// "round" sets the effects, which scripts read and change
		assertEquals("gradation:tb|#a0ffffff|#00000000", run(view, "root.sb.overlay5"));
		run(view, "root.sb.overlay1='color:#ff0000'");
		settle();
		assertEquals("color:#ff0000", run(view, "root.sb.overlay1"));
		// Changing an overlay builds a new background drawable instead of altering the old one.
		assertNotSame(background, style.getBackground());

		// shape buttons draw their colours at their size in document units
		Drawable shape = inner(view, "root.shb").getBackground();
		// The shape button's face is 100 pixels wide.
		assertEquals(100, face(shape, NORMAL).getWidth());
		assertNotSame(face(shape, NORMAL), face(shape, PRESSED));
	}

	@Test
	public void imagesShowAFileABase64StreamAndARoundedColour() throws Exception {
		MOMLView view = load();
		Bitmap file = ((BitmapDrawable) inner(view, "root.img").getBackground()).getBitmap();
		assertEquals(8, file.getWidth());

		Bitmap decoded = ((BitmapDrawable) ((ImageView) inner(view, "root.b64")).getDrawable()).getBitmap();
		assertEquals(6, decoded.getWidth());
		assertEquals(3, decoded.getHeight());

		// drawn at the image's size in document units
		Bitmap shape = ((BitmapDrawable) inner(view, "root.shi").getBackground()).getBitmap();
		// 40 by 20 pixels.
		assertEquals(40, shape.getWidth());
		assertEquals(20, shape.getHeight());
	}

	@Test
	public void checkBoxesFollowTapsAndScripts() throws Exception {
		MOMLView view = load();
		CheckBox box = (CheckBox) inner(view, "root.cb");
		box.performClick();
		// onClick runs after the box changed
		assertEquals("true", call(view, "checked"));
		assertEquals("true", run(view, "root.cb.selected"));
		run(view, "root.cb.selected=false");
		assertFalse(box.isChecked());
		box.performClick();
		// A click has checked the box again, so null clearing it shows null counts as not
		// selected.
		run(view, "root.cb.selected=null");
		assertFalse(box.isChecked());

		// a check box with images shows them instead of the Android box
		CheckBox images = (CheckBox) inner(view, "root.icb");
		Drawable button = images.getButtonDrawable();
		Bitmap unchecked = face(button, NORMAL);
		// drawn at the check box's height
		assertEquals(40, unchecked.getHeight());
		// The checked state shows a different bitmap from the unchecked one.
		assertNotSame(unchecked, face(button, new int[] { android.R.attr.state_checked }));
	}

	@Test
	public void switchTurnsByTapAndByDrag() throws Exception {
		MOMLView view = load();
		ViewGroup frame = (ViewGroup) inner(view, "root.sw");
		// Touches go to the frame's third child.
		View touch = frame.getChildAt(2);
		long t = SystemClock.uptimeMillis();

		// Down and up at the same point is a tap, which turns the switch on.
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 20, 0));
		assertEquals("true", run(view, "root.sw.selected"));
		assertEquals("true", call(view, "switched"));

		// dragged most of the way to the off side, it lands there on release
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 20, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 20, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 20, 0));
		assertEquals("false", run(view, "root.sw.selected"));
		assertEquals("false", call(view, "switched"));

		// dragged only a little, it springs back and nothing changes
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 20, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 20, 0));
		assertEquals("false", run(view, "root.sw.selected"));
	}

	@Test
	public void radioGroupKeepsOneChoice() throws Exception {
		MOMLView view = load();
		RadioButton a = (RadioButton) inner(view, "root.r1");
		RadioButton b = (RadioButton) inner(view, "root.r2");
		RadioButton c = (RadioButton) inner(view, "root.r3");
		// r1 starts checked.
		assertTrue(a.isChecked());

		b.performClick();
		assertFalse(a.isChecked());
		assertTrue(b.isChecked());
		assertEquals("B", call(view, "picked"));

		run(view, "root.r3.selected=true");
		// Selecting from a script clears the other buttons in the group as a tap does.
		assertFalse(b.isChecked());
		assertTrue(c.isChecked());
		assertEquals("false", run(view, "root.r2.selected"));
	}

	@Test
	public void radioLeavingItsGroupMovesTheOthersUp() throws Exception {
		MOMLView view = load();
		((MOMLUIRadioButton) waitFor(view, "root.r1")).remove();
		RadioButton b = (RadioButton) inner(view, "root.r2");
		RadioButton c = (RadioButton) inner(view, "root.r3");

		run(view, "root.r3.selected=true");
		assertTrue(c.isChecked());
		run(view, "root.r2.selected=true");
		assertTrue(b.isChecked());
		assertFalse(c.isChecked());
	}

	@Test
	public void editFieldGivesTypedTextToScriptsAndRunsOnReturnKey() throws Exception {
		MOMLView view = load();
		EditText edit = (EditText) inner(view, "root.ed");
		assertEquals("name", edit.getHint().toString());

		// Seven characters are appended, and the length limit keeps only the first five.
		edit.getText().append("abcdefg");
		// maxLength 5
		assertEquals("abcde", edit.getText().toString());
		assertEquals("abcde", run(view, "root.ed.text"));

		// The DONE editor action runs the page's handler, which stores the field's text for
		// entered to return.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("abcde", call(view, "entered"));

		run(view, "root.ed.text='xy'");
		assertEquals("xy", edit.getText().toString());
	}

	@Test
	public void popupOpensAndTheBackKeyClosesIt() throws Exception {
		MOMLView view = load();
		// open loads popup.xml as a child named "dlg", so its controls are reached under
		// "root.dlg".
		run(view, "root.open('popup.xml', 'dlg')");
		TextView message = (TextView) inner(view, "root.dlg.pop.msg");
		assertEquals("Sure?", message.getText().toString());
		assertEquals(View.VISIBLE, waitFor(view, "root.dlg.pop").getVisibility());

		// relayKeyEvent returning true means the back key was consumed.
		assertTrue(view.relayKeyEvent(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle();
		// Closing removes the popup from the tree, which is what lets the same name open again
		// below.
		assertNull(view.findUIObject("root.dlg"));

		// it opens again
		run(view, "root.open('popup.xml', 'dlg')");
		assertNotNull(waitFor(view, "root.dlg.pop"));
	}

	@Test
	public void elementNamesMakeTheirControlsAndUnknownOnesAPlaceholder() throws Exception {
		MOMLView view = load();
		assertTrue(waitFor(view, "root.px") instanceof MOMLUIParallaxWindow);
		assertTrue(waitFor(view, "root.fv") instanceof FileView);
		MOMLUIFrameLayout odd = waitFor(view, "root.odd");
		assertTrue(odd instanceof MOMLUIUnknown);
		// The placeholder's text names the unknown element and its id.
		TextView placeholder = (TextView) odd.getChildAt(odd.getChildCount() - 1);
		assertEquals("Unknown: <WIBBLE> odd", placeholder.getText().toString());
	}
}
