/*
 * onDraw sums each series into one slice value and stops when the total is not positive. It then
 * lays out a circle, or in depth mode 1 a flattened oval raised by half the wall height. Start
 * angles use the full slice sizes while sweeps are scaled by each series' animation progress, so a
 * slice that is still opening never moves the others. The wall, the slices and the value labels
 * are drawn in that order.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Pie chart: one slice for each series, as large as the sum of its values (gaps and values
 * below 0 count as nothing) and in the series colour, clockwise from the top. The slices sweep
 * open one after another as the animation runs. In depth mode 1 the pie is tilted, half as high
 * as it is wide, and stands on a darker side wall.
 */
public final class PieChartView extends BaseChartView {

	/** Height of a tilted pie to its width. */
	private static final float TILT = 0.5f;
	/** Height of the side wall to the radius. */
	private static final float WALL = 0.15f;

	public PieChartView(Context context) {
		super(context);
		// A pie has no axes and no group titles under it.
		hideAxis();
		setLabelMode(0);
	}

	protected final void onDraw(Canvas canvas) {
		float textSize = computeTextSize();
		this.paints.primary.setTextSize(textSize);
		this.paints.secondary.setTextSize(textSize);

		RectF plotRect = new RectF();
		RectF labelRect = new RectF();
		RectF axisRect = new RectF();
		computeRects(plotRect, labelRect, axisRect);

		drawFrame(canvas, labelRect);
		drawLegend(canvas, plotRect);

		int sliceSize = this.series.size();
		float[] values = new float[sliceSize];
		float total = 0;
		for (int i = 0; i < sliceSize; i++) {
			ArrayList<ChartPoint> points = this.series.get(i).points;
			for (int j = 0; j < points.size(); j++) {
				if (points.get(j).value > 0)
					values[i] += points.get(j).value;
			}
			total += values[i];
		}
		if (total <= 0)
			return;

		boolean tilted = this.depthMode == 1;
		// A tilted pie needs about (TILT + WALL) * 2 * rx of height, so the height is divided by
		// 0.65 first. In a 400 by 260 plot, rx = min(400, 400) / 2 = 200, ry = 100 and wall = 30.
		float rx = Math.min(plotRect.width(), tilted ? plotRect.height() / (TILT + WALL) : plotRect.height()) / 2;
		float ry = tilted ? rx * TILT : rx;
		float wall = tilted ? rx * WALL : 0;
		float cx = plotRect.centerX();
		// Raising the centre by half the wall keeps the oval and its wall centred in the plot
		// together.
		float cy = plotRect.centerY() - wall / 2;
		RectF oval = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);

		float[] starts = new float[sliceSize];
		float[] sweeps = new float[sliceSize];
		float start = -90;
		for (int i = 0; i < sliceSize; i++) {
			starts[i] = start;
			// Values 30 and 10 give slices of 270 and 90 degrees, starting at -90 and at 180. At
			// progress 0.5 the first slice sweeps 135 degrees.
			sweeps[i] = 360 * values[i] / total * getAnimatedProgress(i);
			start += 360 * values[i] / total;
		}

		// The wall shows only under the front half of the pie (0 to 180 degrees), and is drawn
		// first so the slices cover its top edge.
		if (wall > 0) {
			RectF lower = new RectF(oval);
			lower.offset(0, wall);
			Path side = new Path();
			for (int i = 0; i < sliceSize; i++) {
				// Canvas angles grow clockwise from the right, so 0 to 180 is the lower, front
				// half of the oval. Each sweep is clipped to that half, and slices lying wholly
				// behind are skipped.
				float from = Math.max(starts[i], 0);
				float to = Math.min(starts[i] + sweeps[i], 180);
				if (to <= from)
					continue;
				side.reset();
				// The outline runs along the top oval from 'from' to 'to', back along the lowered
				// oval, and is then closed, which gives the band between the two ovals.
				side.arcTo(oval, from, to - from, true);
				side.arcTo(lower, to, from - to);
				side.close();
				// The wall uses the series colour darkened by shade with -0.3f.
				fillPaint.setColor(shade(this.series.get(i).color, -0.3f));
				canvas.drawPath(side, fillPaint);
			}
		}

		for (int i = 0; i < sliceSize; i++) {
			if (sweeps[i] <= 0)
				continue;
			fillPaint.setColor(this.series.get(i).color);
			canvas.drawArc(oval, starts[i], sweeps[i], true, fillPaint);
		}

		// Each value in the middle of its slice once the slice is open.
		for (int i = 0; i < sliceSize; i++) {
			// A label waits until its slice has fully opened. It sits at 60% of the radii along
			// the slice's middle angle, and textSize / 3 lowers the baseline so the text is
			// roughly centred there.
			if (sweeps[i] <= 0 || getAnimatedProgress(i) < 1)
				continue;
			double mid = Math.toRadians(starts[i] + sweeps[i] / 2);
			drawText(canvas, formatValue(values[i], values[i]), cx + (float) Math.cos(mid) * rx * 0.6f,
					cy + (float) Math.sin(mid) * ry * 0.6f + textSize / 3, this.paints.primary, this.paints.secondary);
		}
	}
}
