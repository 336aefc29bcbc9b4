/*
 * Sets both paints up once from the one colour: the line paint strokes at lineWidth and the dot
 * paint fills. The points list starts empty for callers to fill, and a null title is stored as
 * empty.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * A data group of a chart: its title, colour and values, with the paints its line and dots are
 * drawn with.
 */
public final class ChartSeries {
	public final String title;
	public final int color;
	public final ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChartSeries(String title, int color, float lineWidth) {
		this.title = title != null ? title : "";
		this.color = color;
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);
		dotPaint.setColor(color);
		dotPaint.setStyle(Paint.Style.FILL);
	}
}
