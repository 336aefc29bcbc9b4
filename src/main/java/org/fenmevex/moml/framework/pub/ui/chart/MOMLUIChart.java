/*
 * Builds and feeds a chart view for a chart element. On first access it picks a bar, pie or line
 * view from the "type" attribute and sets up depth, axis and legend alignment. setChildElement
 * rebuilds the data from DATAGROUPLIST and LEGENDLIST child nodes, using inline values plus, where
 * a path is given, one XPath result per node of the bound data source. setMOMLAttribute binds the
 * data source and the min/max range, and setDataSource re-reads the data once the initial update
 * has run. Other methods reach the view through getChart, so whichever method runs first creates
 * it.
 */
package org.fenmevex.moml.framework.pub.ui.chart;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.BarChartView;
import org.fenmevex.moml.core.framework.BaseChartView;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.LineChartView;
import org.fenmevex.moml.core.framework.PieChartView;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIChart extends BaseControl {
	
	//-----------------------------------------------------------------------------------
	//
	//	static
	//
	//-----------------------------------------------------------------------------------
	
	static public ObjectApiInfo objApiInfo = null;
	
	
	//-----------------------------------------------------------------------------------
	//
	//	constructor
	//
	//-----------------------------------------------------------------------------------
	public MOMLUIChart(MOMLContext momlContext, MOMLUIFrameLayout superView,
			DocumentNode uiElement) {
		super(momlContext, superView, uiElement);
	}
	
	
	//-----------------------------------------------------------------------------------
	//
	//	object api
	//
	//-----------------------------------------------------------------------------------

	public static ObjectApiInfo getObjectApiInfo() {
		// Built on the first call and cached in the static field, so later calls return the same
		// instance with the same registered properties.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("CHART",
					"1.1.0.dev", "1.1.0", "",
					MOMLUIChart.class.getSuperclass());
			// attributes
			objApiInfo.registerProperty("type", null, "1.1.0.dev",
					"1.1.0", "");
			objApiInfo.registerProperty("effect", null, "1.1.0.dev",
					"1.1.0", "");
			objApiInfo.registerProperty("axis", null, "1.1.0.dev",
					"1.1.0", "");
			objApiInfo.registerProperty("legendAlign", null,
					"1.1.0.dev", "1.1.0", "");
			objApiInfo.registerProperty("min", null, "1.1.0.dev",
					"1.1.0", "");
			objApiInfo.registerProperty("max", null, "1.1.0.dev",
					"1.1.0", "");

			// conventional attributes
			objApiInfo.registerProperty("dataSource", null,
					"1.1.0.dev", "1.1.0", "");
			objApiInfo.registerProperty("dataList", null,
					"1.1.0.dev", "1.1.0", "");
		}
		return objApiInfo;
	}
	
	
	//-----------------------------------------------------------------------------------
	//
	//	properties
	//
	//-----------------------------------------------------------------------------------
	
	private BaseChartView chartView;

	/**
	 * Goes through getCtrlView, so calling this before anything else still creates the view.
	 */
	public BaseChartView getChart() {
		// lazy instantiation
		return (BaseChartView) this.getCtrlView();
	}

	@Override
	public View getCtrlView() {
		// Creates the view only when the field is still null; createChartView assigns the field.
		if (chartView == null) {
			createChartView();
		}

		return chartView;
	}
	
	
	//-----------------------------------------------------------------------------------
	//
	//	public method
	//
	//-----------------------------------------------------------------------------------

	@Override
	protected final String getDefaultAttrValue(final String attrName) {
		// Any name not listed here, such as "type" or "dataSource", gets null.
		String ret = null;

		if (attrName.equals("effect")) {
			ret = "all";
		} else if (attrName.equals("min")) {
			ret = "0";
		} else if (attrName.equals("max")) {
			ret = "auto";
		} else if (attrName.equals("legendAlign")) {
			ret = "auto";
		} else if (attrName.equals("axis")) {
			ret = "true";
		}

		return ret;
	}

	public String getMax() {
		Float f = this.getChart().getMaxValue();
		// setMax stores NaN for text that does not parse, so "auto" round-trips: setMax("auto")
		// gives NaN, which reads back as "auto", while setMax("50") reads back as "50.0".
		return (Float.isNaN(f) ? "auto" : f.toString());
	}

	public String getMin() {
		Float f = this.getChart().getMinValue();
		// Same rule as getMax: a NaN minimum reads back as "auto".
		return (Float.isNaN(f) ? "auto" : f.toString());
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();

		String effect = this.getAttrValue("effect");

		// Appending the three keywords makes each check below fire when the value contains "all".
		if (MOMLMisc.containsText(effect, "all")) {
			effect += "|start|ambient|redraw";
		}

		if (MOMLMisc.containsText(effect, "start")) {
			this.getChart().applyStartEffect();
		}
		if (MOMLMisc.containsText(effect, "ambient")) {
			this.getChart().applyAmbientEffect();
		}
		if (MOMLMisc.containsText(effect, "redraw")) {
			this.getChart().applyRedrawEffect();
		}
	}

	@Override
	protected void onLayout(boolean changed, final int left, final int top,
			final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void remove() {
		// The chart's resources are released before the control itself is removed.
		this.getChart().release();
		super.remove();
	}

	@Override
	public void setChildElement(final DocumentNode documentNode,
			final String dataSrcId, final int dataSrcPos) {
		// Existing groups are cleared first, so a repeated call (as from setDataSource) replaces
		// the data instead of adding to it.
		this.getChart().clearData();

		// Legend entries from every LEGENDLIST child are gathered here and handed to the chart in
		// one call after the loop.
		final ArrayList<String> legendTitle = new ArrayList<String>();
		final ArrayList<Integer> legendColor = new ArrayList<Integer>();

		final int childSize = documentNode.getItemSize();

		for (int i = 0; i < childSize; i++) {
			DocumentNode childNode = (DocumentNode) documentNode.getItem(i);

			// Children named neither DATAGROUPLIST nor LEGENDLIST are ignored.
			if (childNode.getName().equals("DATAGROUPLIST")) {
				int datagroupSize = childNode.getItemSize();

				for (int j = 0; j < datagroupSize; j++) {
					DocumentNode datano = (DocumentNode) childNode.getItem(j);

					// collects values from each DATAGROUP
					final ArrayList<Float> groupValues = new ArrayList<Float>();
					final int valueSize;

					if (!datano.getName().equals("DATAGROUP")) {
						// skips nodes other than DATAGROUP
						continue;
					}

					String groupTitle = datano.getAttrValue("title");

					String groupColor = datano.getAttrValue("color");
					int groupColorInt;

					// A missing or empty color falls back to white; the same rule applies to
					// legend colors.
					if (groupColor == null || groupColor.equals("")) {
						groupColorInt = Color.WHITE;
					} else {
						groupColorInt = MOMLColor.parseColor(groupColor);
					}

					// If inline value contains, adds values to groupValues.
					valueSize = datano.getItemSize();

					// Every child is read as a value without checking its name; a missing or
					// unparsable "value" becomes NaN.
					for (int k = 0; k < valueSize; k++) {
						DocumentNode valueno = (DocumentNode) datano.getItem(k);
						groupValues.add(toFloat(valueno
								.getAttrValue("value")));
					}

					// If xpath expression contains, adds values to groupValues.
					String valuePath = datano.getAttrValue("valuePath");

					// Each data source node gives one value, written at that node's index. It
					// replaces an inline value at the same index or extends the list. For example,
					// inline [1,2] with four nodes gives four XPath results, while five inline
					// values with three nodes keep the last two inline values.
					if (MOMLMisc.isNotEmpty(valuePath)) {
						final XpathManager xpathManager = new XpathManager();
						final int nodeCount = DataSourceManager
								.getDataSourceNodeSize(this.getMomlContext()
										.getId(), super.dataSourceId);

						for (int p1 = 0; p1 < nodeCount; p1++) {
							// Called with the current position before each evaluation, so
							// valuePath is evaluated for node p1.
							xpathManager.xpathSaveDataSource(this
									.getMomlContext().getId(),
									super.dataSourceId, p1);
							Float f = toFloat(xpathManager
									.xpathEvaluate(
											this.getMomlContext().getId(),
											valuePath));

							setPaddedItem(groupValues, p1, f, Float.NaN);
						}
					}

					// set groupValues to chart
					this.getChart().addDataGroup(
							groupTitle,
							groupColorInt,
							(Float[]) groupValues
									.toArray(new Float[groupValues.size()]));
				}
			} else if (childNode.getName().equals("LEGENDLIST")) {
				int legendSize = childNode.getItemSize();
				String title, color;

				// sets legend titles and colors from LEGEND nodes.
				if (legendSize > 0) {
					for (int k = 0; k < legendSize; k++) {
						DocumentNode legendno = (DocumentNode) childNode
								.getItem(k);

						// A non-LEGEND child still takes a slot (empty title, white), so titles
						// and colors stay at the same positions.
						if (legendno.getName().equals("LEGEND")) {
							title = legendno.getAttrValue("title");
							color = legendno.getAttrValue("color");
						} else {
							title = "";
							color = "";
						}

						// A missing title becomes an empty string rather than null.
						if (title != null) {
							legendTitle.add(title);
						} else {
							legendTitle.add("");
						}

						if (color == null || color.equals("")) {
							legendColor.add(Color.WHITE);
						} else {
							int iColor = MOMLColor.parseColor(color);
							legendColor.add(iColor);
						}
					}
				}

				// If xpath expression contains, sets values to legendTitles.
				String valuePath = childNode.getAttrValue("titlePath");

				// XPath titles overwrite or extend legendTitle by node index, padding gaps with
				// empty strings.
				if (MOMLMisc.isNotEmpty(valuePath)) {
					final XpathManager xpathManager = new XpathManager();
					final int nodeCount = DataSourceManager
							.getDataSourceNodeSize(this.getMomlContext()
									.getId(), super.dataSourceId);

					for (int p2 = 0; p2 < nodeCount; p2++) {
						xpathManager.xpathSaveDataSource(this.getMomlContext()
								.getId(), super.dataSourceId, p2);
						String s = xpathManager.xpathEvaluate(this
								.getMomlContext().getId(), valuePath);

						setPaddedItem(legendTitle, p2, s, "");
					}
				}
			}
		}

		// Legends are set once, after every child has been read.
		this.getChart().setLegends(legendTitle, legendColor);
	}

	
	@Override
	public void setDataSource(CallContext caller, String dataSourceId) {

		super.setDataSource(caller, dataSourceId);

		// Data is rebuilt right away only after the initial update; before that, nothing is
		// rebuilt here.
		if (this.isInitialUpdated == true) {
			this.setChildElement(this.uiElement, null, 0);
		}
	}

	@Override
	public void setMOMLAttribute() {
		super.setMOMLAttribute();
		
		String dataSrc = this.getAttrValue("dataSource");
		// The data source is bound before min and max are applied.
		this.setDataSource(new CallContext(this), dataSrc);
		
		// Min and max come from the attributes' script results, and text that does not parse
		// becomes NaN.
		this.setMin(this.getAttrScriptResult("min"));
		this.setMax(this.getAttrScriptResult("max"));
	}

	public void setMax(final String max) {
		Float f;

		try {
			f = Float.parseFloat(max);
		} catch (NumberFormatException e) {
			// A non-numeric value such as "auto" becomes NaN, which getMax reports as "auto".
			f = Float.NaN;
		}

		this.getChart().setMaxValue(f.floatValue());
	}
	
	public void setMin(final String min) {
		Float f;

		try {
			f = Float.parseFloat(min);
		} catch (NumberFormatException e) {
			// As in setMax, non-numeric text becomes NaN.
			f = Float.NaN;
		}

		this.getChart().setMinValue(f.floatValue());
	}
	
	
	private static Float toFloat(String s) {
		// Returns NaN for empty input or any parse failure, so bad values never abort the data
		// loop.
		Float f = Float.NaN;
		if (MOMLMisc.isNotEmpty(s)) {
			try {
				f = Float.parseFloat(s);
			} catch (Exception e) {
			}
		}
		return f;
	}

	private static void setPaddedItem(ArrayList a, int i, Object item, Object padval) {
		// Indices past the end are padded up to i, then the item is appended. For example, size 2
		// and i=5 adds padval at 2, 3 and 4, then the item at 5. When i equals the size, it simply
		// appends. A smaller i replaces the existing item.
		if (a.size() <= i) {
			for (int m = a.size(); m < i; m++) {
				a.add(padval);
			}

			a.add(item);
		} else {
			a.set(i, item);
		}
	}
	
	private void createChartView() {
		// A previous view is detached before a new one is built, so rebuilding never leaves two
		// charts in the group.
		if (chartView != null)
			removeView(chartView);

		chartView = null;

		String type = this.getAttrValue("type");
		String align = this.getAttrValue("legendAlign");

		// "bar3d" is the only type that sets an automatic legend alignment of 0; "bar3dGroup",
		// "pie3d", "line" and the fallback all use 1.
		if ("bar3d".equals(type)) {
			chartView = new BarChartView(this.getContext());
			chartView.setDepthMode(1);

			if (align.equals("auto")) {
				chartView.setLegendAlign(0);
			}
		} else if ("bar3dGroup".equals(type)) {
			chartView = new BarChartView(this.getContext());
			chartView.setDepthMode(1);

			if (align.equals("auto")) {
				chartView.setLegendAlign(1);
			}
		} else if ("pie3d".equals(type)) {
			chartView = new PieChartView(this.getContext());
			chartView.setDepthMode(1);

			if (align.equals("auto")) {
				chartView.setLegendAlign(1);
			}
		} else if ("line".equals(type)) {
			chartView = new LineChartView(this.getContext());
			// Line charts are the only type drawn with depth mode 0.
			chartView.setDepthMode(0);

			if (align.equals("auto")) {
				chartView.setLegendAlign(1);
			}
		} else {
			// Any other or missing type falls back to a bar chart with depth mode 1.
			chartView = new BarChartView(this.getContext());
			chartView.setDepthMode(1);

			if (align.equals("auto")) {
				chartView.setLegendAlign(1);
			}
		}

		if (MOMLMisc.isEqual(this.getAttrValue("axis"), "false")) {
			chartView.hideAxis();
		}

		// Explicit "right" or "none" overrides the type-based choice; other values besides "auto"
		// leave the view's own alignment.
		if (align.equals("right")) {
			chartView.setLegendAlign(1);
		} else if (align.equals("none")) {
			chartView.setLegendAlign(0);
		}

		// The view is added to the base group so it fills it and does not take focus.
		this.getBaseGroupView().addView(chartView);
		chartView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		chartView.setFocusable(false);
	}

}
