/*
 * Shows a swipeable image gallery whose image paths come from the nodes of a data source, with a
 * preview view behind it and, when previewStyle is "thumbnail", a strip of tappable thumbnails
 * along the bottom. setMOMLAttribute runs first and creates previewView and baseGallery and fills
 * imagePaths. onInitialUpdate then adds the views, preloads images around the start index and
 * builds the strip. Images load asynchronously through imgCache and come back through updateImage,
 * which routes each one by its key: "gallery_prev", "gallery_" plus an index, or a bare index for
 * thumbnails. nextPhoto and prevPhoto keep a window of decoded images around currentIndex and drop
 * images three steps away, and static accessors expose the private state to other classes.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.ImageManager;
import org.fenmevex.moml.core.framework.GalleryClickListener;
import org.fenmevex.moml.core.framework.GalleryAnimationListener;
import org.fenmevex.moml.core.framework.GalleryTouchListener;
import org.fenmevex.moml.core.framework.ThumbnailClickListener;
import org.fenmevex.moml.core.framework.FadeInAnimationListener;
import org.fenmevex.moml.core.framework.PreviewView;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.datasource.DataSourceManager;
import org.fenmevex.moml.framework.pub.datasource.XpathManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIGallery extends BaseControl{
	
	/**
	 * Created once, in setMOMLAttribute; it draws the full-size images and holds the same
	 * drawables array that updateImage fills.
	 */
	private MOMLUIBaseGallery baseGallery;
	public static ObjectApiInfo			objApiInfo;
	
	public static final String ATTR_scaleType = "scaleType";
	
	public static final String GALLERY_PREV_IMG = "gallery_prev";
	/**
	 * The prefix is exactly 8 characters long, and updateImage relies on that when it splits keys
	 * such as "gallery_12" into prefix and index 12.
	 */
	public static final String GALLERY_IMG = "gallery_";
	public static final String IMG_CACHE_SHOW = "SHOW";
	public static final String IMG_CACHE_HIDE = "HIDE";
	
	public static final String ATTR_scaleType_fit = "fit";
	public static final String ATTR_scaleType_fill = "fill";
	public static final String ATTR_scaleType_fitTop = "fitTop";
	
	private LinearLayout thumbnailContainer;
	private HorizontalScrollView thumbnailScroll;
	
	public MOMLUIGallery(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement)
	{
		super(momlContext, superView, uiElement);
	}

	/**
	 * Only the value "thumbnail" changes behaviour; null or empty is turned into "none".
	 */
	private String previewStyle = "none";
	/**
	 * Has one slot per image path; a slot is null until updateImage stores the loaded drawable,
	 * and nextPhoto, prevPhoto and destroyView set it back to null.
	 */
	private Drawable[] drawables;
	
	/**
	 * Start index for preloading and the step counter for nextPhoto and prevPhoto; baseGallery
	 * keeps its own index, which getIndex returns.
	 */
	private int currentIndex = 0;
	private ImageView previewView = null;
	private String[] imagePaths;
	private boolean scrollEnabled = true;
	
	/**
	 * Attached to baseGallery only when imagePaths exist.
	 */
	private View.OnClickListener clickListener = new GalleryClickListener(MOMLUIGallery.this);
	
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		
		previewStyle = getAttrValue("previewStyle");
		
		// Guarded so that a repeated attribute pass reuses the existing preview view.
		if(previewView == null) previewView = new PreviewView(this, getContext());
		if(previewStyle == null || previewStyle.equals("")) previewStyle = "none";
		
		String dataSrc = getAttrValue("dataSource");
		setDataSource(new CallContext(this), dataSrc);
		
		if(baseGallery == null){
			
			baseGallery = new MOMLUIBaseGallery(this, previewStyle, imgCache);
			
		}
		
		 // Must come after baseGallery is created, because setScaleType forwards to it; when the
		 // attribute is absent, getDefaultAttrValue supplies "fit".
		 setScaleType(parseLayoutAttrScript(ATTR_scaleType));
		
		XpathManager xm = new XpathManager();
		
		// Without a data source, imagePaths and drawables stay null, so no listeners are attached,
		// preloadImages does nothing and no thumbnails are built.
		if(dataSourceId != null){
			
			int dsNodeSize = DataSourceManager.getDataSourceNodeSize(getMomlContext().getId(), dataSourceId);
			imagePaths = new String[dsNodeSize]; 
			drawables = new Drawable[dsNodeSize];
			
			for(int i=0; i<dsNodeSize; i++){
				
				// Selects node i, so that the imagePath expression on the next line is evaluated
				// against that node.
				xm.xpathSaveDataSource(getMomlContext().getId(), dataSourceId, i);
				String path = xm.xpathEvaluate(getMomlContext().getId(), getAttrValue("imagePath"));
				
				// The path is resolved against the document's relative path before it is stored.
				imagePaths[i] = MOMLMisc.resolvePath(this.uiElement.getRelativePath(), path);
				
			}
		
			baseGallery.setImgPath(imagePaths);
			baseGallery.setDrawImg(drawables);
		
		}
		
		if(imagePaths != null){
			
			baseGallery.setOnClickListener(clickListener);
			baseGallery.setOnTouchListener(new GalleryTouchListener(MOMLUIGallery.this));
			
		}

	}

	@Override
	protected final String getDefaultAttrValue(String attributeName){
		
		if (attributeName.equals(ATTR_scaleType))
		{
			return ATTR_scaleType_fit;
		}
		
		return super.getDefaultAttrValue(attributeName);
	}
	
	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();
		
		// Children added later are drawn above earlier ones, so the gallery covers the preview
		// view and the thumbnail strip sits on top of both.
		addView(previewView);
		addView(baseGallery);
		
		ViewGroup.LayoutParams layoutParams1 = getLayoutParams();
		
		String index = getAttrValue("index");
		
		if(MOMLMisc.isNotEmpty(index)){
			
			// A non-numeric index attribute makes parseInt throw NumberFormatException.
			currentIndex = Integer.parseInt(index);
			
		}

		// The layout params may not be in pixels yet; onLayout preloads again with the real bounds
		// when they change.
		preloadImages(currentIndex, layoutParams1.width, layoutParams1.height);
		
		if(previewStyle.equals("thumbnail")){
			
				// The strip takes 25% of the height and each thumbnail a fifth of the width; for
				// example, 500x800 gives scrollHeight 200 and thumbWidth 100.
				int scrollHeight = layoutParams1.height * 25 / 100;
				int thumbWidth = layoutParams1.width / 5;
			
				ViewGroup.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight);
				((FrameLayout.LayoutParams)layoutParams2).gravity = Gravity.BOTTOM;
				
				ViewGroup.LayoutParams containerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				((LinearLayout.LayoutParams)containerLP).gravity = Gravity.BOTTOM;
				
				thumbnailScroll = new HorizontalScrollView(getContext());
				
				thumbnailScroll.setLayoutParams(layoutParams2);
				
				thumbnailContainer = new LinearLayout(getContext());
				thumbnailContainer.setLayoutParams(containerLP);
				
				// Twice 5% of each dimension: thumbWidth 100 gives padding 10 and scrollHeight 200
				// gives paddingT 20, so each thumbnail is 90x180 inside its 100x200 grey cell.
				int padding = ((thumbWidth * 5 / 100) << 1);
				int paddingT = ((scrollHeight * 5 / 100) << 1);
				
				if(imagePaths != null){
					
					for(int a=0; a<imagePaths.length; a++){
						
						ViewGroup.LayoutParams thumbbgLP = new LinearLayout.LayoutParams(thumbWidth, scrollHeight);
						
						LinearLayout thumbbgContainer = new LinearLayout(getContext());
						thumbbgContainer.setLayoutParams(thumbbgLP);
						thumbbgContainer.setBackgroundColor(Color.parseColor("#aa787878"));
						
						ViewGroup.LayoutParams thumbnailLP = new LinearLayout.LayoutParams(thumbWidth - padding, scrollHeight - paddingT);
						((LinearLayout.LayoutParams)thumbnailLP).gravity = Gravity.CENTER;
						
						ImageView thumbnail = new ImageView(getContext());
						thumbnail.setLayoutParams(thumbnailLP);
						// The tag stores the image position a.
						thumbnail.setTag(a);
						thumbnail.setOnClickListener(new ThumbnailClickListener(MOMLUIGallery.this));
						thumbbgContainer.addView(thumbnail);
						thumbnailContainer.addView(thumbbgContainer);
						
					}
				
				}
				
				if(imagePaths != null && imagePaths.length != 0){
					
					if(previewStyle.equals("thumbnail")){
						
						for(int a=0; a<imagePaths.length; a++){
							
							// Thumbnail keys are bare indices such as "3"; because they are 8
							// characters or fewer, updateImage sends them to its thumbnail branch.
							imgCache.loadImage(getMomlContext(), imagePaths[a], String.valueOf(a), thumbWidth - padding, scrollHeight - paddingT, IMG_CACHE_SHOW);
							
						}
						
						thumbnailScroll.addView(thumbnailContainer);
						
						// baseGallery gets the scroll view and one cell width as its scroll step.
						baseGallery.setScroll(thumbnailScroll);
						baseGallery.setScrollMoveWidth(thumbWidth);
						
						addView(thumbnailScroll);
						
					}
				
				}
				
		}

		// Preloads once more and positions baseGallery at the start index.
		setIndex(currentIndex);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(changed){
			
			preloadImages(currentIndex, right - left, bottom - top);
			
			// A thumbnail strip built while the layout params were not yet in pixels is sized
			// again from the real bounds.
			int scrollHeight = (bottom - top) * 25 / 100;
			int thumbWidth = (right - left) / 5;
			// Rebuilds only when a strip exists and its height or first cell width differs from
			// the values computed from the new bounds, so an unchanged size causes no reload.
			if(thumbnailContainer != null && imagePaths != null && thumbnailContainer.getChildCount() > 0
					&& (thumbnailScroll.getLayoutParams().height != scrollHeight
						|| thumbnailContainer.getChildAt(0).getLayoutParams().width != thumbWidth)){
				
				int padding = ((thumbWidth * 5 / 100) << 1);
				int paddingT = ((scrollHeight * 5 / 100) << 1);
				
				thumbnailScroll.getLayoutParams().height = scrollHeight;
				
				// Bounded by both counts, in case the child count and the path count differ.
				for(int a=0; a<thumbnailContainer.getChildCount() && a<imagePaths.length; a++){
					
					View thumbbgContainer = thumbnailContainer.getChildAt(a);
					thumbbgContainer.getLayoutParams().width = thumbWidth;
					thumbbgContainer.getLayoutParams().height = scrollHeight;
					
					View thumbnail = ((LinearLayout)thumbbgContainer).getChildAt(0);
					thumbnail.getLayoutParams().width = thumbWidth - padding;
					thumbnail.getLayoutParams().height = scrollHeight - paddingT;
					
					// Thumbnails are requested again at the new pixel size under the same keys.
					imgCache.loadImage(getMomlContext(), imagePaths[a], String.valueOf(a), thumbWidth - padding, scrollHeight - paddingT, IMG_CACHE_SHOW);
					
				}
				
				baseGallery.setScrollMoveWidth(thumbWidth);
				thumbnailScroll.requestLayout();
				
			}
			
		}
		
	}
	
	public void setIndex(int i){
		
		currentIndex = i;
		// Uses the layout params rather than the measured size; these may not be in pixels before
		// layout.
		preloadImages(currentIndex, getLayoutParams().width, getLayoutParams().height);
		baseGallery.setIndex(i);
		
	}
	
	public int getIndex(){
		
		// Reads from baseGallery, which can differ from currentIndex once the user has swiped.
		return baseGallery.getIndex();
		
	}
	
	/**
	 * Built lazily on the first call and then shared through the static field; it registers the
	 * index and scaleType properties.
	 */
	public static ObjectApiInfo getObjectApiInfo(){
		
		if (objApiInfo == null)
		{
			objApiInfo = ObjectApiInfo.createObjectApiInfo("GALLERY", "1.1.2.dev","1.0.0", "", MOMLUIGallery.class.getSuperclass());
			objApiInfo.registerProperty("index", null, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerProperty(ATTR_scaleType, null, "1.1.2.dev", "1.1.2", "");
		}
		
		return objApiInfo;
	}
	
	/**
	 * Requests the images from index-2 to index+2 that exist; for example, index 0 with 3 images
	 * requests 0, 1 and 2 under the keys "gallery_0" to "gallery_2".
	 */
	private void preloadImages(int index, int targetWidth, int targetHeight){
		
		for(int a=-2; a<3; a++){
			
			// Checks the bounds against drawables, which has the same length as imagePaths.
			if(drawables != null && index + a <= drawables.length-1 && index + a >= 0){
				
				imgCache.loadImage(getMomlContext(), imagePaths[index + a], GALLERY_IMG + (index + a), targetWidth, targetHeight, IMG_CACHE_SHOW);
				
			}
		
		}
		
	}
	
	public void setScaleType(String arg){
		
		baseGallery.setScaleType(arg);
		
	}
	
	@Override
	public void updateImage(String img_req_key, Drawable img, String aScale)
	{
		super.updateImage(img_req_key, img, aScale);
		
		// "gallery_prev" is 12 characters long, so it must be tested before the length check
		// below.
		if(img_req_key.equals(GALLERY_PREV_IMG)){
			
			previewView.setBackgroundDrawable(img);
			
		}else if(img_req_key.length() > 8){

			if(img_req_key.substring(0, 8).equals(GALLERY_IMG)){
				
				if(drawables != null){
					
					// For "gallery_7", substring(8) gives "7"; a non-numeric suffix throws
					// NumberFormatException.
					int imgIdx = Integer.parseInt(img_req_key.substring(8, img_req_key.length()));
					
					// Indices out of range are ignored, but the array is still passed to
					// baseGallery.
					if(drawables.length - 1 >= imgIdx && imgIdx >= 0) drawables[imgIdx] = img; 
					
					if(baseGallery != null){
				
						baseGallery.setDrawImg(drawables);
						
						// A redraw is forced only while isFlickingMoveControl returns true.
						if(baseGallery.isFlickingMoveControl()) baseGallery.invalidate();
					
					}
					
				}
				
			}
			
		}else{
			
			// Keys that are 8 characters or fewer and do not start with the prefix are thumbnail
			// indices, which onInitialUpdate and onLayout request.
			if(previewStyle.equals("thumbnail")){
				
				int targetIdx = Integer.parseInt(img_req_key);
				
				if(thumbnailContainer != null && thumbnailContainer.getChildCount() >= targetIdx){
					
					ImageView targetView = (ImageView) ((LinearLayout)thumbnailContainer.getChildAt(targetIdx)).getChildAt(0);
					
					if(targetView != null) targetView.setBackgroundDrawable(img);
					
				}
				
			}
			
		}
		
	}
	
	public void onClick(View arg0) {
		
		fireEvent("onClick");
		
	}
	
	/**
	 * Renders the drawable into a new fixed 59x73 ARGB bitmap, whatever its own size.
	 */
	public Bitmap getBitmap(Drawable drawable){
		
		int width = 59;
		int height = 73;
		
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		
		return b;
		
	}

	/**
	 * Paints an opaque rounded rectangle with radius 10, then draws the bitmap with SRC_IN, so
	 * only pixels inside the rounded shape are kept and the corners stay transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	 
	        Paint paint = new Paint();
	        Rect rect = new Rect(0, 0, width, height);
	        RectF rectF = new RectF(rect);
	 
	        paint.setAntiAlias(true);
	        
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(0xff424242);
	        
	        canvas.drawRoundRect(rectF, 10, 10, paint);
	 
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, rect, rect, paint);
	        
	        return output;
	        
	    }
	
	/**
	 * Built once and reused: a zero-distance translate together with an alpha fade from 1 to 0,
	 * both 700 ms, with fillAfter keeping the view at its end state.
	 */
	private AnimationSet getFadeOutAnimation(){
		
		if(fadeOutSet == null){
			
			fadeOutSet = new AnimationSet(true);
			fadeOutSet.setFillAfter(true);
			
		}
		
		if(fadeOutMove == null)	{
			
			fadeOutMove = new TranslateAnimation(0.0f, 0.0f,  0.0f, 0.0f);
			
			fadeOutMove.setDuration(700);
			fadeOutSet.addAnimation(fadeOutMove);
			
		}
		
		if(fadeOutAlpha == null){
			
			fadeOutAlpha = new AlphaAnimation(1.0f, 0.0f);
			
			fadeOutAlpha.setDuration(700);
			fadeOutSet.addAnimation(fadeOutAlpha);
			
		}
		
		return fadeOutSet;
		
	}
	
	private AnimationSet fadeInSet = null;
	private TranslateAnimation fadeInMove = null;
	private AlphaAnimation fadeInAlpha = null;
	
	/**
	 * The gallery fades in while the preview fades out over the same 700 ms, and the position
	 * change starts immediately instead of waiting for the animations.
	 */
	private void moveToPosition(MOMLUIBaseGallery g, int aPos){

		g.startAnimation(getFadeInAnimation());
		previewView.startAnimation(getFadeOutAnimation());
		g.goPostiton(aPos);
		
	}
	
	/**
	 * For example, with 10 images and currentIndex 5, image 8 is requested if its slot is empty,
	 * image 2 is released if loaded, and the index becomes 6; this needs drawables to be non-null.
	 */
	public void nextPhoto(){
		
		// Does nothing on the last image.
		if(currentIndex != drawables.length - 1){
			
			if(currentIndex + 3 <= drawables.length-1 && currentIndex + 3 >= 0){
				
				if(drawables[currentIndex + 3] == null){
					
					imgCache.loadImage(getMomlContext(), imagePaths[currentIndex + 3], GALLERY_IMG + (currentIndex + 3), getWidth(), getHeight(), IMG_CACHE_SHOW);
					
				}
			
			}
			
			if(currentIndex - 3 <= drawables.length-1 && currentIndex - 3 >= 0){
				
				if(drawables[currentIndex - 3] != null){
			
					drawables[currentIndex - 3] = null;
					// HIDE mode is passed for the dropped image, and its slot is cleared so that a
					// later step can request it again.
					imgCache.applyImage(imagePaths[currentIndex - 3], GALLERY_IMG + (currentIndex - 3), IMG_CACHE_HIDE);
					
				}
			
			}
			
			currentIndex = currentIndex+1;
			moveToPosition(baseGallery, currentIndex);
			
		}
		
	}
	
	/**
	 * The index is decremented first, so from 5 it becomes 4, image 1 is requested if its slot is
	 * empty, and image 7 is released.
	 */
	public void prevPhoto(){
		
		if(currentIndex != 0){
			
			currentIndex = currentIndex-1;
			
			if(currentIndex - 3 <= drawables.length-1 && currentIndex - 3 >= 0){
				
				if(drawables[currentIndex - 3] == null){
				
					imgCache.loadImage(getMomlContext(), imagePaths[currentIndex - 3], GALLERY_IMG + (currentIndex - 3), getWidth(), getHeight(), IMG_CACHE_SHOW);
					
				}
			
			}
			
			if(currentIndex + 3 <= drawables.length-1 && currentIndex + 3 >= 0){
				
				if(drawables[currentIndex + 3] != null){
					
					drawables[currentIndex + 3] = null;
					imgCache.applyImage(imagePaths[currentIndex + 3], GALLERY_IMG + (currentIndex + 3), IMG_CACHE_HIDE);
					
				}
			
			}
			
			moveToPosition(baseGallery, currentIndex);
			
		}
		
	}
	
	@Override
	public void destroyView() {
		
		// Releases only the slots that hold a loaded image, using the same "gallery_" keys that
		// preloadImages used.
		if (drawables != null)
		{
			for (int a = 0; a < drawables.length; a++)
			{
				if(drawables[a] != null){
					
					drawables[a] = null;
					imgCache.release(GALLERY_IMG + a);
						
				}
				
			}
			
			drawables = null;
			imagePaths = null;
			
		}
		
		super.destroyView();
		
	}
	
	/**
	 * The static helpers from here on read or write the given instance's private fields directly.
	 */
	public static void setCurrentIndex(MOMLUIGallery imageView, int currentIdx){
		
		imageView.currentIndex = currentIdx;
		
	}
	
	public static int getCurrentIndex(MOMLUIGallery imageView){

			return imageView.currentIndex;
		
	}
	
	public static void preloadImages(MOMLUIGallery imageView, int index, int targetWidth, int targetHeight){
		
		imageView.preloadImages(index, targetWidth, targetHeight);
		
	}
	
	public static void moveToPosition(MOMLUIGallery imageView, MOMLUIBaseGallery g, int aPos){
		
		imageView.moveToPosition(g, aPos);
		
	}
	
	public static void setNextAnimation(MOMLUIGallery imageView, AnimationSet animationSet){
		
		imageView.nextAnimation = animationSet;
		
	}
	
	public static void setPrevAnimation(MOMLUIGallery imageView, AnimationSet animationSet){
		
		imageView.prevAnimation = animationSet;
		
	}
	
	public static void setScrollEnabled(MOMLUIGallery imageView, boolean scrollEnabled){
		
		imageView.scrollEnabled = scrollEnabled;
		
	}
	
	/**
	 * Fade-in counterpart of getFadeOutAnimation. It is created once, and FadeInAnimationListener is
	 * told when it ends.
	 */
	private AnimationSet getFadeInAnimation(){
		
		if(fadeInSet == null){
			
			fadeInSet = new AnimationSet(true);
			fadeInSet.setFillAfter(true);
			// Only the fade-in set has a listener; the fade-out set built by getFadeOutAnimation
			// has none.
			fadeInSet.setAnimationListener(new FadeInAnimationListener(MOMLUIGallery.this));
			
		}
		
		if(fadeInMove == null)	{
			
			fadeInMove = new TranslateAnimation(0.0f, 0.0f,  0.0f, 0.0f);
			
			fadeInMove.setDuration(700);
			fadeInSet.addAnimation(fadeInMove);
			
		}
		
		if(fadeInAlpha == null){
			
			fadeInAlpha = new AlphaAnimation(0.0f, 1.0f);
			
			fadeInAlpha.setDuration(700);
			fadeInSet.addAnimation(fadeInAlpha);
			
		}
		
		return fadeInSet;
		
	}
	
	public static Drawable[] getDrawables(MOMLUIGallery imageView){
		
		return imageView.drawables;
		
	}
	
	public static ImageManager getImageCache(MOMLUIGallery imageView){
		
		return imageView.imgCache;
		
	}
	
	public static String[] getImagePaths(MOMLUIGallery imageView){
		
		return imageView.imagePaths;
		
	}
	
	public static AnimationSet getPrevAnimation(MOMLUIGallery imageView){
		
		return imageView.prevAnimation;
		
	}
	
	public static AnimationSet getNextAnimation(MOMLUIGallery imageView){
		
		return imageView.nextAnimation;
		
	}
	
	public static ImageView getPreviewView(MOMLUIGallery imageView){
		
		return imageView.previewView;
		
	}
	
	public static Animation.AnimationListener getAnimationListener(MOMLUIGallery imageView){
		
		return imageView.animationListener;
		
	}
	
	public static boolean isScrollEnabled(MOMLUIGallery imageView){
		
		return imageView.scrollEnabled;
		
	}
	
	public static String getPreviewStyle(MOMLUIGallery imageView){
		
		return imageView.previewStyle;
		
	}
	
	public static HorizontalScrollView getThumbnailScroll(MOMLUIGallery imageView){
		
		return imageView.thumbnailScroll;
		
	}
	
	public static MOMLUIBaseGallery getBaseGallery(MOMLUIGallery imageView){
		
		return imageView.baseGallery;
		
	}
	
	/**
	 * Within this class these fields are set only through setNextAnimation and setPrevAnimation.
	 */
	private AnimationSet nextAnimation;
	private AnimationSet prevAnimation;
	
	private AnimationSet fadeOutSet;
	private TranslateAnimation fadeOutMove;
	private AlphaAnimation fadeOutAlpha;
	
	private Animation.AnimationListener animationListener = new GalleryAnimationListener(MOMLUIGallery.this);
	
	}
