/*
 * Renders an image gallery as a single custom view. It draws the drawable at index, shifted
 * sideways by offsetX while the user drags, and can add a dot page indicator along the bottom. The
 * owner supplies drawImg, imgPath and scaleType through setters and forwards touches to
 * touchEvent. touchEvent tracks drag offset and speed; on release it either snaps back to offset
 * zero or posts a numbered message to a GalleryHandler built around this view. The static
 * accessors give code outside the instance read and write access to index, offsetX, flickDistance,
 * flickingMoveControl and the other private fields. goPostiton and scrollToPosition keep an
 * optional HorizontalScrollView in step with index.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import org.fenmevex.moml.core.framework.GalleryHandler;
import org.fenmevex.moml.core.framework.ImageManager;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIBaseGallery extends View {
	private HorizontalScrollView scroll;
	/**
	 * Horizontal drag offset of the current image in pixels: negative while dragging left,
	 * positive while dragging right, zero at rest.
	 */
	private int offsetX;
	private long downTime, upTime;

	private float downX;
	private float downY;
	private boolean dragging;
	/**
	 * Set to an eighth of the view width on touch down and multiplied by the release speed on
	 * release; resetFlickDistanceOf sets it to a fixed 50 instead.
	 */
	private int flickDistance = 0;

	private long lastMoveTime;
	/**
	 * Pixels per millisecond between the last two move events; while dragging it is kept at 1 or
	 * more.
	 */
	private float speed;


	// 인덱스 컨트롤
	private int index = 0;
	// Image 컨트롤
	private String[] imgPath;
	private Drawable[] drawImg;

	private ImageManager imgCache;

	private String scaleType;

	private String style;

	// Scroll 컨트롤
	private int scrollMoveWidth = 0;

	// Flicking
	private boolean flickingMoveControl = true;

	private Handler handler = new GalleryHandler(this);
	private MOMLContext momlContext;

	private MOMLUIGallery gallery;

	/**
	 * style is compared with equals here, in onDraw and in scaleRect, so it must be non-null. Only
	 * the "dot" style creates bgPaint and dotPaint, and onDraw uses them only for that style.
	 */
	public MOMLUIBaseGallery(MOMLUIGallery owner, String strStyle, ImageManager imgCache) {
		super(owner.getContext());
		this.style = strStyle;
		this.imgCache = imgCache;
		this.gallery = owner;
		momlContext = gallery.getMomlContext();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);

		if(style.equals("dot")) {
			bgPaint = new Paint();
			dotPaint = new Paint();
			bgPaint.setColor(Color.GRAY);
			dotCount = 10;
		}

	}

	public void setImgPath(String[] strImgPath) {
		this.imgPath = strImgPath;
	}

	public String[] getImgPath() {
		return imgPath;
	}

	public void setDrawImg(Drawable[] mDrawImg) {
		this.drawImg = mDrawImg;
	}

	/**
	 * Requires drawImg to be set and index to lie within it.
	 */
	public void setPrevImg(ImageView img) {
		img.setBackgroundDrawable(drawImg[index]);
	}

	public void setScaleType(String sctype) {
		this.scaleType = sctype;
	}

	public String getScaleType() {
		return scaleType;
	}

	public void setIndex(int mNIndex){
		index = mNIndex;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Clears the drag offset so the new index is drawn at rest, then moves the thumbnail strip if
	 * one was attached.
	 */
	public void goPostiton(int nIndex) {
		index = nIndex;
		offsetX = 0;
		
		//invalidate
		invalidate();

		//scrollTo
		if(scroll != null) 
			scrollToPosition(nIndex);
		
	}

	public void setFlickingMoveControl(boolean flickingMoveControl) {
		this.flickingMoveControl = flickingMoveControl;
	}

	public boolean isFlickingMoveControl() {
		return flickingMoveControl;
	}

	// scroll 포지션 컨트롤
	private void scrollToPosition(int dIndex) {
		int x = scrollMoveWidth * Math.max(dIndex-2, 0);
		if (scroll!=null) {
			if (scroll.getVisibility()==View.VISIBLE && scroll.getAnimation()==null)
			{
				scroll.smoothScrollTo(x,0);
			} else {
				scroll.scrollTo(x, 0);
			}

		}
	}


	public void setScrollMoveWidth(int mNScrollMoveWidth) {
		this.scrollMoveWidth = mNScrollMoveWidth;
	}

	public void setScroll(HorizontalScrollView mScroll) {
		this.scroll = mScroll;
	}

	public HorizontalScrollView getM_scroll() {
		return scroll;
	}

	/**
	 * Indicator paints and the number of dots in the current cluster, created only for the "dot"
	 * style.
	 */
	private Paint bgPaint;
	private Paint dotPaint;
	private int dotCount;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if ( drawImg == null || drawImg.length == 0)
			return;

		int x = offsetX;


		if (drawImg != null) {
			// Dragging left: the current image spans x to x plus the width and the next image
			// follows on the right. With width 400 and offsetX -100 they span -100..300 and
			// 300..700.
			if (x < 0) {

				int left = x + this.getWidth();
				int right = left + this.getWidth();
				int top = 0;
				int bottom = top + this.getHeight();

				if (index < drawImg.length && drawImg[index]!=null) {
					setDrawableBounds(drawImg[index], x, top, left, bottom);
					drawImg[index].draw(canvas);
				}


				if (index + 1 < drawImg.length && drawImg[index + 1]!=null) {
					setDrawableBounds(drawImg[index + 1], left, top, right,
							bottom);
					drawImg[index + 1].draw(canvas);
				}

				
			} else if( x > 0) {
				
				// Dragging right: the previous image ends at x and the current image starts there.
				// With width 400 and offsetX 100 they span -300..100 and 100..500.
				int left = x - this.getWidth();
				
				if(drawImg.length > index) {
					
					int top = 0;
					int right = left + this.getWidth();
					int left2 = right;
					int right2 = right + this.getWidth();
					int bottom = top + this.getHeight();
					
					if(index < drawImg.length && drawImg[index] != null) {
						setDrawableBounds(drawImg[index], left2, top, right2, bottom);
						drawImg[index].draw(canvas);
					}
					
					if((index - 1) >= 0 && drawImg[index - 1] != null) {
						setDrawableBounds(drawImg[index - 1], left, top, right, bottom);
						drawImg[index - 1].draw(canvas);
					}

				}
				
			} else if ( x == 0) {
				
				
				// At rest only the current image is drawn, filling the whole view.
				int top = 0;
				int right = this.getWidth();
				int left = 0;
				int bottom = top + this.getHeight();
				
				if(index <= drawImg.length- 1 && drawImg[index] != null) {
					setDrawableBounds(drawImg[index], left, top, right, bottom);
					drawImg[index].draw(canvas);
				}
				
			}
		}

		if(style.equals("dot")) {
			// The bar covers the bottom tenth of the view and the dot radius is an eightieth of
			// the width. At width 800 the radius is 10 and centres are 30 apart, so five dots span
			// 140 pixels around the middle with the first centre at 340.
			int totalBgHeight = getHeight() / 10;
			canvas.drawRect(0, this.getHeight() - totalBgHeight, this.getWidth(), this.getHeight(), bgPaint);

			int dotRadius = (getWidth() / 20) / 4;
			int dotSpacing = dotRadius * 2;
			int dotHorizontalSpacing = dotRadius;

			int totalDotWidth = ((dotSpacing + dotHorizontalSpacing) * drawImg.length) - dotHorizontalSpacing;

			// More than ten images are shown ten at a time. With 23 images and index 21,
			// totalNumCluster is 2 with a remainder of 3; index 21 falls in cluster 2, so three
			// dots are drawn and the second is highlighted.
			if(drawImg.length > 10) {
				final int CLUSTER_MOVE_INTERVAL = 3;

				//	있을수 있는 최대 클러스터 
				int totalNumCluster = drawImg.length / 10;
				//	마지막 클러스터의 사진갯수 
				int restOfLastCluster = drawImg.length % 10;
				//	현재가 어느 cluster에 있는 사진인가
				int clusterIndex = index / 10;
				//	현재 cluster에서 index	
				int indexInCluster = index % 10;

				if(this.index / 10 == totalNumCluster) {
					dotCount = restOfLastCluster;
				} else {
					dotCount = 10;
				}

				totalDotWidth = ((dotSpacing + dotHorizontalSpacing) * dotCount) - 1;

				for(int i=0; i<dotCount; i++ ) {
					if(i == indexInCluster) {
						dotPaint.setColor(Color.parseColor("#cd1039"));
					} else {
						dotPaint.setColor(Color.WHITE);
					}

					canvas.drawCircle(((getWidth() / 2) - (totalDotWidth / 2)) + dotHorizontalSpacing + (dotHorizontalSpacing  * 2 + dotHorizontalSpacing) * i , getHeight() - totalBgHeight + (totalBgHeight / 2), dotHorizontalSpacing, dotPaint); 
				}

				//	 클러스터간의 위치 구분
				dotPaint.setColor(Color.parseColor("#cd1039"));
				// Draws three small markers at 1, 2 and 3 radius widths from an edge: on the left
				// when clusterIndex is above zero, on the right when it is below totalNumCluster.
				for(int i=1; i<CLUSTER_MOVE_INTERVAL + 1; i++) {

					if(clusterIndex > 0) {
						canvas.drawCircle(dotHorizontalSpacing * i ,getHeight() - totalBgHeight + (totalBgHeight / 2), dotHorizontalSpacing / 2, dotPaint); 
					}

					if(clusterIndex < totalNumCluster) {
						canvas.drawCircle(this.getWidth() - dotHorizontalSpacing * i ,getHeight() - totalBgHeight + (totalBgHeight / 2), dotHorizontalSpacing / 2, dotPaint); 
					}
				}

			} else {
				// With ten or fewer images there is one dot per image; the dot at index is
				// highlighted and the rest are white.
				for(int i=0; i<drawImg.length; i++) {
					if(i == index) {
						dotPaint.setColor(Color.parseColor("#cd1039"));
					} else {
						dotPaint.setColor(Color.WHITE);
					}

					canvas.drawCircle(((getWidth() / 2) - (totalDotWidth / 2)) + dotHorizontalSpacing + (dotHorizontalSpacing  * 2 + dotHorizontalSpacing) * i , getHeight() - totalBgHeight + (totalBgHeight / 2), dotHorizontalSpacing, dotPaint); 

				}

			}
		}

	}

	/**
	 * Returns the destination rectangle for an image of the given pixel size inside the given box.
	 * "fill" stretches the image to the box, while "fitTop" and any other scaleType delegate to
	 * MOMLMisc. scaleType must be set before drawing, since it is compared with equals.
	 */
	public Rect scaleRect(int width, int height, int screenLeft, int screenTop,
			int screenRight, int screenBottom) {
		Rect dest;

		if (scaleType.equals("fill")) {
			dest = new Rect(screenLeft, screenTop, screenRight, screenBottom);
		} else {
			if (scaleType.equals("fitTop")) {
				dest = MOMLMisc.fitTopRect(width, height, screenLeft, screenTop, screenRight, screenBottom);
			} else {
				dest = MOMLMisc.fitCenterRect(width, height, screenLeft, screenTop, screenRight, screenBottom);
				//	thumbnail type에서 위로 약간 붙여 주도록 한다. 
				if(style.equals("thumbnail")) {
					// For the thumbnail style a centred image is raised by the gap above it, but
					// by at most an eighth of the box height: with a 400-pixel box and a 100-pixel
					// gap it moves up 50.
					if(dest.top - screenTop > 0) {
						dest.offset(0, -java.lang.Math.min(dest.top - screenTop, (screenBottom-screenTop)/ 4 / 2));
					}
				}
			}
		}

		return dest;
	}

	private void setDrawableBounds(Drawable drawable, int left, int top,
			int right, int bottom) {
		// Only bitmap drawables are scaled, using the bitmap's own size, and the box top is always
		// passed as 0. Other drawables get the raw bounds.
		if (drawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			Rect rect = scaleRect(bm.getWidth(), bm.getHeight(), left, 0, right,
					bottom);

			left = rect.left;
			top = rect.top;
			right = rect.right;
			bottom = rect.bottom;
		}

		drawable.setBounds(left, top, right, bottom);
	}
	
	/**
	 * @param evt the touch event
	 * @return true when the event is handled as a horizontal drag
	 */
	public boolean touchEvent(MotionEvent evt) 
	{
		boolean bRet = false;
		
		if (evt.getAction() == MotionEvent.ACTION_DOWN) 
		{
			if (this.flickingMoveControl) 
			{
				// Resets the gesture state only while flicking is enabled, so a touch that starts
				// before it is re-enabled keeps the previous downX and offset.
				this.flickDistance = this.getWidth() / 8;
				downTime = System.currentTimeMillis();
				
				offsetX =  0;
				speed = 1f;
				
				downX = evt.getX();
				downY = evt.getY();
			}
		} else if(evt.getAction() == MotionEvent.ACTION_MOVE) { 

			// pickup threshold
			if (!dragging ) 
			{
				// A drag begins once horizontal movement exceeds 5 pixels and outweighs vertical
				// movement; until then this method returns false.
				float dx = java.lang.Math.abs(this.downX - evt.getX());
				float dy = java.lang.Math.abs(this.downY - evt.getY());
				if (dx > 5.0f && dx>dy ) 
					dragging = true;
			}
			
			// if pickup threshold exceeded...
			if (dragging) {
				bRet = true;
				
				if (this.flickingMoveControl) 
				{
					int nLastOffset = offsetX;
					long nLastMoveTime = lastMoveTime;
					lastMoveTime = System.currentTimeMillis();
	
					offsetX = (int) (evt.getX() - downX);
					
					// Speed is the offset change divided by the milliseconds since the previous
					// move. Values below 1 are raised to 1, so the release multiplier never
					// shrinks flickDistance.
					speed = Math.abs(((float) (offsetX - nLastOffset))
							/ (lastMoveTime - nLastMoveTime));
					if(((int)speed) == 0)
						speed = 1;
					
					/** 끝에 도달한 경우 Flicking 절반 적용 */
					if(index == 0 && offsetX > 0 || 
							index == drawImg.length - 1 && offsetX < 0)
						offsetX = offsetX / 2;
					
					invalidate();
				}
			}
		} else if (evt.getAction() == MotionEvent.ACTION_UP && dragging || evt.getAction() == MotionEvent.ACTION_CANCEL && dragging) {
			bRet = true;
			dragging = false;
			
			// Flicking stays off after a release until the snap-back below or enableFlickingMoveOf
			// turns it back on.
			if(flickingMoveControl)
				flickingMoveControl = false;
			
			//	빠르게 움직였다면 속도에 따라 flicking거리 가중치 설정
			if(speed > 10)
				speed = 5;
			
			// Speeds up to 10 scale flickDistance as they are, and faster ones count as 5. At
			// width 400 the base of 50 becomes 150 at speed 3, 500 at speed 10 and 250 at speed
			// 12.
			flickDistance = (int)(flickDistance * speed);

			long timeDistance = 0;
			
			upTime = System.currentTimeMillis();
			
			timeDistance = upTime - downTime;
			
			int eventType = 0;
			// An offset of exactly zero takes the rightward case, where it snaps back.
			if (offsetX < 0) {
				eventType = 0;
			} else {
				eventType = 1;
			}

			switch (eventType) {
			case 0: /** Right => Left */

				// A drag of at most half the width that lasted 200 ms or more, or any drag under 5
				// pixels, snaps back or posts message 3; anything else posts message 0. At width
				// 400, -150 after 300 ms posts 3; -150 within 150 ms or -250 at any pace posts 0;
				// -20 after 300 ms snaps back.
				if (offsetX >= -this.getWidth() / 2 && timeDistance >= 200
						|| offsetX >= -5) {
					if (offsetX < -30) {
						this.handler.sendEmptyMessage(3);
					} else {
						offsetX = 0;
						invalidate();
						this.flickingMoveControl = true;
						return true;
					}
				} else {
					this.handler.sendEmptyMessage(0);
				}
				break;
				
			case 1: /** Left => Right */
				// Mirrors the leftward case: a slow drag over 30 pixels posts message 2, a fast or
				// past-half drag posts message 1, and anything else snaps back.
				if (offsetX <= this.getWidth() / 2 && timeDistance >= 200
						|| offsetX <= 5) {
					if (offsetX > 30) {
						this.handler.sendEmptyMessage(2);
					} else {
						offsetX = 0;
						invalidate();
						this.flickingMoveControl = true;
						return true;
					}
				} else {
					this.handler.sendEmptyMessage(1);
				}
				break;
			}
		} 
		return bRet;
	}

	// Static accessors for the gallery's state
	public static int getIndexOf(MOMLUIBaseGallery gallery) {
		// Static accessors that read and write a given instance's private fields directly.
		return gallery.index;
	}

	public static void setOffsetXOf(MOMLUIBaseGallery gallery, int offsetX) {
		gallery.offsetX = offsetX;
	}

	public static void setIndexOf(MOMLUIBaseGallery gallery, int index) {
		gallery.index = index;
	}

	public static Drawable[] getDrawImgOf(MOMLUIBaseGallery gallery) {
		return gallery.drawImg;
	}

	public static void resetFlickDistanceOf(MOMLUIBaseGallery gallery) {
		gallery.flickDistance = 50;
	}

	public static void scrollToPositionOf(MOMLUIBaseGallery gallery, int index) {
		gallery.scrollToPosition(index);
	}

	public static Handler getHandlerOf(MOMLUIBaseGallery gallery) {
		return gallery.handler;
	}

	public static int getOffsetXOf(MOMLUIBaseGallery gallery) {
		return gallery.offsetX;
	}

	public static ImageManager getImgCacheOf(MOMLUIBaseGallery gallery) {
		return gallery.imgCache;
	}

	public static String[] getImgPathOf(MOMLUIBaseGallery gallery) {
		return gallery.imgPath;
	}

	public static MOMLContext getMomlContextOf(MOMLUIBaseGallery gallery) {
		return gallery.momlContext;
	}

	public static void enableFlickingMoveOf(MOMLUIBaseGallery gallery) {
		gallery.flickingMoveControl = true;
	}

	public static MOMLUIGallery getGalleryOf(MOMLUIBaseGallery gallery) {
		return gallery.gallery;
	}

	public static int getFlickDistanceOf(MOMLUIBaseGallery gallery) {
		return gallery.flickDistance;
	}

	public static HorizontalScrollView getScrollOf(MOMLUIBaseGallery gallery) {
		return gallery.scroll;
	}
	
}
