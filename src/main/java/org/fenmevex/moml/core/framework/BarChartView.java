/*
 * The layout comes from the base class through computeRects; this class shrinks the plot for
 * depth, then draws the frame, grid, axes and legend before the bars, so bars and their labels lie
 * on top. Each bar's height and label come from the base class's series and point progress, so
 * bars rise one after another while the animation runs.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Bar chart: each series is a group of bars in its own column, one bar for each value, standing
 * on the base line (0, or the limit nearer to it) and grown from it as the animation runs. Bar j
 * takes the colour of legend j, or the series colour when there is no such legend. In depth mode
 * 1 each bar gets a lighter top and a darker side face.
 */
public final class BarChartView extends BaseChartView {

	/** Part of a column the bars of a group take; the rest is the gap to the next group. */
	private static final float GROUP_FILL = 0.7f;
	/** Part of a bar's slot the bar takes; the rest is the gap to the next bar. */
	private static final float BAR_FILL = 0.9f;

	public BarChartView(Context context) {
		super(context);
	}

	protected final void onDraw(Canvas canvas) {
		float textSize = computeTextSize();
		this.paints.primary.setTextSize(textSize);
		this.paints.secondary.setTextSize(textSize);

		RectF plotRect = new RectF();
		RectF labelRect = new RectF();
		RectF axisRect = new RectF();
		computeRects(plotRect, labelRect, axisRect);

		// addDataGroup pads every series to the same length, so the first series' length holds for
		// all.
		int groupSize = this.series.size();
		int barSize = groupSize > 0 ? this.series.get(0).points.size() : 0;
		float groupWidth = groupSize > 0 ? plotRect.width() / groupSize : 0;

		// The depth is taken off the top and right of the plot, so the faces behind the bars stay
		// inside it.
		float depth = 0;
		if (this.depthMode == 1 && barSize > 0) {
			// With groupWidth 100 and 4 bars, half a bar is 100 × 0.7 / 4 / 2 = 8.75, capped at
			// the text size.
			depth = Math.min(groupWidth * GROUP_FILL / barSize / 2, textSize);
			plotRect.right -= depth;
			plotRect.top += depth;
			// Recomputed because the plot just got narrower.
			groupWidth = plotRect.width() / groupSize;
		}

		drawFrame(canvas, labelRect);
		if (hasSecondaryAxis()) {
			drawLayers(canvas, plotRect, axisRect);
			drawAxes(canvas, plotRect, axisRect);
		}
		drawLegend(canvas, plotRect);

		// Checked after the frame and legend, so an empty chart still shows them.
		if (groupSize == 0 || barSize == 0)
			return;

		float barWidth = groupWidth * GROUP_FILL / barSize;
		// Bars stand on 0 clamped into the range: with the range 5 to 20 they stand on 5.
		float base = Math.max(this.minValue, Math.min(this.maxValue, 0));
		float baseY = toY(plotRect, base);
		Path face = new Path();

		for (int i = 0; i < groupSize; i++) {
			ChartSeries cs = this.series.get(i);
			float sProgress = getAnimatedProgress(i);
			for (int j = 0; j < barSize; j++) {
				ChartPoint cp = cs.points.get(j);
				if (Float.isNaN(cp.value))
					continue;
				float progress = getPointProgress(i, j, sProgress);
				if (progress <= 0)
					continue;

				// With base 0, value 40 and progress 0.25 the bar shows 10.
				float shown = base + (cp.value - base) * progress;
				// Values beyond the range stop at the edge of the plot.
				float y = toY(plotRect, Math.max(this.minValue, Math.min(this.maxValue, shown)));
				// Column i, then half the gap, then slot j: with plot left 0, groupWidth 100 and
				// barWidth 17.5, bar j=1 of group 0 starts at 15 + 17.5 = 32.5.
				float left = plotRect.left + i * groupWidth + groupWidth * (1 - GROUP_FILL) / 2 + j * barWidth;
				float right = left + barWidth * BAR_FILL;
				float top = Math.min(y, baseY);
				float bottom = Math.max(y, baseY);
				int color = j < this.legendColors.size() ? this.legendColors.get(j) : cs.color;

				fillPaint.setColor(color);
				canvas.drawRect(left, top, right, bottom, fillPaint);

				if (depth > 0) {
					face.reset();
					face.moveTo(left, top);
					// The top face is the bar's top edge shifted up and right by depth; the side
					// face below does the same with the right edge.
					face.lineTo(left + depth, top - depth);
					face.lineTo(right + depth, top - depth);
					face.lineTo(right, top);
					face.close();
					fillPaint.setColor(shade(color, 0.3f));
					canvas.drawPath(face, fillPaint);

					face.reset();
					face.moveTo(right, top);
					face.lineTo(right + depth, top - depth);
					face.lineTo(right + depth, bottom - depth);
					face.lineTo(right, bottom);
					face.close();
					fillPaint.setColor(shade(color, -0.3f));
					canvas.drawPath(face, fillPaint);
				}

				// Set half the depth to the right and above the top face so it centres over bar
				// and face; it shows the grown value, not the final one.
				drawText(canvas, formatValue(cp.value, shown), (left + right) / 2 + depth / 2,
						top - depth - textSize * 0.3f, this.paints.primary, this.paints.secondary);
			}
		}
	}

	/** The y of a value: minValue at the bottom of the plot, maxValue at the top. */
	private float toY(RectF plotRect, float value) {
		// updateRange keeps maxValue above minValue, so the division never uses zero.
		return plotRect.bottom - (value - this.minValue) / (this.maxValue - this.minValue) * plotRect.height();
	}
}
