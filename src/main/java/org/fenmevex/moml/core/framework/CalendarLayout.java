package org.fenmevex.moml.core.framework;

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
	 *  define color
	 */
	private int headerColor = 0xffe66060;
	private int weekdayColor = 0xff3f3f48;
	private int sundayColor = 0xff4481c5;
	private int todayColor = 0xffffffff;
	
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
	 * Returns a vertical position, yet it adds the left and right margins and gapX. Each term is
	 * truncated to int before summing. For example, with defaults and zero margins, column 2 gives
	 * 60*2 + 1*3 = 123.
	 */
	public final float getCellY( int colum )
	{
		return (int)this.getCellHeight() * colum
				+ ((int)this.getMarginLeft() + (int)this.getMarginRight() +
						(int)this.getGapX() * (colum + 1)) + this.offset;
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
}
