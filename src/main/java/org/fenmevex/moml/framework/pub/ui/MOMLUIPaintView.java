/*
 * Provides a drawing surface control. An inner view turns touch input into pen strokes, lines,
 * rectangles and ovals. Each finished shape is committed into a persistent ARGB bitmap, while a
 * scratch cache bitmap and the live canvas show the shape still in progress. The outer control
 * maps script attributes and registered methods (color, thickness, mode, effect, save, clear,
 * paint data) onto the inner view's Paint. That Paint is rebuilt from the owner's color, thickness
 * and current mask filter whenever mode, width or color changes through the view's setters. When
 * the parent becomes invisible, the drawing is written to a PNG in external storage and the
 * bitmaps are freed; when the parent is shown again, that file is decoded back into the bitmaps
 * and deleted.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.util.MOMLColor;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIPaintView extends BaseControl {	
	public static final boolean D = true;
	public static ObjectApiInfo objApiInfo = null;
		
	/**
	 * Draw mode codes stored in m_draw_mode; PaintView declares the same four values and compares
	 * against its own copies, so both sets must stay equal.
	 */
	private static final int DRAW_MODE_PEN = 0;
	private static final int DRAW_MODE_LINE = 1;
	private static final int DRAW_MODE_RECT = 2;
	private static final int DRAW_MODE_CIRCLE = 3;	
	PaintView paintView = null;
	/**
	 * Script color text, parsed with MOMLColor each time the paint is rebuilt; starts as black.
	 */
	String color = "#000000";
	/**
	 * Stroke width in pixels; when a mask filter is active and this is below 2, a width of 2 is
	 * used instead.
	 */
	int thickness = 1;
	/**
	 * True while the eraser is active; applyMaskFilter ignores effects then, and pen moves commit
	 * each segment straight into the bitmap.
	 */
	boolean erasing = false;
	private Bitmap cacheBitmap;
	private Drawable backgroundDrawable = null;
	/**
	 * Last path written by saveBitmapToFile; if a later write fails, the previous value (null
	 * before the first success) is returned again.
	 */
	private String savedFilePath;
	/**
	 * Set only by saveViewToFile, and true only once the PNG has been fully compressed and the
	 * stream closed.
	 */
	private boolean snapshotSaved = false;
	public MOMLUIPaintView(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) { 
		super(momlContext, superView, uiElement);
		
		// PaintView's constructor builds its paint from color and thickness, which field
		// initializers have already set by this point.
		paintView = new PaintView(this, getWindowContext());

	}

	/**
	 * Read by PaintView on every draw and touch event to choose what a gesture produces.
	 */
	public int m_draw_mode = DRAW_MODE_PEN;
	public int m_filter_mode = 0;
	
	/**
	 * Layout size in pixels captured in onInitialUpdate; the restore paths in preVisibility size
	 * the blank cache bitmap from these.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Base name of the snapshot PNG in the external storage root, used when hiding, showing and
	 * destroying the view.
	 */
	private String fileName = null;
	private String filePath = null;
	private String paintDataBase64 = null;
	
	@Override
	protected final void onInitialUpdate() {	
		super.onInitialUpdate();

		// The paint view fills the whole control with zero margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, 0, 0);
		viewWidth = getLayoutParams().width;
		viewHeight = getLayoutParams().height;
		addView(paintView, new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params));
	}
	
	/**
	 * Sets the background before capturing the drawing cache so the saved PNG includes the
	 * background image, or a transparent backdrop when there is none.
	 */
	private String saveDrawingToStorage() {
		if (backgroundDrawable != null) {
			paintView.setBackgroundDrawable(backgroundDrawable);
		} else {
			paintView.setBackgroundColor(Color.TRANSPARENT);
		}
		paintView.setDrawingCacheEnabled(true);
		paintView.buildDrawingCache();
		cacheBitmap = paintView.getDrawingCache();
		
		return this.saveBitmapToFile(cacheBitmap);
	}
	
	private String saveBitmapToFile(Bitmap bitmap) {
		// The storage: prefix is resolved to an absolute folder by the resource file manager, and
		// the folder is created if it is missing.
		String destFilePath = getMomlContext().getResFileManager().convertStoragePathToAbolutePath("storage:");
		FileUtil.createDirectory(destFilePath);

		// Twelve-digit year-to-second stamp, so two saves within the same second write to the same
		// file and the second overwrites the first.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Date resultdate = new Date(System.currentTimeMillis());
		try {
			File cacheFile = new File(destFilePath + "/" + sdf.format(resultdate) + ".png");
			FileOutputStream out = new FileOutputStream(cacheFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The drawing cache is released here, so a later save or getPaintData builds it
			// afresh before reading it.
			paintView.destroyDrawingCache();
			out.close();
			savedFilePath = cacheFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return savedFilePath;
	}

	/**
	 * Toggles an effect: passing the filter already on the paint removes it and restores the
	 * thickness; passing a different filter replaces it. Example: emboss, then emboss again,
	 * leaves no effect; emboss, then blurNor, leaves blur. curMaskFilter records the choice so
	 * later paint rebuilds keep it.
	 */
	private void applyMaskFilter(MaskFilter curMaskFilter)
	{
		if(!erasing)
		{
			if(paintView.paint.getMaskFilter() != curMaskFilter)
			{
				paintView.paint.setMaskFilter(curMaskFilter);
				// Mask filters need some stroke width to show, so a thickness of 0 or 1 is raised
				// to 2 while the effect is on.
				if(this.thickness < 2)
				{
					paintView.paint.setStrokeWidth(2);
				}
				paintView.curMaskFilter = curMaskFilter;
			}
			else
			{
				paintView.paint.setMaskFilter(null);
				paintView.paint.setStrokeWidth(this.thickness);
				paintView.curMaskFilter = null;
			}
		}
	}
    
	/**
	 * Renders the view into a new bitmap of its current size and writes it to fileName.png in the
	 * external storage root. The paint's mask filter and xfermode are cleared first; both are set
	 * again only when the paint is rebuilt or a mode re-applies them.
	 */
	private void saveViewToFile(View v) {
		String destFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		snapshotSaved = false;
		
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		
		if(bitmap != null) {
			try {
				File cacheFile = new File(destFilePath + "/" + fileName + ".png");
				
				paintView.paint.setMaskFilter(null);
				paintView.paint.setXfermode(null);				
				
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.TRANSPARENT);
				canvas.drawBitmap(bitmap, 0, 0, null);
				v.draw(canvas);
				
				FileOutputStream out = new FileOutputStream(cacheFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				bitmap.recycle();
				out.close();
				snapshotSaved = true;
			} catch (Exception e) {
				// a failed save leaves snapshotSaved false
			}
		}
	}
	/**
	 * Drops the references to both bitmaps and canvases before the base removal, without recycling
	 * them.
	 */
	@Override
	public void remove() {
		paintView.bitmap = null;
		paintView.cacheBitmap = null;
		paintView.bitmapCanvas = null;
		paintView.cacheCanvas = null;
		
		super.remove();
	}
	/**
	 * Deletes any snapshot left by an earlier hide and, if one existed, drops the bitmap and
	 * canvas references.
	 */
	@Override
	public void destroyView() {
		super.destroyView();
		
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
		File cacheFile = new File(filePath);
		if(cacheFile.exists()) {
			paintView.bitmap = null;
			paintView.cacheBitmap = null;
			paintView.bitmapCanvas = null;
			paintView.cacheCanvas = null;
			cacheFile.delete();
		}
	}
	@Override
	public void initialUpdate() {
		super.initialUpdate();
		
	}

	/**
	 * Handles three cases. If bitmaps exist and the parent turns INVISIBLE, the drawing is
	 * snapshotted and the bitmaps are freed. If bitmaps exist and the parent is visible, a pending
	 * snapshot file is reloaded over them. If there are no bitmaps, a pending snapshot file is
	 * restored.
	 */
	@Override
	protected final void preVisibility(BaseControl topCtrl, int topVisibility, int superVisibility, int selfVisiblity) {
		super.preVisibility(topCtrl, topVisibility, superVisibility, selfVisiblity);
		if(paintView.bitmap != null)
		{
			if(superVisibility == View.INVISIBLE) 
			{
				saveViewToFile(paintView);
				// When the snapshot fails, any partial file is removed and the bitmaps are kept,
				// so the drawing survives in memory instead.
				if(!snapshotSaved) {
					new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png").delete();
					return;
				}
				// Canvases are detached before recycling so neither keeps a reference to a freed
				// bitmap.
				paintView.bitmapCanvas.setBitmap(null);
				paintView.cacheCanvas.setBitmap(null);
				paintView.bitmap.recycle();
				paintView.bitmap = null;
				paintView.cacheBitmap.recycle();
				paintView.cacheBitmap = null;
				paintView.bitmapCanvas = null;
				paintView.cacheCanvas = null;
			}
			else
			{
				filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
				File cacheFile = new File(filePath);
				if(cacheFile.exists()) {
					if(paintView.bitmap != null) {
						paintView.bitmapCanvas.setBitmap(null);
						paintView.cacheCanvas.setBitmap(null);
					}
					if(paintView.bitmap != null) {
						paintView.bitmap.recycle();
						paintView.bitmap = null;
					}
					// decodeFile yields an immutable bitmap; the ARGB_8888 copy is mutable so a
					// Canvas can draw on it, and the file is deleted so each snapshot is restored
					// only once.
					Bitmap cacheBitmap = BitmapFactory.decodeFile(filePath);
					cacheFile.delete();
					paintView.bitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
					cacheBitmap.recycle();
					if(paintView.cacheBitmap != null) {
						paintView.cacheBitmap.recycle();
						paintView.cacheBitmap = null;
					}
					// The cache bitmap is blank and sized from viewWidth and viewHeight, not from
					// the decoded image.
					cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
					paintView.cacheBitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
					paintView.bitmapCanvas = new Canvas(paintView.bitmap);
					cacheBitmap.recycle();
					paintView.cacheCanvas = new Canvas(paintView.cacheBitmap);
					paintView.bitmapCanvas.drawColor(Color.TRANSPARENT);
					paintView.cacheCanvas.drawColor(Color.TRANSPARENT);
					invalidate();
				}
			}
		}
		else
		{
			// Reached when an earlier hide freed the bitmaps; without a snapshot file, nothing is
			// rebuilt here.
			String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
			File cacheFile = new File(imagePath);
			if(cacheFile.exists()) {
				if(paintView.bitmap != null) {
					paintView.bitmapCanvas.setBitmap(null);
					paintView.cacheCanvas.setBitmap(null);
				}
				Bitmap cacheBitmap = BitmapFactory.decodeFile(imagePath);
				cacheFile.delete();
				paintView.bitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
				cacheBitmap.recycle();
				cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				paintView.cacheBitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
				cacheBitmap.recycle();
				paintView.bitmapCanvas = new Canvas(paintView.bitmap);
				paintView.cacheCanvas = new Canvas(paintView.cacheBitmap);
				paintView.bitmapCanvas.drawColor(Color.TRANSPARENT);
				paintView.cacheCanvas.drawColor(Color.TRANSPARENT);
				invalidate();
			}
		}
	}
	
	/**
	 * Unlike setMode("pen"), this also drops any effect; setDrawMode then rebuilds the paint,
	 * which removes the eraser's CLEAR xfermode and zero alpha.
	 */
	public void penMode() {
		erasing = false;
		paintView.paint.setMaskFilter(null);
		paintView.paint.setStrokeWidth(this.thickness);
		paintView.curMaskFilter = null;
		paintView.setDrawMode(DRAW_MODE_PEN);
	}
	
	/**
	 * Returns the saved PNG path, or the previous path if writing fails.
	 */
	public String saveMode() {
		erasing = false;
		return saveDrawingToStorage();
	}
	
	/**
	 * Only leaves eraser mode; no image is loaded here.
	 */
	public void loadMode() {
		erasing = false;
	}
	/**
	 * Each shape mode rebuilds the paint through setDrawMode, so eraser settings are dropped.
	 */
	public void lineMode() {
		erasing = false;
		paintView.setDrawMode(DRAW_MODE_LINE);
	}
	public void rectangleMode() {
		erasing = false;
		paintView.setDrawMode(DRAW_MODE_RECT);
	}
	public void circleMode() {
		erasing = false;
		paintView.setDrawMode(DRAW_MODE_CIRCLE);
	}
	
	/**
	 * Wipes only the committed bitmap; the background is untouched.
	 */
	public void clear() {
		paintView.clear();
	}
	
	public void embossMode() {
		this.applyMaskFilter(paintView.mEmboss);
	}
	
	public void blurNorMode() {
		this.applyMaskFilter(paintView.mBlurNor);
	}
	
	public void blurOutMode() {
		this.applyMaskFilter(paintView.mBlurOut);
	}
	
	/**
	 * setDrawMode rebuilds the paint first, so the eraser settings must follow it or they would be
	 * lost. The CLEAR xfermode makes strokes remove pixels from the bitmap, and the width is 10
	 * whatever the thickness.
	 */
	public void eraseMode() {	
		erasing = true;
		paintView.setDrawMode(DRAW_MODE_PEN);

		paintView.paint.setAlpha(0);
		paintView.paint.setStrokeWidth(10);
		paintView.paint.setMaskFilter(null);		
		paintView.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));		
		paintView.paint.setAntiAlias(true);
		
	}
	
	public String getColor() {
		return this.color;
	}
	
	/**
	 * paintView.setColor also rebuilds the paint, which parses this.color again, so this.color
	 * must be assigned first.
	 */
	public void setColor(String color) {
		erasing = false;
		this.color = color;
		paintView.setColor(MOMLColor.parseColor(this.color));
	}
	
	public int getThickness() {
		return this.thickness;
	}
	
	/**
	 * setBackGroundImg has no body, so the stored drawable reaches the view only when
	 * saveDrawingToStorage sets it as the background.
	 */
	@Override
	public void updateImage(String attrName, Drawable img, String resPath) {		
		super.updateImage(attrName, img, resPath);
		
		this.backgroundDrawable = img;
		if (backgroundDrawable != null) {
			paintView.setBackGroundImg(backgroundDrawable);
		} else {
			paintView.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		String imgStr = getAttrValue("backImg");
		// Each attribute pass picks a new snapshot name from the current time in milliseconds.
		this.fileName = Long.toString(System.currentTimeMillis());
		// These helpers apply the color, thickness and effect attributes in
		// that order, so the paint built from color and thickness exists before an effect is
		// toggled on.
		this.applyColorAttr(this.getAttrScriptResult("color"));
		// Mode is applied after the color is stored so its paint rebuild uses that color.
		// Thickness comes after it: with mode erase and thickness 4, setThickness overrides the
		// eraser's width of 10 with 4.
		this.setMode(this.getAttrScriptResult("mode"));
		this.applyThicknessAttr(this.getAttrScriptResult("thickness"));
		this.applyEffectAttr(this.getAttrScriptResult("effect"));
		if(MOMLMisc.isNotEmpty(imgStr)) {
			String relativeUrl = MOMLMisc.resolvePath(uiElement.getRelativePath(), getAttrValue("backImg"));
			if (relativeUrl == null || relativeUrl.equals("")) {
				return;
			}
			// The background image is requested under the key paintImg at the control's current
			// size; a path that resolves to null or empty skips the request.
			imgCache.loadImage(getMomlContext(), relativeUrl, "paintImg", getWidth(), getHeight(), "SHOW");
		}
	}	
	
	/**
	 * The attribute is stored as given; null, pen or any unknown value ends in pen mode, which
	 * keeps the current effect, unlike penMode. The erase branch repeats eraseMode.
	 */
	public void setMode(String mode) {
		setAttrValue("mode", mode);
		if (mode != null && mode.equals("pen")) {
			erasing = false;
		}
		else if (mode != null && mode.equals("line")) {
			erasing = false;
			paintView.setDrawMode(DRAW_MODE_LINE);
			return;
		}
		else if (mode != null && mode.equals("rectangle")) {
			erasing = false;
			paintView.setDrawMode(DRAW_MODE_RECT);
			return;
		}
		else if (mode != null && mode.equals("circle")) {
			erasing = false;
			paintView.setDrawMode(DRAW_MODE_CIRCLE);
			return;
		}
		else if (mode != null && mode.equals("erase")) {
			
			erasing = true;
			paintView.setDrawMode(DRAW_MODE_PEN);

			paintView.paint.setAlpha(0);
			paintView.paint.setStrokeWidth(10);
			paintView.paint.setMaskFilter(null);		
			paintView.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));		
			paintView.paint.setAntiAlias(true);
			return;
		}
		paintView.setDrawMode(DRAW_MODE_PEN);
	}
	
	/**
	 * Only stores the color; the paint picks it up at its next rebuild.
	 */
	private void applyColorAttr(String c) {
		setAttrValue("color", c);
		if (c != null) {
			this.color = c;
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for text such as 3.5 or an empty string.
	 */
	private void applyThicknessAttr(String s) {
		setAttrValue("thickness", s);
		if (s != null) {
			this.thickness = Integer.parseInt(s);
			setThickness(s);
		}
	}
	
	/**
	 * When not erasing, the view setter rebuilds the whole paint. While erasing, only the width
	 * changes, so the CLEAR xfermode stays in place.
	 */
	public void setThickness(String t) {
		this.thickness = Integer.parseInt(t);
		if(!erasing)
		{
			paintView.setStrokeWidth((this.thickness));
		}
		else
		{
			paintView.paint.setStrokeWidth(this.thickness);
		}
	}
	
	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		return null;
	}
	
	/**
	 * Null or unknown values leave the current effect alone. Because applyMaskFilter toggles,
	 * naming the effect already active switches it off.
	 */
	private void applyEffectAttr(String s) {
		setAttrValue("effect", s);
		if (s!= null && s.equals("emboss")) {
			this.applyMaskFilter(paintView.mEmboss);
		}
		else if (s != null && s.equals("blurNor")) {
			this.applyMaskFilter(paintView.mBlurNor);
		}
		else if (s != null && s.equals("blurOut")) {
			this.applyMaskFilter(paintView.mBlurOut);
		}
	}
	/**
	 * Returns the view as Base64 PNG text, including its background. Base64.DEFAULT wraps lines
	 * with newlines, and "" is returned when no cache is available or compression throws.
	 */
	public String getPaintData() {
		paintView.setDrawingCacheEnabled(true);
		paintView.buildDrawingCache();
		Bitmap bitmap = paintView.getDrawingCache();
		if(bitmap != null)
		{
			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				paintView.destroyDrawingCache();
				byteArrayOutputStream.close();
				paintDataBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
				return paintDataBase64;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	/**
	 * Base64.decode throws IllegalArgumentException on malformed text, and undecodable image bytes
	 * leave the drawing unchanged. A decoded image is stretched to the layout size, so a 200x100
	 * image on a 400x400 control becomes 400x400.
	 */
	public void setPaintData(String base64String) {
		byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
		Bitmap bitmapLoaded = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
	
		if(bitmapLoaded != null) {
			Bitmap bitmap = Bitmap.createScaledBitmap(bitmapLoaded, getLayoutParams().width, getLayoutParams().height, true);
			bitmapLoaded.recycle();
    
			paintView.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			
			Bitmap cacheBitmap = Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888);
			paintView.cacheBitmap = cacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
			cacheBitmap.recycle();
			paintView.bitmapCanvas = new Canvas(paintView.bitmap);
			paintView.cacheCanvas = new Canvas(paintView.cacheBitmap);
			paintView.bitmapCanvas.drawColor(Color.TRANSPARENT);	
			paintView.cacheCanvas.drawColor(Color.TRANSPARENT);			
		}
	}
	/**
	 * Built once on first call. Each registered script method maps to a zero-argument Java method,
	 * for example save to saveMode.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("PAINT", "1.0.0", "1.0.0", "", 
					MOMLUIPaintView.class.getSuperclass());
			objApiInfo.registerProperty("color",		null,	"1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("thickness",	null,	"1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("effect",		null,	"1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("paintData",	null,	"1.0.0", "1.0.0", "");
			
			objApiInfo.registerMethod("pen",			"penMode",			0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("line",			"lineMode",			0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("rectangle",		"rectangleMode",	0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("circle",			"circleMode",		0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("save",			"saveMode",			0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("load",			"loadMode",			0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("erase",			"eraseMode",		0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("emboss",			"embossMode",		0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("blurNor",		"blurNorMode",		0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("blurOut",		"blurOutMode",		0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("clear",			"clear",				0, "1.0.0", "1.0.0", "");
		}
		
		return objApiInfo;
	}

	/**
	 * Draws through two layers: bitmap holds everything committed, while cacheBitmap and the view
	 * canvas render the gesture in progress.
	 */
	public static class PaintView extends View {
		private static final int DRAW_MODE_PEN = 0;
		private static final int DRAW_MODE_LINE = 1;
		private static final int DRAW_MODE_RECT = 2;
		private static final int DRAW_MODE_CIRCLE = 3;

		/**
		 * 1 from ACTION_DOWN until ACTION_UP; onDraw shows a preview only while it is 1.
		 */
		private char touchState = 0;
		Bitmap bitmap = null;
		Bitmap cacheBitmap = null;
		Canvas bitmapCanvas = null;
		Canvas cacheCanvas = null;
		private Path path = null;
		Paint  paint = null;
		private float startX, startY, endX, endY;
		private MOMLUIPaintView owner = null;
		/**
		 * Created once and compared by identity in applyMaskFilter, so the same instances must be
		 * reused.
		 */
		public MaskFilter  mEmboss;
		public MaskFilter  mBlurOut;
		public MaskFilter  mBlurNor;
		public MaskFilter  curMaskFilter;
		private RectF shapeRect = null;

		public PaintView(MOMLUIPaintView owner, Context c) {
			super(c);
			this.owner = owner;
	    	path = new Path();
	    	path.setFillType(Path.FillType.WINDING);
    	
	    	// Arguments are the light direction, ambient level, specular exponent and blur radius
	    	// of the emboss.
	    	mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
	                0.4f, 6, 3.5f);

	    	mBlurOut = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
    	
	    	mBlurNor = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);

			// Builds the initial paint from the owner's color and thickness.
			onFinishInflate();
		}
	
		/**
		 * The mode is kept on the owner; rebuilding the paint discards eraser-only settings.
		 */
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
	

		/**
		 * In pen mode the cache is wiped and the whole path redrawn every frame before
		 * compositing. Line, rectangle and oval previews go straight onto the view canvas between
		 * the start and current points.
		 */
		protected void onDraw(Canvas canvas) {
		
			canvas.drawBitmap(bitmap, 0, 0, null);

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
			// The else branch sets the width on the new paint, so with a filter and thickness 1
			// the rebuilt paint uses width 2.
			if(curMaskFilter != null && owner.thickness < 2)
			{
				owner.paintView.paint.setStrokeWidth(2);
			}
			else
			{
				paint.setStrokeWidth(owner.thickness);
			}
		}
	
		/**
		 * Bitmaps are allocated only when the width changes while bitmap is still null. Later
		 * resizes keep the existing bitmaps, and a height-only change is ignored.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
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
					// A new stroke restarts the path at the touch point.
					path.reset();
					path.moveTo(x, y);
				
					bitmapCanvas.drawPath(path, paint);
				}
				else if (owner.m_draw_mode == DRAW_MODE_LINE
						|| owner.m_draw_mode == DRAW_MODE_RECT
						|| owner.m_draw_mode == DRAW_MODE_CIRCLE) {
					// The end point equals the start, so a shape preview begins with zero size.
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
					// Smooths the stroke with a quadratic curve: the previous point is the control
					// and the midpoint is the end. Example: previous (10,10), now (20,30) gives
					// control (10,10) and end (15,20).
					float cx = (startX + x) / 2;
					float cy = (startY + y) / 2;
					path.quadTo(startX, startY, cx, cy);
					// The cache preview cannot remove pixels from the committed bitmap, so the
					// eraser commits its path on every move.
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
					// A tap without movement leaves only a moveTo, which counts as an empty path,
					// so a single point is drawn instead.
					if (path.isEmpty() && startX == x && startY == y) {
						bitmapCanvas.drawPoint(x, y, paint);
					}
					else {
						// Finishes the curve at the lift point and commits it to the bitmap.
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
				// Other actions, such as cancel, report not handled and leave touchState
				// unchanged.
				result = false;
			}
	
			return result;
		}
	}
}
