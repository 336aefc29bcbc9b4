/*
 * Every setter stores its value, recomputes the range where values or limits change, and
 * invalidates. A subclass's onDraw must call computeRects before drawLegend, since computeRects
 * fills legendRect and sets the text size that the other drawing steps read. Subclasses take
 * minValue, maxValue, series and the progress methods to place their data. The draw override runs
 * after onDraw and keeps posting redraws while an effect runs, so nothing else has to schedule
 * frames.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the views a CHART control (MOMLUIChart) draws: the data groups (series of points), the
 * value range, the legends, the frame, grid and axes, and the effects.
 *
 * Layout (computeRects): the frame takes the view less its padding and, with the legend at the
 * right, less the legend column. Inside the frame the axis column at the left holds the tick
 * values, and the plot takes the rest, less a line at the top for the values drawn over the data
 * and, in label mode 1, a line at the bottom for the group titles.
 *
 * Values map linearly into the plot height: minValue at the bottom, maxValue at the top. A limit
 * set to NaN ("auto") follows the data, rounded out to 1, 2, 2.5 or 5 times a power of ten.
 *
 * Effects: start grows the data in over getDuration(), series after series and in each series
 * point after point; redraw does the same each time the data is replaced; ambient passes a light
 * band over the chart every few seconds.
 */
public abstract class BaseChartView extends View {

	/** Paints of the texts: primary fills the letters, secondary outlines them. */
	protected static final class TextPaints {
		/**
		 * Letters are drawn by drawText with secondary first, so its white outline lies under the
		 * fill.
		 */
		public final Paint primary = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint secondary = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/** Number of steps between the grid lines from minValue to maxValue. */
	private static final int TICKS = 5;
	/**
	 * The multipliers tried within one power of ten; 10 closes the decade.
	 */
	private static final double[] NICE = { 1, 2, 2.5, 5, 10 };
	/**
	 * The band appears once in each 4000 ms period, during its first 1000 ms.
	 */
	private static final long AMBIENT_PERIOD = 4000;
	private static final long AMBIENT_PASS = 1000;
	/** Milliseconds from one frame of an effect to the next. */
	private static final long FRAME = 16;

	protected final TextPaints paints = new TextPaints();
	protected final ArrayList<ChartSeries> series = new ArrayList<ChartSeries>();
	protected final ArrayList<String> legendTitles = new ArrayList<String>();
	protected final ArrayList<Integer> legendColors = new ArrayList<Integer>();

	/** The range drawn, from the limits and the data. */
	protected float minValue = 0;
	/**
	 * updateRange always leaves maxValue above minValue, so toY and drawAxes never divide by zero.
	 */
	protected float maxValue = 1;
	/** The limits set; NaN follows the data. */
	private float minLimit = 0;
	/**
	 * By default the minimum is fixed at 0 and only the maximum follows the data.
	 */
	private float maxLimit = Float.NaN;

	/** 1: bars and pies drawn with depth; 0: flat. */
	protected int depthMode = 0;
	/** 1: group titles under the plot; 0: none. */
	protected int labelMode = 1;
	/** 1: legend at the right; 0: no legend. */
	private int legendAlign = 1;
	/**
	 * Read through hasSecondaryAxis by subclasses and directly by computeRects for the axis
	 * column.
	 */
	private boolean axisVisible = true;

	/**
	 * Only clearData reads it, so the effect restarts the animation each time the data is cleared.
	 */
	private boolean redrawEffect = false;
	private boolean ambientEffect = false;
	/** Uptime the grow-in animation started at; -1 when none runs. */
	private long startTime = -1;

	/**
	 * Filled by computeRects and read by drawLegend; left empty when no legend is shown.
	 */
	private final RectF legendRect = new RectF();
	private final Paint framePaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint axisPaint = new Paint();
	private final Paint ambientPaint = new Paint();
	/**
	 * Shared by subclasses and the legend, so each fill sets its colour first.
	 */
	protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scale from dp to pixels, used for line widths and the smallest text size.
	 */
	protected final float density;

	public BaseChartView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;

		paints.primary.setColor(0xff333333);
		paints.primary.setTextAlign(Paint.Align.CENTER);
		paints.secondary.setColor(Color.WHITE);
		paints.secondary.setStyle(Paint.Style.STROKE);
		paints.secondary.setTextAlign(Paint.Align.CENTER);

		framePaint.setColor(0xffcccccc);
		framePaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(0xffe4e4e4);
		gridPaint.setStrokeWidth(density);
		axisPaint.setColor(0xff808080);
		axisPaint.setStrokeWidth(density);
		ambientPaint.setColor(0x30ffffff);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	//--------------------------------------------------------------------------------
	// data
	//--------------------------------------------------------------------------------

	/**
	 * Adds a series. All series share the columns: the shorter ones are filled up with gaps
	 * (NaN), so a value index means the same column in every series.
	 */
	public void addDataGroup(String title, int color, Float[] values) {
		ChartSeries cs = new ChartSeries(title, color, 2 * density);
		for (int i = 0; i < values.length; i++) {
			// A null value becomes NaN, a gap that the range and the drawing skip.
			cs.points.add(new ChartPoint(values[i] != null ? values[i].floatValue() : Float.NaN));
		}
		series.add(cs);

		// With series of 3 and 5 values, the shorter one gets two NaN points at its end.
		int columns = 0;
		for (int i = 0; i < series.size(); i++)
			columns = Math.max(columns, series.get(i).points.size());
		for (int i = 0; i < series.size(); i++) {
			ArrayList<ChartPoint> points = series.get(i).points;
			while (points.size() < columns)
				points.add(new ChartPoint(Float.NaN));
		}

		// The new values can widen an automatic limit, so the range is recomputed before the
		// redraw.
		updateRange();
		invalidate();
	}

	/** Removes the series and legends; with the redraw effect the next data grows in again. */
	public void clearData() {
		series.clear();
		legendTitles.clear();
		legendColors.clear();
		updateRange();
		// The new data added after this clear grows in from zero.
		if (redrawEffect)
			startAnimation();
		invalidate();
	}

	public void setLegends(ArrayList<String> titles, ArrayList<Integer> colors) {
		legendTitles.clear();
		legendColors.clear();
		// A null list leaves that side empty; titles without colours are drawn with white squares.
		if (titles != null)
			legendTitles.addAll(titles);
		if (colors != null)
			legendColors.addAll(colors);
		invalidate();
	}

	//--------------------------------------------------------------------------------
	// range
	//--------------------------------------------------------------------------------

	/** The maximum set, NaN when it follows the data. */
	public Float getMaxValue() {
		return maxLimit;
	}

	public Float getMinValue() {
		return minLimit;
	}

	public void setMaxValue(float value) {
		maxLimit = value;
		updateRange();
		invalidate();
	}

	public void setMinValue(float value) {
		minLimit = value;
		updateRange();
		invalidate();
	}

	/**
	 * The range from the limits and the values. An empty or reversed range keeps the maximum set
	 * (else the minimum) and is made 1 wide.
	 */
	private void updateRange() {
		// Stay NaN until a real value is found, so a chart with only gaps falls back to 0 and 1.
		float lo = Float.NaN;
		float hi = Float.NaN;
		for (int i = 0; i < series.size(); i++) {
			ArrayList<ChartPoint> points = series.get(i).points;
			for (int j = 0; j < points.size(); j++) {
				float v = points.get(j).value;
				if (Float.isNaN(v))
					continue;
				lo = Float.isNaN(lo) ? v : Math.min(lo, v);
				hi = Float.isNaN(hi) ? v : Math.max(hi, v);
			}
		}

		// With data from 3 to 17 and the default limits, the range is 0 to niceCeil(17) = 20.
		minValue = !Float.isNaN(minLimit) ? minLimit : (Float.isNaN(lo) ? 0 : niceFloor(lo));
		maxValue = !Float.isNaN(maxLimit) ? maxLimit : (Float.isNaN(hi) ? minValue + 1 : niceCeil(hi));
		// The negated test also catches NaN. With a set maximum of 5 and data from 8 up, niceFloor
		// gives 5, so the minimum becomes 4.
		if (!(maxValue > minValue)) {
			if (!Float.isNaN(maxLimit))
				minValue = maxValue - 1;
			else
				maxValue = minValue + 1;
		}
	}

	/** The smallest 1, 2, 2.5 or 5 times a power of ten not below v: 17 gives 20, 3 gives 5. */
	static float niceCeil(float v) {
		// Zero has no logarithm, so it is returned at once.
		if (v == 0)
			return 0;
		// Negatives mirror the other direction: -17 gives -niceFloor(17) = -10.
		if (v < 0)
			return -niceFloor(-v);
		// The power of ten at or below v: 17 gives 10, 3 gives 1.
		double step = Math.pow(10, Math.floor(Math.log10(v)));
		for (int i = 0; i < NICE.length; i++) {
			// The 1e-6 slack keeps a value already on a step, such as 20, from being pushed to the
			// next one by float error; for 17, 10 fails and 20 is taken.
			if (NICE[i] * step >= v * (1 - 1e-6))
				return (float) (NICE[i] * step);
		}
		return (float) (10 * step);
	}

	/** The largest 1, 2, 2.5 or 5 times a power of ten not above v: 17 gives 10, 3 gives 2.5. */
	static float niceFloor(float v) {
		if (v == 0)
			return 0;
		if (v < 0)
			return -niceCeil(-v);
		double step = Math.pow(10, Math.floor(Math.log10(v)));
		for (int i = NICE.length - 1; i >= 0; i--) {
			// Searches downward: for 3, 10 and 5 are too big and 2.5 is taken.
			if (NICE[i] * step <= v * (1 + 1e-6))
				return (float) (NICE[i] * step);
		}
		return (float) step;
	}

	//--------------------------------------------------------------------------------
	// options
	//--------------------------------------------------------------------------------

	public void setDepthMode(int mode) {
		depthMode = mode;
		invalidate();
	}

	public void setLabelMode(int mode) {
		labelMode = mode;
		invalidate();
	}

	public void setLegendAlign(int align) {
		legendAlign = align;
		invalidate();
	}

	/** Draws no axes, tick values or grid. */
	public void hideAxis() {
		axisVisible = false;
		invalidate();
	}

	/** Whether the axes, with the grid layer behind the data, are drawn. */
	protected boolean hasSecondaryAxis() {
		return axisVisible;
	}

	//--------------------------------------------------------------------------------
	// effects
	//--------------------------------------------------------------------------------

	/** Grows the data in from now on. */
	public void applyStartEffect() {
		startAnimation();
	}

	public void applyRedrawEffect() {
		// Takes effect only on the next clearData; the current data is not regrown.
		redrawEffect = true;
	}

	public void applyAmbientEffect() {
		ambientEffect = true;
		invalidate();
	}

	/** Stops the effects and drops the data. */
	public void release() {
		// startTime -1 ends isAnimating and the ambient flag is cleared, so draw posts no further
		// frames.
		redrawEffect = false;
		ambientEffect = false;
		startTime = -1;
		series.clear();
		legendTitles.clear();
		legendColors.clear();
	}

	private void startAnimation() {
		// Uptime, not wall-clock time, so a change of the clock cannot stretch or cut the
		// animation.
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Length of the grow-in animation in milliseconds. */
	public long getDuration() {
		return 1000;
	}

	private boolean isAnimating() {
		// Ends by itself once the duration has passed, while startTime keeps its value.
		return startTime >= 0 && SystemClock.uptimeMillis() - startTime < getDuration();
	}

	/** How far the grow-in animation has gone, 0 to 1; 1 when none runs. */
	private float getProgress() {
		if (!isAnimating())
			return 1;
		// Math.max guards a subclass duration of 0; 500 ms into 1000 gives 0.5.
		return clamp((SystemClock.uptimeMillis() - startTime) / (float) Math.max(1, getDuration()));
	}

	/**
	 * Progress of one series: the series grow in one after another, each in an equal share of
	 * the animation. With 2 series, 0.25 of the animation has the first at 0.5 and the second at 0.
	 */
	protected float getAnimatedProgress(int seriesIndex) {
		return clamp(getProgress() * series.size() - seriesIndex);
	}

	/** Progress of one point: the points of a series grow in one after another. */
	protected float getPointProgress(int seriesIndex, int pointIndex, float seriesProgress) {
		// With series progress 0.6 and 4 points, 0.6 × 4 = 2.4, so points 0 and 1 are full, point
		// 2 is at 0.4 and point 3 at 0.
		return clamp(seriesProgress * series.get(seriesIndex).points.size() - pointIndex);
	}

	private static float clamp(float f) {
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}

	/**
	 * After the chart is drawn: the next frame while the data grows in, and the ambient band.
	 */
	@Override
	public void draw(Canvas canvas) {
		// super.draw runs onDraw first, so the band is painted over the chart.
		super.draw(canvas);

		// The grow-in has priority: the band waits until the data is fully in.
		if (isAnimating()) {
			postInvalidateDelayed(FRAME);
		} else if (ambientEffect && series.size() > 0) {
			long t = SystemClock.uptimeMillis() % AMBIENT_PERIOD;
			if (t < AMBIENT_PASS) {
				float band = getWidth() / 4f;
				// At t = 500 the band starts at 0.5 × 1.25 × width − 0.25 × width = 0.375 × width;
				// it enters fully off the left and leaves at the right edge.
				float x = t / (float) AMBIENT_PASS * (getWidth() + band) - band;
				canvas.drawRect(x, 0, x + band, getHeight(), ambientPaint);
				postInvalidateDelayed(FRAME);
			} else {
				// Sleeps until the next period starts: at t = 2500 the wait is 1500 ms.
				postInvalidateDelayed(AMBIENT_PERIOD - t);
			}
		}
	}

	//--------------------------------------------------------------------------------
	// drawing
	//--------------------------------------------------------------------------------

	protected float computeTextSize() {
		// A 400 × 300 view at density 2 gives max(18, 15) = 18 pixels.
		return Math.max(9 * density, Math.min(getWidth(), getHeight()) / 20f);
	}

	/** See the class comment; labelRect is the frame. */
	protected void computeRects(RectF plotRect, RectF labelRect, RectF axisRect) {
		float text = computeTextSize();
		// Set before measuring, so the legend and axis widths match the size the text is drawn at.
		paints.primary.setTextSize(text);

		labelRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		legendRect.setEmpty();
		if (legendAlign == 1 && legendTitles.size() > 0) {
			float widest = 0;
			for (int i = 0; i < legendTitles.size(); i++)
				widest = Math.max(widest, paints.primary.measureText(legendTitles.get(i)));
			// The legend takes at most a third of the frame; the 2.5 text sizes hold the colour
			// square and its gaps.
			float w = Math.min(labelRect.width() / 3, widest + text * 2.5f);
			legendRect.set(labelRect.right - w, labelRect.top, labelRect.right, labelRect.bottom);
			labelRect.right -= w;
		}

		float axisWidth = 0;
		if (axisVisible) {
			// Sized from the labels of the two limits, plus one text size of margin.
			axisWidth = Math.max(paints.primary.measureText(formatValue(maxValue, maxValue)),
					paints.primary.measureText(formatValue(minValue, minValue))) + text;
		}
		float top = labelRect.top + text * 1.8f;
		float bottom = labelRect.bottom - (labelMode == 1 ? text * 1.8f : text * 0.5f);
		axisRect.set(labelRect.left, top, labelRect.left + axisWidth, bottom);
		// Without the axis column the plot keeps half a text size of margin at the left, as it
		// always does at the right.
		plotRect.set(axisRect.right + (axisVisible ? 0 : text * 0.5f), top, labelRect.right - text * 0.5f, bottom);
	}

	protected void drawFrame(Canvas canvas, RectF labelRect) {
		canvas.drawRect(labelRect, framePaint);
	}

	/** The grid: a line at each tick. */
	protected void drawLayers(Canvas canvas, RectF plotRect, RectF axisRect) {
		for (int k = 0; k <= TICKS; k++) {
			// With a plot 100 high the lines fall every 20 pixels.
			float y = plotRect.bottom - k * plotRect.height() / TICKS;
			canvas.drawLine(plotRect.left, y, plotRect.right, y, gridPaint);
		}
	}

	/**
	 * The value axis with its tick values, the base line at 0 (or the limit nearer to it), and in
	 * label mode 1 the group titles, each under its column.
	 */
	protected void drawAxes(Canvas canvas, RectF plotRect, RectF axisRect) {
		float text = paints.primary.getTextSize();
		canvas.drawLine(plotRect.left, plotRect.top, plotRect.left, plotRect.bottom, axisPaint);

		// Same base line as the bars: 0 clamped into the range.
		float zero = Math.max(minValue, Math.min(maxValue, 0));
		float zeroY = plotRect.bottom - (zero - minValue) / (maxValue - minValue) * plotRect.height();
		canvas.drawLine(plotRect.left, zeroY, plotRect.right, zeroY, axisPaint);

		for (int k = 0; k <= TICKS; k++) {
			float v = minValue + k * (maxValue - minValue) / TICKS;
			float y = plotRect.bottom - k * plotRect.height() / TICKS;
			// The base line goes down a third of the text size, so the digits sit about centred on
			// the grid line.
			drawText(canvas, formatValue(v, v), axisRect.centerX(), y + text / 3, paints.primary, paints.secondary);
		}

		if (labelMode == 1 && series.size() > 0) {
			// Same column split as the subclass, given the same plotRect, so each title sits under
			// its group.
			float w = plotRect.width() / series.size();
			for (int i = 0; i < series.size(); i++) {
				drawText(canvas, series.get(i).title, plotRect.left + (i + 0.5f) * w, plotRect.bottom + text * 1.3f,
						paints.primary, paints.secondary);
			}
		}
	}

	/** The legend column at the right: a colour square and a title for each legend. */
	protected void drawLegend(Canvas canvas, RectF plotRect) {
		if (legendRect.isEmpty())
			return;
		// Set again because drawLegend does not rely on computeRects' size; the alignment switches
		// to left for the rows.
		float text = computeTextSize();
		paints.primary.setTextSize(text);
		paints.secondary.setTextSize(text);
		paints.primary.setTextAlign(Paint.Align.LEFT);
		paints.secondary.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < legendTitles.size(); i++) {
			// Rows are 1.6 text sizes apart, the first one 1.8 below the top.
			float y = legendRect.top + text * 1.8f + i * text * 1.6f;
			fillPaint.setColor(i < legendColors.size() ? legendColors.get(i) : Color.WHITE);
			canvas.drawRect(legendRect.left + text * 0.5f, y - text * 0.8f, legendRect.left + text * 1.3f, y, fillPaint);
			drawText(canvas, legendTitles.get(i), legendRect.left + text * 1.8f, y, paints.primary, paints.secondary);
		}
		// Restored because the other text drawing expects centred text.
		paints.primary.setTextAlign(Paint.Align.CENTER);
		paints.secondary.setTextAlign(Paint.Align.CENTER);
	}

	/** Text at x (after the paints' alignment) on the base line y, outlined so it reads over data. */
	protected void drawText(Canvas canvas, String text, float x, float y, Paint primary, Paint secondary) {
		if (text == null || text.length() == 0)
			return;
		// The outline is a fifth of the text size wide.
		secondary.setStrokeWidth(primary.getTextSize() / 5);
		canvas.drawText(text, x, y, secondary);
		canvas.drawText(text, x, y, primary);
	}

	/**
	 * shown (a value, or the part of it grown in so far) in the precision of value: whole values
	 * without decimals, others with up to two. NaN gives "".
	 */
	protected String formatValue(float value, float shown) {
		if (Float.isNaN(shown))
			return "";
		// A whole value shows its grown part rounded: value 20 shown at 7.4 gives "7".
		if (value == Math.rint(value))
			return Integer.toString(Math.round(shown));
		String s = String.format(Locale.US, "%.2f", shown);
		// Trailing zeros go: 1.20 gives "1.2", and a grown part of 3.00 gives "3." and then "3".
		while (s.endsWith("0"))
			s = s.substring(0, s.length() - 1);
		if (s.endsWith("."))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** Mixes the colour with white (f above 0) or black (f below 0) by |f|, keeping its alpha. */
	protected static int shade(int color, float f) {
		int target = f > 0 ? 255 : 0;
		float a = Math.abs(f);
		// Each channel moves the fraction |f| of the way to the target: red 128 with f 0.3 becomes
		// 128 + 127 × 0.3 ≈ 166.
		int r = Math.round(Color.red(color) + (target - Color.red(color)) * a);
		int g = Math.round(Color.green(color) + (target - Color.green(color)) * a);
		int b = Math.round(Color.blue(color) + (target - Color.blue(color)) * a);
		return Color.argb(Color.alpha(color), r, g, b);
	}
}
