/*
 * An Android button view that hands each measure, size change and text change to its
 * MOMLUIButton's font-fit processor after the standard handling has run, so the processor works on
 * the sizes and text the button has just taken.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.widget.Button;

import org.fenmevex.moml.framework.pub.ui.FontFitViewProcessor;
import org.fenmevex.moml.framework.pub.ui.MOMLUIButton;

/**
 * The view of a button. A button is a label, so, as LabelTextView does for a label, it gives the
 * button its font fit and tells it of every measure, size change and text change.
 */
public class ButtonView extends Button {
	private MOMLUIButton button;

	public ButtonView(MOMLUIButton button, Context context) {
		super(context);
		this.button = button;
		// The processor is created here and stored on the button; fontFit reads it back from the
		// button on every call.
		button.setFontFit(new FontFitViewProcessor(button));
	}

	/** Null while the Button constructor runs, before the button is known. */
	private FontFitViewProcessor fontFit() {
		return button != null ? button.getFontFit() : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first, so the measured size already exists when the processor adjusts the
		// font.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (fontFit() != null) {
			fontFit().measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fontFit() != null) {
			fontFit().onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (fontFit() != null) {
			fontFit().onTextChanged(text, start, before, after);
		}
	}
}
