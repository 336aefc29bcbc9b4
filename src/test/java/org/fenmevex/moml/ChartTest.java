/*
 * Draws the page's charts into a recording canvas and checks the shapes against the plot that the
 * grid lines mark. The Recorder keeps each oval, rect, arc and line with its paint colour. grid
 * reads the plot's top and bottom from the GRID-coloured lines, and each test converts values
 * through one unit, a tenth or a twentieth of that height. The tests cover line, bar and pie
 * charts, a chart with no type, rescaling from a script, data from a data source, and the start
 * effect played on the main looper.
 */
package org.fenmevex.moml;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.BarChartView;
import org.fenmevex.moml.core.framework.BaseChartView;
import org.fenmevex.moml.core.framework.InterpolatorManager;
import org.fenmevex.moml.core.framework.LineChartView;
import org.fenmevex.moml.core.framework.PieChartView;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.chart.MOMLUIChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	/**
	 * The colour of the grid lines. grid reads only lines drawn in it.
	 */
	private static final int GRID = 0xffe4e4e4;

	/** What a chart draws: kind, paint colour and the shape's numbers. */
	static final class Recorder extends Canvas {
		final ArrayList<Object[]> shapes = new ArrayList<Object[]>();

		/**
		 * Each entry is kind, colour and the shape's numbers. Only calls through the four
		 * overloads below reach it, so any other drawing call goes unrecorded.
		 */
		private void add(String kind, Paint p, float... v) {
			shapes.add(new Object[] { kind, p.getColor(), v });
		}

		/** Ovals by centre, rects as left, top, right, bottom, arcs as start and sweep, lines. */
		ArrayList<float[]> get(String kind, int color) {
			ArrayList<float[]> list = new ArrayList<float[]>();
			for (Object[] s : shapes) {
				if (s[0].equals(kind) && ((Integer) s[1]) == color)
					list.add((float[]) s[2]);
			}
			return list;
		}

		/** Top and bottom of the grid, that is of the plot. */
		float[] grid() {
			// Only each grid line's starting y is read, so horizontal lines give the plot's edges.
			// With no grid line, the result stays MAX_VALUE and -MAX_VALUE.
			float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
			for (float[] l : get("line", GRID)) {
				top = Math.min(top, l[1]);
				bottom = Math.max(bottom, l[1]);
			}
			return new float[] { top, bottom };
		}

		@Override public void drawOval(RectF r, Paint p) { add("oval", p, r.centerX(), r.centerY()); }
		@Override public void drawRect(float l, float t, float r, float b, Paint p) { add("rect", p, l, t, r, b); }
		@Override public void drawArc(RectF o, float start, float sweep, boolean c, Paint p) { add("arc", p, start, sweep); }
		@Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { add("line", p, x0, y0, x1, y1); }
	}

	private MOMLView load() throws Exception {
		MOMLView view = newView();
		view.loadUrl(url("chart/page.xml"));
		// Only the plain chart is waited for here; chart waits for each other id it is asked for.
		waitFor(view, "root.plain");
		return view;
	}

	private static BaseChartView chart(MOMLView view, String id) throws Exception {
		return ((MOMLUIChart) waitFor(view, "root." + id)).getChart();
	}

	private static Recorder draw(BaseChartView chart) {
		// A chart with no size would draw nothing, so the size is checked first.
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
		Recorder r = new Recorder();
		chart.draw(r);
		return r;
	}

	@Test
	public void lineChartPlacesPointsByValueAndScriptRescalesIt() throws Exception {
		MOMLView view = load();
		BaseChartView line = chart(view, "line");
		assertTrue(line instanceof LineChartView);

		Recorder r = draw(line);
		ArrayList<float[]> red = r.get("oval", Color.RED);
		assertEquals(3, red.size());
		// The points are one column apart. A value v lies v units above the plot bottom: on a plot
		// 200 pixels tall a unit is 20, so 8 sits 160 above the bottom.
		float column = red.get(1)[0] - red.get(0)[0];
		assertEquals(column, red.get(2)[0] - red.get(1)[0], 0.01);
		// 2, 4 and 8 on a plot from 0 to 10
		float[] grid = r.grid();
		float unit = (grid[1] - grid[0]) / 10;
		assertEquals(grid[1] - 2 * unit, red.get(0)[1], 0.01);
		assertEquals(grid[1] - 4 * unit, red.get(1)[1], 0.01);
		assertEquals(grid[1] - 8 * unit, red.get(2)[1], 0.01);
		// the shorter series with an empty value: one dot, in the first column
		ArrayList<float[]> blue = r.get("oval", Color.BLUE);
		assertEquals(1, blue.size());
		assertEquals(red.get(0)[0], blue.get(0)[0], 0.01);
		assertEquals(grid[1] - 6 * unit, blue.get(0)[1], 0.01);

		// The script sets max as a string and reads it back as a float, 20.0. Value 8 then sits
		// 8/20 of the plot high.
		view.getRoot().runScript("root.line.max='20'");
		assertEquals("20.0", view.getRoot().runScript("root.line.max"));
		r = draw(line);
		grid = r.grid();
		assertEquals(grid[1] - 8 * (grid[1] - grid[0]) / 20, r.get("oval", Color.RED).get(2)[1], 0.01);
	}

	@Test
	public void barChartDrawsDataSourceAScriptGives() throws Exception {
		MOMLView view = load();
		BaseChartView bar = chart(view, "bar");
		assertTrue(bar instanceof BarChartView);
		// Before the data source arrives, the bar chart draws no red bar.
		assertEquals(0, draw(bar).get("rect", Color.RED).size());

		MOMLHelper.runFunction(view.getRoot(), "function.root.feed",
				"<d><r name='q1' x='3' y='1'/><r name='q2' x='6' y='2'/></d>");
		Recorder r = draw(bar);
		// bar j of each group in the colour of legend j: x = (3, 6), y = (1, 2)
		ArrayList<float[]> red = r.get("rect", Color.RED);
		ArrayList<float[]> blue = r.get("rect", Color.BLUE);
		assertEquals(2, red.size());
		assertEquals(2, blue.size());
		float[] grid = r.grid();
		// the maximum follows the data: 6 gives 10
		float unit = (grid[1] - grid[0]) / 10;
		// Bars in drawing order: the first group is red 3 and blue 6, the second red 1 and blue 2.
		// Each bar stands on the plot bottom, is value times unit tall, and starts right of the
		// bar before it.
		float[][] bars = { red.get(0), blue.get(0), red.get(1), blue.get(1) };
		float[] values = { 3, 6, 1, 2 };
		for (int i = 0; i < bars.length; i++) {
			assertEquals(grid[1], bars[i][3], 0.01);
			assertEquals(values[i] * unit, bars[i][3] - bars[i][1], 0.01);
			if (i > 0)
				assertTrue("bars left to right", bars[i][0] > bars[i - 1][2]);
		}
	}

	@Test
	public void pieChartSweepsEachSeriesByItsShare() throws Exception {
		BaseChartView pie = chart(load(), "pie");
		assertTrue(pie instanceof PieChartView);
		Recorder r = draw(pie);
		// 1, 1.5 + 0.5 and 1 (-3 counts as nothing) of 4, clockwise from the top
		assertArrayEquals(new float[] { -90, 90 }, r.get("arc", Color.RED).get(0), 0.01f);
		assertArrayEquals(new float[] { 0, 180 }, r.get("arc", Color.GREEN).get(0), 0.01f);
		assertArrayEquals(new float[] { 180, 90 }, r.get("arc", Color.BLUE).get(0), 0.01f);
	}

	@Test
	public void startEffectGrowsTheLinePointAfterPointWithTheSharedEasing() throws Exception {
		LineChartView grow = (LineChartView) chart(load(), "grow");
		long duration = grow.getDuration();
		// 500 plus 40 for each of the three points.
		assertEquals(500 + 40 * 3, duration);
		assertEquals(0, draw(grow).get("oval", Color.RED).size());

		// a quarter of the time: the eased progress over 3 points leaves the first one part grown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration / 4));
		// The shared interpolator gives the eased value. Times 3 points it is the progress along
		// the line, and the first point's height of 2 units is scaled by it.
		float eased = InterpolatorManager.getInstance().getInterpolator().getInterpolation(0.25f);
		Recorder r = draw(grow);
		ArrayList<float[]> dots = r.get("oval", Color.RED);
		assertEquals(1, dots.size());
		// The plot from this draw is reused below, so the grid is expected to stay put while the
		// line grows.
		float[] grid = r.grid();
		float unit = (grid[1] - grid[0]) / 10;
		assertEquals(grid[1] - 2 * unit * eased * 3, dots.get(0)[1], 0.01);

		// half the time: the first point stands, the second is half way from it to its place
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration / 4));
		dots = draw(grow).get("oval", Color.RED);
		assertEquals(2, dots.size());
		// The second point sits at 3 units, half way from the first point's 2 to its own 4.
		assertEquals(grid[1] - 3 * unit, dots.get(1)[1], 0.01);

		// A further full duration leaves all three points at their values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
		dots = draw(grow).get("oval", Color.RED);
		assertEquals(3, dots.size());
		assertEquals(grid[1] - 8 * unit, dots.get(2)[1], 0.01);
	}

	@Test
	public void chartWithoutTypeDrawsBarsUpToARoundMaximum() throws Exception {
		// With no type the chart draws bars. A largest value of 17 rounds up to a maximum of 20,
		// so the second bar fills 17/20 = 0.85 of the plot.
		BaseChartView plain = chart(load(), "plain");
		assertTrue(plain instanceof BarChartView);
		Recorder r = draw(plain);
		ArrayList<float[]> bars = r.get("rect", Color.RED);
		assertEquals(2, bars.size());
		float[] grid = r.grid();
		// 17 rounds up to 20
		assertEquals(17f / 20, (bars.get(1)[3] - bars.get(1)[1]) / (grid[1] - grid[0]), 0.001);
	}
}
