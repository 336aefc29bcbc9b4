/*
 * Static helpers turn gradient strings into GradientDrawables, and drawables into bitmaps and
 * pressed/default state lists. The instance methods need the context for screen density: they copy
 * a bitmap into a new one clipped to a rounded rectangle and tinted by a ColorMatrix.
 * roundDrawable first renders the drawable to a bitmap and then goes through roundBitmap, so both
 * share one rounding and filter path.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.Locale;

import org.fenmevex.moml.framework.pub.util.MOMLColor;

/**
 * Draws the faces of shape buttons and shape images: colour gradients, and images with rounded
 * corners and a colour filter.
 *
 * A gradient is a list of colours and at most one direction, separated by '|' or ',': "tb" (top
 * to bottom, the default), "bt", "lr", "rl", "tlbr", "brtl", "trbl" or "bltr". One colour gives
 * a plain fill.
 *
 * Rounding takes a radius in dp and four flags ("true"/"false") for the top-left, top-right,
 * bottom-right and bottom-left corners. Filters: "gray", "sepia", "invert", "bright" and "dark";
 * null or another name draws the colours as they are.
 */
public final class ShapeDrawer {
	/**
	 * Parallel to ORIENTATIONS: the direction at index i selects the orientation at the same
	 * index, so both lists must keep the same order.
	 */
	private static final String[] DIRECTIONS = { "tb", "bt", "lr", "rl", "tlbr", "brtl", "trbl", "bltr" };
	private static final GradientDrawable.Orientation[] ORIENTATIONS = {
		GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.BOTTOM_TOP,
		GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.RIGHT_LEFT,
		GradientDrawable.Orientation.TL_BR, GradientDrawable.Orientation.BR_TL,
		GradientDrawable.Orientation.TR_BL, GradientDrawable.Orientation.BL_TR,
	};

	private Context context;

	public ShapeDrawer(Context context) {
		this.context = context;
	}

	/**
	 * The gradient from the colour (null for none) through the colours of the gradient value,
	 * in its direction: "#ff0000" with "#0000ff" runs from red at the top to blue at the bottom,
	 * and null with "lr|#000000|#ffffff" from black at the left to white at the right. Values that
	 * are no colour are skipped; with no colour at all the drawable is transparent.
	 */
	public static GradientDrawable createGradientDrawable(String color, String gradient) {
		ArrayList colors = new ArrayList();
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

		// The colour goes first so it starts the gradient; a null part gives an empty item, which
		// is skipped below.
		String all = (color != null ? color : "") + "|" + (gradient != null ? gradient : "");
		String[] items = all.split("[|,]");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() == 0) {
				continue;
			}
			// Directions are checked before colours, and the last one wins: "#ff0000" with
			// "bt,#00ff00" gives the items "#ff0000", "bt" and "#00ff00", so red to green from
			// bottom to top.
			int direction = indexOfDirection(item);
			if (direction >= 0) {
				orientation = ORIENTATIONS[direction];
			} else if (MOMLColor.isColor(item)) {
				colors.add(Integer.valueOf(MOMLColor.parseColor(item)));
			}
		}

		GradientDrawable drawable = new GradientDrawable();
		drawable.setOrientation(orientation);
		// One colour goes to setColor as a solid fill; two or more become the gradient stops in
		// list order.
		if (colors.size() == 1) {
			drawable.setColor(((Integer) colors.get(0)).intValue());
		} else if (colors.size() > 1) {
			int[] values = new int[colors.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = ((Integer) colors.get(i)).intValue();
			}
			drawable.setColors(values);
		}
		return drawable;
	}

	private static int indexOfDirection(String item) {
		String lower = item.toLowerCase(Locale.US);
		for (int i = 0; i < DIRECTIONS.length; i++) {
			if (DIRECTIONS[i].equals(lower)) {
				return i;
			}
		}
		return -1;
	}

	/** The drawable drawn over a bitmap of the size (at least 1x1). */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// Bitmap.createBitmap rejects a width or height of 0, so an empty size becomes 1.
		width = Math.max(1, width);
		height = Math.max(1, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A null drawable leaves the bitmap transparent.
		if (drawable != null) {
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/** The default bitmap, and the pressed one while pressed. */
	public static StateListDrawable createStateListDrawable(Bitmap defaultBitmap, Bitmap pressedBitmap) {
		// The bitmaps become drawables with no Resources; toDrawable sets their density itself.
		return ButtonStateFactory.createStateDrawable(toDrawable(null, defaultBitmap), toDrawable(null, pressedBitmap));
	}

	private static BitmapDrawable toDrawable(Resources res, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		// Measured in the bitmap's own pixels, whatever the screen density.
		drawable.setTargetDensity(bitmap.getDensity());
		return drawable;
	}

	/**
	 * A copy of the bitmap, of its size, with the flagged corners cut round by the radius and the
	 * filter applied. A radius of 0 or no number keeps the corners square.
	 */
	public Bitmap roundBitmap(Bitmap bitmap, String radius, String[] corners, String filterType) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The radius is in dp: "8" at density 2 gives 16 pixels.
		float r = parseRadius(radius) * context.getResources().getDisplayMetrics().density;

		float[] radii = new float[8];
		for (int i = 0; i < 4; i++) {
			// A corner is rounded unless its flag reads "false" in any case, so a null array or
			// missing flags round every corner.
			boolean round = corners == null || i >= corners.length || !"false".equalsIgnoreCase(corners[i].trim());
			// Path.addRoundRect takes an x and a y radius per corner, in the order top-left,
			// top-right, bottom-right, bottom-left; both get the same value.
			radii[i * 2] = radii[i * 2 + 1] = round ? r : 0;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The shader and the path have the bitmap's size, so filling the path paints the image
		// clipped to the rounded shape, with anti-aliased edges.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		ColorMatrix matrix = filterMatrix(filterType);
		if (matrix != null) {
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		}

		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), radii, Path.Direction.CW);
		canvas.drawPath(path, paint);
		return output;
	}

	/**
	 * The drawable as a rounded, filtered bitmap drawable of its own size (its bounds when it has
	 * none, such as a colour).
	 */
	public Drawable roundDrawable(Drawable drawable, String radius, String[] corners, String filterType) {
		if (drawable == null) {
			return null;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// A drawable with no intrinsic size, such as a ColorDrawable, which reports -1, is drawn
		// at its bounds; empty bounds end as 1x1 in drawableToBitmap.
		if (width <= 0 || height <= 0) {
			width = drawable.getBounds().width();
			height = drawable.getBounds().height();
		}
		// drawableToBitmap also sets the drawable's bounds to this size.
		Bitmap bitmap = drawableToBitmap(drawable, width, height);
		return toDrawable(context.getResources(), roundBitmap(bitmap, radius, corners, filterType));
	}

	private static float parseRadius(String radius) {
		if (radius == null) {
			return 0;
		}
		try {
			// Spaces are trimmed and negative values become 0: " 6.5 " gives 6.5, while "-3" and
			// "abc" give 0.
			return Math.max(0, Float.parseFloat(radius.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static ColorMatrix filterMatrix(String filterType) {
		if (filterType == null) {
			return null;
		}
		// Names are matched after trimming and in lower case, so " Gray " selects the grey filter.
		String name = filterType.trim().toLowerCase(Locale.US);
		ColorMatrix matrix = new ColorMatrix();
		if (name.equals("gray")) {
			matrix.setSaturation(0);
		} else if (name.equals("sepia")) {
			// Grey comes first, then the tint scales green and blue down: a grey of 200 ends as
			// 200, 190, 164.
			matrix.setSaturation(0);
			ColorMatrix tint = new ColorMatrix();
			tint.setScale(1f, 0.95f, 0.82f, 1f);
			matrix.postConcat(tint);
		} else if (name.equals("invert")) {
			// Each colour channel becomes 255 minus itself and alpha is kept: 30 becomes 225.
			matrix.set(new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 });
		} else if (name.equals("bright")) {
			// Channels are scaled by 1.25 with alpha kept; results above 255 are clamped, so 220
			// gives 255.
			matrix.setScale(1.25f, 1.25f, 1.25f, 1f);
		} else if (name.equals("dark")) {
			// Scaled by 0.75: 200 becomes 150.
			matrix.setScale(0.75f, 0.75f, 0.75f, 1f);
		} else {
			return null;
		}
		return matrix;
	}
}
