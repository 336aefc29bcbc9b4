package org.fenmevex.moml.core.framework;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Calendar geometry and colors. The colors are ARGB and fully opaque.
 */
public final class CalendarLayout {
	/*
	 *  define cell member : width / height / gap
	 */
	private float width=320;
	private float height=560;
	private float cellWidth=60;
	private float cellHeight=60;
	private float gapX=1;
	private float gapY=1;
	private float marginLeft;
	private float marginRight;
	private float marginTop;
	private float marginBottom;
	private float marginSide;
	
	/*
	 *  define the parts above the grid and the scale of the 320 wide design
	 */
	private float widthRatio = 1;
	private float heightRatio = 1;
	private float controlBarHeight = 40;
	private int controlBarMode = 1;
	private float titleHeight = 30;
	private float titleSpacing = 1;
	
	
	/*
	 *  define color
	 */
	private int headerColor = 0xffe66060;
	private int weekdayColor = 0xff3f3f48;
	private int sundayColor = 0xff4481c5;
	private int todayColor = 0xffffffff;
	private int holidayColor = 0xffe66060;
	private int itemColor = 0xffffffff;
	
	private int offset = 0;
	
	public final float getWidth() {
		return width;
	}

	public final void setWidth(float width) {
		this.width = width;
	}
	
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	public final float getHeight() {
		return height;
	}

	/**
	 * Returns a vertical position from the top and bottom margins and gapY. Each term is
	 * truncated to int before summing. For example, with defaults and zero margins, column 2 gives
	 * 60*2 + 1*3 = 123.
	 */
	public final float getCellY( int colum )
	{
		return (int)this.getCellHeight() * colum
				+ ((int)this.getMarginTop() + (int)this.getMarginBottom() +
						(int)this.getGapY() * (colum + 1)) + this.offset;
	}
	public final void setHeight(float height) {
		this.height = height;
	}

	public final float getCellWidth() {
		return cellWidth;
	}

	public final void setCellWidth(float cellWidth) {
		this.cellWidth = cellWidth;
	}

	public final float getCellHeight() {
		return cellHeight;
	}

	public final void setCellHeight(float cellHeight) {
		this.cellHeight = cellHeight;
	}

	public final float getGapX() {
		return gapX;
	}

	public final void setGapX(float gapX) {
		this.gapX = gapX;
	}

	public final float getGapY() {
		return gapY;
	}

	public final void setGapY(float gapY) {
		this.gapY = gapY;
	}

	public final float getMarginLeft() {
		return marginLeft;
	}

	public final void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}
	
	public final float getMarginRight() {
		return marginRight;
	}
	
	public final void setMarginRight(float margin) {
		marginRight = margin;
	}

	public final float getMarginTop() {
		return marginTop;
	}

	public final void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}
	
	public final float getMarginBottom() {
		return marginBottom;
	}
	
	public final void setMarginBottom(float margin) {
		marginBottom = margin;
	}
	
	public final float getMarginSide() {
		return marginSide;
	}

	public final void setMarginSide(float marginSide) {
		this.marginSide = marginSide;
	}

	public final int getHeaderColor() {
		return headerColor;
	}

	public final int getWeekdayColor() {
		return weekdayColor;
	}

	public final int getSundayColor() {
		return sundayColor;
	}

	public final int getTodayColor() {
		return todayColor;
	}

	public final int getHolidayColor() {
		return holidayColor;
	}

	/**
	 * A new plain background for a day cell, for when no cell image is found.
	 */
	public final Drawable getItemBackground() {
		return new ColorDrawable(itemColor);
	}

	public final float getWidthRatio() {
		return widthRatio;
	}

	/**
	 * Scale of the 320 wide design the text sizes follow.
	 */
	public final void setWidthRatio(float widthRatio) {
		this.widthRatio = widthRatio;
	}

	/**
	 * Scale of the 320 wide design the cell height (getCellHeight) follows.
	 */
	public final void setHeightRatio(float heightRatio) {
		this.heightRatio = heightRatio;
	}

	/**
	 * Height of one row of day cells: the cell height scaled by the height ratio.
	 */
	public final float getRowHeight() {
		return cellHeight * heightRatio;
	}

	/**
	 * Height of the grid with lineCount rows and the gaps between them.
	 */
	public final float calcGridHeight(int lineCount) {
		if (lineCount <= 0) {
			return 0;
		}
		return lineCount * getRowHeight() + (lineCount - 1) * gapY;
	}

	/**
	 * 0 lays the calendar out without its control bar; any other mode with it.
	 */
	public final void setControlBarMode(int mode) {
		this.controlBarMode = mode;
	}

	/**
	 * Height the control bar takes: 0 when the mode leaves it out.
	 */
	public final float getControlBarHeight() {
		return controlBarMode == 0 ? 0 : controlBarHeight;
	}

	public final void setControlBarHeight(float controlBarHeight) {
		this.controlBarHeight = controlBarHeight;
	}

	public final float getTitleHeight() {
		return titleHeight;
	}

	public final void setTitleHeight(float titleHeight) {
		this.titleHeight = titleHeight;
	}

	/**
	 * Gap between the row of weekday names and the grid.
	 */
	public final void setTitleSpacing(float titleSpacing) {
		this.titleSpacing = titleSpacing;
	}

	/**
	 * Top of the grid: the control bar, the weekday names and the gap below them.
	 */
	public final float getGridTop() {
		return getControlBarHeight() + titleHeight + titleSpacing;
	}

	/**
	 * Height of the whole calendar, the grid being getHeight() high.
	 */
	public final float getTotalHeight() {
		return getGridTop() + height;
	}
}
