/*
 * A TextView that passes its measure, size-change and text-change callbacks to the label's
 * FontFitViewProcessor, each after the base class has handled it. The constructor installs a new
 * processor on the label. The view reads the processor back through the label every time, so a
 * processor set on the label later is the one used.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.ui.FontFitViewProcessor;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;

/**
 * The text view of a label. It gives the label its font fit (FontFitViewProcessor) and tells it
 * of every measure, size change and text change, so the text size is fitted to the label's area
 * between minFontSize and fontSize.
 */
public class LabelTextView extends TextView {
	private MOMLUILabel label;

	public LabelTextView(MOMLUILabel label, Context context) {
		super(context);
		this.label = label;
		// Installed after super(context) returns, so callbacks fired inside the TextView
		// constructor find no label and are skipped.
		label.setFontFit(new FontFitViewProcessor(label));
	}

	/** Null while the TextView constructor runs, before the label is known. */
	private FontFitViewProcessor fontFit() {
		return label != null ? label.getFontFit() : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each override calls super first, so the processor works from the size and text the
		// TextView has already applied.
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
