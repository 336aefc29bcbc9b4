/*
 * Stores the style settings of one effect button and renders them as a two-state background. Every
 * setter except the two image setters records its value and calls changed(), which posts at most
 * one button.refresh(). buildBackgroundDrawable draws a normal bitmap and a pressed bitmap with
 * drawFace and wraps them in a state list. drawFace layers the image, overlays, gloss and border
 * inside the clip path from shapePath. nameOf, argsOf, insetOf and overlayDrawable read the
 * attribute strings.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;

import java.util.Locale;

import org.fenmevex.moml.framework.pub.ui.MOMLUIEffectButton;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The effects of a style button (MOMLUIEffectButton) and the background they make. The
 * background is drawn at the button's size, once as it is and once pressed, in this order:
 *
 * - the default image (the pressed image when pressed; without one, the default image darkened),
 *   stretched over the button;
 * - overlays 1 to 5, each inside its padding (paddingN: "a" for all edges, "h,v" or "l,t,r,b"):
 *   "gradation:" and a gradient as ShapeDrawer reads it ("gradation:bt|#00000000|#50000000"),
 *   "color:" and a colour (or the colour alone), or "image:stripe", thin light diagonal stripes;
 * - the gloss ("true"): a light shine fading down over the upper half;
 * - the border: "emboss" (light upper-left edge, dark lower-right edge), "engrave" (the other way
 *   round), "line" or "line(colour,width)", or "none".
 *
 * All of it is cut to the shape: "rect", "roundRect(radius)" or "oval". A rounding value ("r" or
 * "tl,tr,br,bl") gives the corner radii instead of the shape's. Sizes are in document units,
 * scaled by the rate given to buildBackgroundDrawable.
 */
public final class EffectManager {
	private MOMLUIEffectButton button;
	private Drawable defaultImage;
	private Drawable pressedImage;
	/**
	 * Slots 0 to 4 hold overlays 1 to 5; each slot is drawn with the padding in the same slot of
	 * paddings.
	 */
	private String[] overlays = new String[5];
	private String[] paddings = new String[5];
	private String shape = "rect";
	private String rounding;
	private String borderStyle = "none";
	private String glossEffect = "false";
	/**
	 * True while a refresh is posted and has not yet run, so a burst of setter calls posts only
	 * one refresh.
	 */
	private boolean refreshPosted;

	public EffectManager(MOMLUIEffectButton button) {
		this.button = button;
	}

	//--------------------------------------------------------------------------------
	// settings
	//--------------------------------------------------------------------------------

	/**
	 * A setting changed: a button already laid out draws its background again, once for all the
	 * changes of one script or attribute pass.
	 */
	private void changed() {
		// A layout width or height of zero or below, which includes the MATCH_PARENT and
		// WRAP_CONTENT constants, means the button has no fixed pixel size, so nothing is posted.
		if (refreshPosted || button.getLayoutParams() == null || button.getLayoutParams().width <= 0
				|| button.getLayoutParams().height <= 0) {
			return;
		}
		refreshPosted = true;
		button.post(new Runnable() {
			@Override
			public void run() {
				// The flag is reset before the refresh, so a setting changed during the refresh
				// posts a new one.
				refreshPosted = false;
				// The button may have lost its layout params between posting and running, and then
				// it is not refreshed.
				if (button.getLayoutParams() != null) {
					button.refresh();
				}
			}
		});
	}

	/**
	 * Unlike the other setters, the image setters do not post a refresh; a new image is used at
	 * the next build.
	 */
	public void setDefaultImage(Drawable image) {
		defaultImage = image;
	}

	public void setPressedImage(Drawable image) {
		pressedImage = image;
	}

	private void setOverlay(int index, String value) {
		overlays[index] = value;
		changed();
	}

	private void setPadding(int index, String value) {
		paddings[index] = value;
		changed();
	}

	public void setOverlay1(String value) { setOverlay(0, value); }
	public void setOverlay2(String value) { setOverlay(1, value); }
	public void setOverlay3(String value) { setOverlay(2, value); }
	public void setOverlay4(String value) { setOverlay(3, value); }
	public void setOverlay5(String value) { setOverlay(4, value); }

	public String getOverlay1() { return overlays[0]; }
	public String getOverlay2() { return overlays[1]; }
	public String getOverlay3() { return overlays[2]; }
	public String getOverlay4() { return overlays[3]; }
	public String getOverlay5() { return overlays[4]; }

	public void setPadding1(String value) { setPadding(0, value); }
	public void setPadding2(String value) { setPadding(1, value); }
	public void setPadding3(String value) { setPadding(2, value); }
	public void setPadding4(String value) { setPadding(3, value); }
	public void setPadding5(String value) { setPadding(4, value); }

	public void setShape(String value) {
		shape = value;
		changed();
	}

	public String getShape() {
		return shape;
	}

	public void setRounding(String value) {
		rounding = value;
		changed();
	}

	public String getRoundingValue() {
		return rounding;
	}

	public void setBorderStyle(String value) {
		borderStyle = value;
		changed();
	}

	public String getBorderStyle() {
		return borderStyle;
	}

	public void setGlossEffect(String value) {
		glossEffect = value;
		changed();
	}

	public String getGlossEffect() {
		return glossEffect;
	}

	//--------------------------------------------------------------------------------
	// drawing
	//--------------------------------------------------------------------------------

	/**
	 * The background for a button of width x height pixels: the default face, and the pressed
	 * face while pressed. Its padding is the given one, so the button's text keeps its padding.
	 * Null for an empty size.
	 */
	public Drawable buildBackgroundDrawable(int width, int height, float rate, Rect defaultPadding) {
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap normal = drawFace(defaultImage, false, width, height, rate);
		// A pressed image is drawn as it is. Without one, the pressed face is the default image
		// darkened. With no images at all, both faces hold only overlays, gloss and border.
		Bitmap pressed = pressedImage != null ? drawFace(pressedImage, false, width, height, rate)
				: drawFace(defaultImage, true, width, height, rate);

		// The padding is copied, so later changes to the caller's Rect do not reach the drawable.
		final Rect padding = new Rect(defaultPadding);
		// getPadding always reports the copied padding and returns true, whatever the wrapped
		// state list would report.
		return new DrawableWrapper(ShapeDrawer.createStateListDrawable(normal, pressed)) {
			@Override
			public boolean getPadding(Rect out) {
				out.set(padding);
				return true;
			}
		};
	}

	private Bitmap drawFace(Drawable image, boolean darken, int width, int height, float rate) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path outline = shapePath(width, height, rate);

		canvas.save();
		// Everything up to the final restore is clipped to the shape, which also crops the
		// stretched image to an oval or to rounded corners.
		canvas.clipPath(outline);

		if (image != null) {
			image.setBounds(0, 0, width, height);
			if (darken) {
				// Each channel at 80%, as a button darkens an image it has no pressed image for.
				Paint layer = new Paint();
				layer.setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000001));
				// The colour filter applies when the layer is composited back at restore, so the
				// image is darkened as it was drawn.
				canvas.saveLayer(null, layer);
				image.draw(canvas);
				canvas.restore();
			} else {
				image.draw(canvas);
			}
		}

		// Overlays are drawn in slot order, so overlay 5 lies over overlay 1. Empty or unknown
		// values are skipped.
		for (int i = 0; i < overlays.length; i++) {
			Drawable overlay = overlayDrawable(overlays[i], rate);
			if (overlay != null) {
				Rect inset = insetOf(paddings[i], rate);
				// For example, padding "1,2,3,4" at rate 2 on a 100 x 40 face gives bounds (2, 4,
				// 94, 32).
				overlay.setBounds(inset.left, inset.top, width - inset.right, height - inset.bottom);
				overlay.draw(canvas);
			}
		}

		if (MOMLMisc.isTrue(glossEffect)) {
			Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The shine covers only the top half; nothing is drawn below it.
			gloss.setShader(new LinearGradient(0, 0, 0, height / 2f, 0x90FFFFFF, 0x20FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, width, height / 2f, gloss);
		}

		// The border is drawn last, so it lies over the overlays and gloss while still inside the
		// clip.
		drawBorder(canvas, outline, rate);
		canvas.restore();
		return bitmap;
	}

	/** The name of a value such as "roundRect(20)" ("roundRect"), lower case. */
	private static String nameOf(String value) {
		int open = value.indexOf('(');
		return (open >= 0 ? value.substring(0, open) : value).trim().toLowerCase(Locale.US);
	}

	/** The arguments of a value such as "line(#ff0000,2)"; none without parentheses. */
	private static String[] argsOf(String value) {
		int open = value.indexOf('(');
		int close = value.lastIndexOf(')');
		// A value without an opening parenthesis, or with the closing one before it, has no
		// arguments; "line()" also has none.
		if (open < 0 || close < open) {
			return new String[0];
		}
		String inner = value.substring(open + 1, close).trim();
		return inner.length() == 0 ? new String[0] : MOMLMisc.splitValues(inner);
	}

	private Path shapePath(int width, int height, float rate) {
		Path path = new Path();
		RectF bounds = new RectF(0, 0, width, height);
		// A null shape counts as a rectangle.
		String name = shape != null ? nameOf(shape) : "rect";

		// An oval ignores any rounding value.
		if (name.equals("oval")) {
			path.addOval(bounds, Path.Direction.CW);
			return path;
		}

		String[] radii = new String[0];
		// A rounding value takes precedence over the shape's own radius, and it also rounds a
		// plain "rect".
		if (MOMLMisc.isNotEmpty(rounding)) {
			radii = MOMLMisc.splitValues(rounding);
		} else if (name.equals("roundrect")) {
			radii = argsOf(shape);
		}
		float[] corners = new float[8];
		for (int i = 0; i < 4; i++) {
			// One value rounds every corner; four give top-left, top-right, bottom-right and
			// bottom-left.
			String r = radii.length == 4 ? radii[i] : (radii.length > 0 ? radii[0] : "0");
			// Two or three values act like one, since only the first is used. Each corner gets
			// equal x and y radii, so "roundRect(10)" at rate 1.5 gives 15 pixels on every corner.
			corners[i * 2] = corners[i * 2 + 1] = MOMLMisc.toFloat(r) * rate;
		}
		path.addRoundRect(bounds, corners, Path.Direction.CW);
		return path;
	}

	private static Rect insetOf(String padding, float rate) {
		String[] edges = MOMLMisc.splitPaddings(padding);
		// When splitPaddings gives null, the overlay fills the whole face.
		if (edges == null) {
			return new Rect();
		}
		// Edges are scaled and then truncated, so 1.5 units at rate 1.5 give 2 pixels.
		return new Rect((int) (MOMLMisc.toFloat(edges[0]) * rate), (int) (MOMLMisc.toFloat(edges[1]) * rate),
				(int) (MOMLMisc.toFloat(edges[2]) * rate), (int) (MOMLMisc.toFloat(edges[3]) * rate));
	}

	private Drawable overlayDrawable(String overlay, float rate) {
		if (MOMLMisc.isEmpty(overlay)) {
			return null;
		}
		String value = overlay.trim();
		if (value.startsWith("gradation:")) {
			// The text after the prefix goes to ShapeDrawer unchanged.
			return ShapeDrawer.createGradientDrawable(null, value.substring("gradation:".length()));
		}
		// The "color:" prefix is optional; a bare colour gets the same solid fill.
		if (value.startsWith("color:")) {
			value = value.substring("color:".length()).trim();
		}
		if (MOMLColor.isColor(value)) {
			GradientDrawable fill = new GradientDrawable();
			fill.setColor(MOMLColor.parseColor(value));
			return fill;
		}
		if (value.equals("image:stripe")) {
			return stripes(rate);
		}
		// Any other text draws nothing.
		return null;
	}

	/** Light diagonal lines, one in every 4 document units, repeated over the area. */
	private Drawable stripes(float rate) {
		// The tile is at least 2 pixels wide: rate 1 gives 4 and rate 0.3 gives 2.
		int step = Math.max(2, Math.round(4 * rate));
		Bitmap tile = Bitmap.createBitmap(step, step, Bitmap.Config.ARGB_8888);
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setColor(0x30FFFFFF);
		line.setStrokeWidth(Math.max(1, rate));
		// The line runs from the bottom-left to the top-right corner of the tile, so neighbouring
		// tiles join into continuous diagonals.
		new Canvas(tile).drawLine(0, step, step, 0, line);
		BitmapDrawable drawable = new BitmapDrawable(button.getResources(), tile);
		// Setting the target density to the bitmap's own density keeps the tile from being
		// rescaled for the screen.
		drawable.setTargetDensity(tile.getDensity());
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	private void drawBorder(Canvas canvas, Path outline, float rate) {
		if (borderStyle == null) {
			return;
		}
		// "none" and any unknown name match no branch, so no border is drawn.
		String name = nameOf(borderStyle);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		if (name.equals("emboss") || name.equals("engrave")) {
			// The outline is stroked twice, shifted inwards: the canvas is cut to the shape, so
			// one stroke shows along the upper-left edge and the other along the lower-right.
			float width = Math.max(1, 2 * rate);
			boolean emboss = name.equals("emboss");
			// At rate 1 the offset is 2 pixels and the stroke 4 pixels, so each band runs from the
			// edge to 4 pixels inside it.
			paint.setStrokeWidth(width * 2);

			paint.setColor(emboss ? 0x80FFFFFF : 0x80000000);
			canvas.save();
			canvas.translate(width, width);
			canvas.drawPath(outline, paint);
			canvas.restore();

			paint.setColor(emboss ? 0x80000000 : 0x80FFFFFF);
			canvas.save();
			canvas.translate(-width, -width);
			canvas.drawPath(outline, paint);
			canvas.restore();
		} else if (name.equals("line")) {
			String[] args = argsOf(borderStyle);
			int color = args.length > 0 && MOMLColor.isColor(args[0]) ? MOMLColor.parseColor(args[0]) : Color.BLACK;
			// The width is raised to at least one document unit before scaling, so
			// "line(#ff0000,2)" at rate 1.5 gives a 3-pixel visible line. A missing or non-colour
			// first argument gives black.
			float width = (args.length > 1 ? Math.max(1, MOMLMisc.toFloat(args[1])) : 1) * rate;
			paint.setColor(color);
			// Half of the stroke lies outside the shape and is cut off.
			paint.setStrokeWidth(width * 2);
			canvas.drawPath(outline, paint);
		}
	}
}
