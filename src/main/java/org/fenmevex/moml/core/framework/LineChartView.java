/*
 * Animated line chart view that draws each series as dots joined by lines, with points spaced
 * evenly across the plot and scaled between minValue and maxValue. Animation progress from the
 * base view is reshaped by the shared InterpolatorManager curve and then per point by
 * getPointProgress. That progress slides each dot from its predecessor toward its real position.
 * onDraw sizes the text, computes the plot, label and axis rectangles, draws axis and legend
 * layers when there is a secondary axis, draws the frame and then the series.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public final class LineChartView extends BaseChartView {

	public LineChartView(Context context) {
		super(context);
		setLabelMode(0);
	}
	
	/**
	 * Passes the base progress through the shared curve, so one interpolator shapes every series.
	 */
	protected final float getAnimatedProgress(int seriesIndex) {
		return InterpolatorManager.getInstance().getInterpolator().getInterpolation(super.getAnimatedProgress(seriesIndex));
	}
	
	protected final void drawLayers(final Canvas canvas, RectF plotRect, RectF axisRect) {
		super.drawLayers(canvas, plotRect, axisRect);
		drawAxes(canvas, plotRect, axisRect);
		drawLegend(canvas, plotRect);
	}
	
	/**
	 * Grows with the amount of data: 500 ms plus 40 ms per point across all series, counted from
	 * the first series' length. Two series of five points give 900 ms.
	 */
	public final long getDuration() {
		long dur = 500;
		if (this.series.size() > 0)
			dur += 40 * this.series.size() * this.series.get(0).points.size();
		return dur;
	}
	
	protected final void onDraw(Canvas canvas) {
		float textSize = computeTextSize();
		this.paints.primary.setTextSize(textSize);
		this.paints.secondary.setTextSize(textSize);
		
		RectF plotRect = new RectF();
		RectF labelRect = new RectF();
		RectF axisRect = new RectF();
		computeRects(plotRect, labelRect, axisRect);
		
		/*
		 *  Draw layers
		 */
		if (hasSecondaryAxis())
			drawLayers(canvas, plotRect, axisRect);
		
		drawFrame(canvas, labelRect);
		
		/*
		 *  Draw series of lines
		 */
		if (this.series.size() == 0 || this.series.get(0).points.size() == 0)
			return;
		
		int seriesSize = this.series.size();
		int pointSize = this.series.get(0).points.size();
		float h = plotRect.height();
		// Each point owns an equal-width column and its dot sits at the column centre. The point
		// count comes from the first series, so every series is read to that length.
		float w = plotRect.width() / pointSize;
		float dotSize = computeTextSize() / 2;
		for (int i = 0; i < seriesSize; i++){
			ChartSeries cs = this.series.get(i);
			float sProgress = getAnimatedProgress(i);
			// Reset for each series so that no line joins the last point of one series to the
			// first point of the next.
			PointF lastLinePoint = new PointF(Float.NaN, Float.NaN);
			for (int j = 0; j < pointSize; j++){
				ChartPoint cp = cs.points.get(j);
				// NaN values are skipped without updating lastLinePoint, so the next real point
				// connects back across the gap.
				if (Float.isNaN(cp.value))
					continue;
				final float progress = getPointProgress(i, j, sProgress);
				float pointValue = cp.value;
				// Only the first point grows up from zero; later points keep their value and
				// instead slide along the line from the previous dot.
				if (j == 0)
					pointValue = pointValue * progress;
				RectF rect = new RectF(plotRect);
				rect.left += j * w;
				rect.right = rect.left + w;
				// Maps the value linearly so minValue lands on the plot bottom and maxValue on the
				// top; value 50 in a 0 to 100 range on a 200 px plot sits 100 px up.
				rect.top = rect.bottom - (pointValue - this.minValue) / (this.maxValue - this.minValue) * h;
				RectF dotRect = new RectF(rect);
				dotRect.top -= dotSize / 2;
				dotRect.bottom = dotRect.top + dotSize;
				dotRect.left = rect.centerX() - dotSize / 2;
				dotRect.right = dotRect.left + dotSize;

				/*
				 *  Draw the line first
				 */
				if (progress > 0){
					// With no earlier point in this series, the dot is drawn at its final place
					// with no line.
					if (Float.isNaN(lastLinePoint.x) || Float.isNaN(lastLinePoint.y)){
						canvas.drawOval(dotRect, cs.dotPaint);
					}else{
						/*
						 *  Calculate new linePoint
						 */
						RectF mRect = new RectF(dotRect);
						// offsetTo puts the top-left corner at the point that is progress of the
						// way from the previous dot centre; the next offset shifts it by half a
						// dot so the centre lands there. At progress 0.5 the dot sits midway.
						mRect.offsetTo(
								lastLinePoint.x + (dotRect.centerX() - lastLinePoint.x) * progress,
								lastLinePoint.y + (dotRect.centerY() - lastLinePoint.y) * progress
						);
						mRect.offset(0 - dotSize / 2, 0 - dotSize / 2);
						canvas.drawLine(lastLinePoint.x, lastLinePoint.y, mRect.centerX(), mRect.centerY(), cs.linePaint);
						canvas.drawOval(mRect, cs.dotPaint);
					}
				}				
				
				// Save the last line point
				if (true){
					// Stored at the full position even while this point is still animating, so the
					// next segment starts where this dot will end.
					lastLinePoint.x = dotRect.centerX();
					lastLinePoint.y = dotRect.centerY();
				}
				
				/*
				 *  Draw value on point
				 */
				float maxTextSize = Math.min(w / Math.max(("" + this.maxValue).length(), ("" + this.minValue).length()) * 2, textSize);
				this.paints.primary.setTextSize(maxTextSize);
				this.paints.secondary.setTextSize(maxTextSize);
				// Labels appear only once the point has begun animating and are drawn above the
				// dot at its final x.
				if (progress > 0 && j >= 0)
					drawText(canvas, formatValue(cp.value, pointValue), lastLinePoint.x, dotRect.top - dotSize + maxTextSize / 10, this.paints.primary, this.paints.secondary);
			}
		}
	}
	
}
