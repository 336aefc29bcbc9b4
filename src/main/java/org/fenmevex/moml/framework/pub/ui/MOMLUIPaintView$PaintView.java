package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import org.fenmevex.moml.framework.pub.util.MOMLColor;

/**
 * Draws strokes onto a persistent bitmap. An unfinished pen stroke is first drawn onto a cache
 * bitmap that is cleared each frame, so the live stroke is redrawn rather than piled up.
 */
public class MOMLUIPaintView$PaintView extends View {
	private static final int DRAW_MODE_PEN = 0;
	private static final int DRAW_MODE_LINE = 1;
	private static final int DRAW_MODE_RECT = 2;
	private static final int DRAW_MODE_CIRCLE = 3;

	private char touchState = 0;
	Bitmap bitmap = null;
	Bitmap cacheBitmap = null;
	Canvas bitmapCanvas = null;
	Canvas cacheCanvas = null;
	private Path path = null;
	Paint  paint = null;
	private float startX, startY, endX, endY;
	private MOMLUIPaintView owner = null;
	public MaskFilter  mEmboss;
	public MaskFilter  mBlurOut;
	public MaskFilter  mBlurNor;
	public MaskFilter  curMaskFilter;
	private RectF shapeRect = null;

	public MOMLUIPaintView$PaintView(MOMLUIPaintView owner, Context c) {
		super(c);
		this.owner = owner;
    	path = new Path();
    	path.setFillType(Path.FillType.WINDING);
    	
    	mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);

    	mBlurOut = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
    	
    	mBlurNor = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);

		// Called by hand to build the first paint. Setters call it again, which throws away
		// changes made directly on paint, such as the eraser's.
		onFinishInflate();
	}
	
	public void setDrawMode(int parm_mode) {
		this.owner.m_draw_mode = parm_mode;
		onFinishInflate();
	}
	
	public void setStrokeWidth(int strokeWidth) {			
		paint.setStrokeWidth(strokeWidth);
		onFinishInflate();
	}
	
	public void setColor(int parm_color) {			
		paint.setColor(parm_color);
		onFinishInflate();
	}
	
	public void clear() {
		bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		invalidate();
	}

	public void setBackGroundImg(Drawable img)
	{
	}
	

	protected void onDraw(Canvas canvas) {
		
		canvas.drawBitmap(bitmap, 0, 0, null);

		// touchState is 1 between down and up; during that time a preview is drawn over the
		// committed bitmap but not stored.
		if (touchState == 1) {
			if (owner.m_draw_mode == DRAW_MODE_PEN) {
				cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				cacheCanvas.drawPath(path, paint);
				canvas.drawBitmap(cacheBitmap, 0, 0, null);
			} else if (owner.m_draw_mode == DRAW_MODE_LINE) {
				canvas.drawLine(startX, startY, endX, endY, paint);
			} else if (owner.m_draw_mode == DRAW_MODE_RECT) {
				canvas.drawRect(startX, startY, endX, endY, paint);
			} else if (owner.m_draw_mode == DRAW_MODE_CIRCLE) {
				shapeRect.left = startX;
				shapeRect.top = startY;
				shapeRect.right = endX;
				shapeRect.bottom = endY;
				canvas.drawOval(shapeRect, paint);
			}
		}
	}

	// Rebuilds the paint from the owner's current color, thickness and mask filter.
	@Override
	protected void onFinishInflate() {		
		paint = new Paint();	
		shapeRect = new RectF();
		paint.setAntiAlias(true);
		paint.setDither(true);			
		paint.setColor(MOMLColor.parseColor(owner.color));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);	
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setMaskFilter(curMaskFilter);
		// The width of 2 is set on the owner's paintView.paint, which is null during construction;
		// thickness is therefore 1 only when a filter is active.
		if(curMaskFilter != null && owner.thickness < 2)
		{
			owner.paintView.paint.setStrokeWidth(2);
		}
		else
		{
			paint.setStrokeWidth(owner.thickness);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Bitmaps are created only the first time the width changes; later resizes keep the old
		// bitmap and size.
		if(w != oldw)
		{
			if(bitmap == null)
			{
				if(bitmap != null)
				{
					bitmap.recycle();
					bitmap = null;
				}
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				if(cacheBitmap != null)
				{
					cacheBitmap.recycle();
					cacheBitmap = null;
				}
				cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmapCanvas = new Canvas(bitmap);
				cacheCanvas = new Canvas(cacheBitmap);
				bitmapCanvas.drawColor(Color.TRANSPARENT);
				cacheCanvas.drawColor(Color.TRANSPARENT);
				invalidate();
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		boolean result = true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (owner.m_draw_mode == DRAW_MODE_PEN) {
				path.reset();
				path.moveTo(x, y);
				
				bitmapCanvas.drawPath(path, paint);
			}
			else if (owner.m_draw_mode == DRAW_MODE_LINE
					|| owner.m_draw_mode == DRAW_MODE_RECT
					|| owner.m_draw_mode == DRAW_MODE_CIRCLE) {
				endX = x;
				endY = y;
			}
			startX = x;
			startY = y;
			invalidate();
			touchState = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (owner.m_draw_mode == DRAW_MODE_PEN) {
				// Each move draws a quadratic curve to the midpoint of the last and current
				// points, with the last point as control, for smooth strokes. With samples at
				// (0,0) then (10,4), the curve ends at (5,2).
				float cx = (startX + x) / 2;
				float cy = (startY + y) / 2;
				path.quadTo(startX, startY, cx, cy);
				// Erasing is drawn straight onto the bitmap as it goes, since the cache preview
				// cannot show cleared pixels.
				if(owner.erasing)
				{
					bitmapCanvas.drawPath(path, paint);
				}
				startX = x;
				startY = y;
			}
			else if (owner.m_draw_mode == DRAW_MODE_LINE
					|| owner.m_draw_mode == DRAW_MODE_RECT
					|| owner.m_draw_mode == DRAW_MODE_CIRCLE) {
				endX = x;
				endY = y;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (owner.m_draw_mode == DRAW_MODE_PEN) {
				// A tap with no movement becomes a dot; path.moveTo alone leaves the path empty.
				if (path.isEmpty() && startX == x && startY == y) {
					bitmapCanvas.drawPoint(x, y, paint);
				}
				else {
					path.quadTo(startX, startY, x, y);
					bitmapCanvas.drawPath(path, paint);
				}						
			}
			else if (owner.m_draw_mode == DRAW_MODE_LINE) {
				bitmapCanvas.drawLine(startX, startY, x, y, paint);
			}
			else if (owner.m_draw_mode == DRAW_MODE_RECT) {
				bitmapCanvas.drawRect(startX, startY, x, y, paint);
			}
			else if (owner.m_draw_mode == DRAW_MODE_CIRCLE) {
				shapeRect.left = startX;
				shapeRect.top = startY;
				shapeRect.right = x;
				shapeRect.bottom = y;
				bitmapCanvas.drawOval(shapeRect, paint);
			}				
			invalidate();
			touchState = 0;
			break;
		default:
			result = false;
		}
	
		return result;
	}
}
