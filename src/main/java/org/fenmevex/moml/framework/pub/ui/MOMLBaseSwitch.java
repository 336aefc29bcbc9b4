/*
 * Builds an on/off switch from two asset bitmaps, a thumb strip and a frame image. Both are scaled
 * by screen density relative to 1.5 and stacked centered in a FrameLayout that is added to the
 * owning BaseControl. An empty ImageView on top takes the touches for SwitchTouchListener.
 * SwitchThumbView holds the checked state and thumb offset, which setSelected moves between 0 and
 * onPosition.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.core.framework.SwitchCheckedChangeListener;
import org.fenmevex.moml.core.framework.SwitchThumbView;
import org.fenmevex.moml.core.framework.SwitchTouchListener;
import org.fenmevex.moml.framework.pub.core.MOMLAndroid;

public class MOMLBaseSwitch extends View {
	private SwitchThumbView thumbView;
	/**
	 * These pixel sizes assume a density of 1.5 and are rescaled in the constructor; onPosition is
	 * the thumb offset in the on state.
	 */
	private int onPosition = 83;
	private int sumImageWidth = 198;
	public int outImgWidth = 113;
	public int imgHeight = 37;
	private int layoutWidth = 200;
	private int layoutHeight = 80;
	private float density;
	private Context windowContext;
	
	public MOMLBaseSwitch(final BaseControl uiView) {
		super(uiView.getContext());
		windowContext = uiView.getWindowContext();
		
		// density 계산
		density = uiView.getMomlContext().getMomlView().getResources().getDisplayMetrics().density / (float)1.5;
		
		// 버튼의 움직임 거리
		this.onPosition = (int) (this.onPosition * density);
		
		// 그림의 길이 계산
		this.sumImageWidth = (int) (this.sumImageWidth * density);
		// At a display density of 3.0 the factor is 2.0, so outImgWidth becomes 226 and imgHeight
		// 74. At 1.0 the factor is about 0.667 and the int cast truncates, so 113 becomes 75 and
		// 37 becomes 24.
		this.outImgWidth = (int) (this.outImgWidth * density);
		this.imgHeight = (int) (this.imgHeight * density);
		
		// 전체 레이아웃의 크기 수정
		this.layoutWidth = (int) (this.layoutWidth * density);
		this.layoutHeight = (int) (this.layoutHeight * density);
		
		// FrameLayout 생성 후 가운데 정렬
		Context mainContext = uiView.getWindowContext();
		FrameLayout mainLayout = new FrameLayout(mainContext);
		FrameLayout.LayoutParams mainxd = new FrameLayout.LayoutParams(this.layoutWidth,this.layoutHeight);
		mainxd.gravity = Gravity.CENTER;
		mainLayout.setLayoutParams(mainxd);
		
		// 이미지 파일 가져오기
		Bitmap sumThumbBitmap = getImageResource("org_fenmevex_moml_framework/theme/img/switch_sum.png");
		// getImageResource returns null when the asset cannot be opened or decoded.
		Bitmap outBackgroundBitmap = getImageResource("org_fenmevex_moml_framework/theme/img/switch_out.png");
		
		// 크기에 맞게 비트맵 이미지 변환
		sumThumbBitmap = Bitmap.createScaledBitmap(sumThumbBitmap, this.sumImageWidth, this.imgHeight, true);
		// The thumb strip is scaled wider than the frame, and both share imgHeight. The width
		// difference, 198 - 113 = 85 before scaling, is close to the 83-unit travel of onPosition.
		outBackgroundBitmap = Bitmap.createScaledBitmap(outBackgroundBitmap, this.outImgWidth, this.imgHeight, true);
		
		// 버튼이미지설정
		Context viewContext = uiView.getContext();
		uiView.getMomlContext();
		this.thumbView = new SwitchThumbView(this, viewContext, sumThumbBitmap);
		
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(this.outImgWidth,this.imgHeight); // thumb image와 bg image 크기동일
		layoutParams2.gravity = Gravity.CENTER; // 레이아웃 가운데 정렬
		this.thumbView.setLayoutParams(layoutParams2); // 버튼 사이즈 설정
		this.thumbView.setBackgroundColor(Color.parseColor("#ffffff")); // thumb버튼의 배경 흰색
		
		// 배경이미지설정
		Context switchContext = uiView.getContext();
		ImageView imageView = new ImageView(switchContext);
		imageView.setLayoutParams(layoutParams2);
		imageView.setImageBitmap(outBackgroundBitmap);
		
		// As well as its scaled bitmap, the frame view gets a background from the identifier
		// MOMLAndroid returns for the same asset path.
		int resId = MOMLAndroid.getResourceIdentifier(uiView.getWindowContext(), "org_fenmevex_moml_framework/theme/img/switch_out.png");
		imageView.setBackgroundResource(resId);
		
		// 터치 이벤트처리 창
		Context oweWinContext = uiView.getWindowContext();
		ImageView touchImg = new ImageView(oweWinContext);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.layoutWidth,this.layoutHeight);
		touchImg.setLayoutParams(layoutParams);
		touchImg.setOnTouchListener(new SwitchTouchListener(this));
		
		// MainLayout 안에 버튼배치
		mainLayout.addView(this.thumbView);
		// Add order sets stacking. The thumb is drawn first, the frame over it, and the touch view
		// on top, so the touch view is the first to receive touches across the whole layout.
		mainLayout.addView(imageView);
		mainLayout.addView(touchImg);
		
		// 부모창에서 전체레이아웃 설정
		uiView.addView(mainLayout);		
	}

	public static int getOnPosition(MOMLBaseSwitch momlbs) {
		return momlbs.onPosition;
	}

	public static SwitchThumbView getThumbView(MOMLBaseSwitch momlbs) {
		return momlbs.thumbView;
	}

	/**
	 * Opens the asset through the window context and decodes it. The stream is closed whether or
	 * not decoding succeeds, and any exception is printed and yields null.
	 */
	public Bitmap getImageResource(String fullName){
		Bitmap result = null;
		
		try {
			InputStream source = windowContext.getAssets().open(fullName);
			
			if (source != null) {
				try {
					result = BitmapFactory.decodeStream(new ResettableStream(source));
				} finally {
					source.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Selection reflects the thumb view's checked flag, not View's own selected state, which
	 * setSelected never changes.
	 */
	@Override
	public boolean isSelected() {
		return thumbView.isChecked();
	}


	public void setCheckedChangeListener(SwitchCheckedChangeListener listener) {
		this.thumbView.setCheckedChangeListener(listener);
	};
	
	@Override
	public void setSelected(boolean checked) {
		if(checked) {
			
			this.thumbView.setThumbPosition(this.onPosition);
			this.thumbView.setChecked(checked);
		} else {
			
			this.thumbView.setThumbPosition(0.0F);
			this.thumbView.setChecked(checked);
		}
		
		this.thumbView.invalidate();
	}
}
