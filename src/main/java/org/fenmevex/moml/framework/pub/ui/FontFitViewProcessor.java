package org.fenmevex.moml.framework.pub.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import org.fenmevex.moml.core.framework.TextFitKey;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Binary-searches a text size that fits the label's area between minTextSize and maxTextSize, in
 * pixels.
 */
public class FontFitViewProcessor {
	private float minTextSize;
	private float maxTextSize;
	
	private MOMLUILabel label;
	private boolean resizing;
	
	//measure 시 전달받은 측정 스펙. 텍스트 크기 조정 후 재측정에 사용한다.
	private int heightMeasureSpec, widthMeasureSpec;
	
	private TextFitKey lastFitKey;
	
	//지정된 텍스트 크기로 측정한 뒤 영역을 넘친 크기를 반환한다.
	//autoSizeMode 0: 가로/세로 중 큰 쪽, 2: 가로, 1: 세로 기준.
	private int measureFittedSize(float textSize, 
			int widthSize, int heightSize, int autoSizeMode) {
		int distance = 0;
		
		getTexView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		getTexView().measure(0, 0);
		
		if (autoSizeMode == 0) {
			distance = Math.max(
					getTexView().getMeasuredWidth() - widthSize, 
					getTexView().getMeasuredHeight() - heightSize);
		} else if (autoSizeMode == 2) {
			distance = getTexView().getMeasuredWidth() - widthSize;
		} else if (autoSizeMode == 1) {
			distance = getTexView().getMeasuredHeight() - heightSize;
		}
		
		return distance;
	}
	
	//리사이징이 일어나는 경우.
	//1. 표시 텍스트가 바뀌었을 때.
	//2. UI 요소의 크기가 바뀌었을 때.
	//3. measure 시.
	private void fitText(int widthSize, int heightSize, int autoSizeMode){
		if (!checkResizeTextIsNeeded( autoSizeMode)) return;
		if (getTexView().getText().length() == 0) return;
		
		//측정 키 갱신.
		cacheFitKey(widthSize, heightSize);
		
		// When min is above max, max is used for both, which gives a fixed size.
		float lowerLimitSize = Math.min(minTextSize, maxTextSize);
		float upperLimitSize = maxTextSize;
		float pivotSize = getTexView().getTextSize();   
		
		//min 과 max 값이 같을 경우 고정 폰트 크기로 처리.
		if (upperLimitSize == lowerLimitSize){
			if (pivotSize != upperLimitSize){
				getTexView().setTextSize(TypedValue.COMPLEX_UNIT_PX, upperLimitSize);
			}
			
			return;
		}
		
		pivotSize = Math.max(lowerLimitSize, Math.min(pivotSize, upperLimitSize));
		
		//리사이징 시작.
		resizing = true;
		
		boolean backgroundBitmapSwap = false;
		Drawable normalBackKeeper = null;
		
		//배경 이미지가 비트맵일 경우, 측정을 위해서만 임시적으로 배경을 해제하도록.
		Drawable back = getTexView().getBackground();
		if (back != null) {
			Drawable currentBack = back;
			if (back instanceof StateListDrawable) {
				//현재 상태의 것을 사용.
				currentBack = ((StateListDrawable)back).getCurrent();
			}
			
			if (currentBack instanceof BitmapDrawable) {
				normalBackKeeper = back;
				backgroundBitmapSwap = true;
				// A bitmap background would make the view measure at least as large as the bitmap,
				// which would distort the overflow distance.
				getTexView().setBackgroundDrawable(null);
			}
		}
		
		//이분 탐색으로 영역에 맞는 텍스트 크기를 찾는다.
		boolean nearEqual = false;
		// Each step halves the gap toward the bound. Example: pivot 40, lower 10, overflow gives
		// pivot 25 and upper 40. The search stops at an exact fit or when the gap falls below
		// 0.01px; on overflow at the lower bound, the lower limit is used.
		while(!nearEqual){
			int dis = measureFittedSize(pivotSize, widthSize, heightSize, autoSizeMode);
			
			if (dis == 0){
				nearEqual = true;
			}
			else if (dis > 0){
				//크기가 텍스트뷰 영역 벗어남.
				if (pivotSize - lowerLimitSize < 0.01f){
					pivotSize = lowerLimitSize;
					break;
				} else {
					upperLimitSize = pivotSize;
					pivotSize = pivotSize - (pivotSize - lowerLimitSize) / 2.0f;
				}
			}
			else if (dis < 0){
				//크기 여유 있음.
				if (upperLimitSize - pivotSize < 0.01f){
					break;
				} else {
					lowerLimitSize = pivotSize;
					pivotSize = pivotSize + (upperLimitSize - pivotSize) / 2.0f;
				}
			}
		}
			
		//스왑됐었으면 다시 넣어주자.
		if (backgroundBitmapSwap) {
			getTexView().setBackgroundDrawable(normalBackKeeper);
		}
		
		//텍스트사이즈 실제 적용.
		getTexView().setTextSize(TypedValue.COMPLEX_UNIT_PX, pivotSize);
		
		//뷰 사이즈 재요청 해야함..
		getTexView().measure(widthMeasureSpec, heightMeasureSpec);
		
		//리사이징 종료
		resizing = false;
	}
	
	//마지막 측정에 사용된 텍스트, 크기, 최소/최대 텍스트 크기를 키로 기억한다. 항상 true 를 반환한다.
	private boolean cacheFitKey(int widthSize, int heightSize) {
		CharSequence curText = getTexView().getText();
		
		if (lastFitKey != null) {
			if (lastFitKey.width == widthSize &&
					lastFitKey.height == heightSize &&
					lastFitKey.minTextSize == minTextSize &&
					lastFitKey.maxTextSize == maxTextSize &&
					lastFitKey.text.equals(curText)) {
				return true;
			}
		} else {
			lastFitKey = new TextFitKey((byte)0);
		}
		
		//무조건 업데이트.
		lastFitKey.text = curText;
		lastFitKey.width = widthSize;
		lastFitKey.height = heightSize;
		lastFitKey.minTextSize = minTextSize;
		lastFitKey.maxTextSize = maxTextSize;
		
		return true;
	}
	
	public FontFitViewProcessor(MOMLUILabel label){
		minTextSize = 10;
		maxTextSize = 1000;
		
		this.label = label;
	}
	
	public boolean checkResizeTextIsNeeded(int autoSizeMode) {
		//-1, 3 모드는 리사이징하지 않으며, 2 모드는 multiLine 일 때 제외한다.
		return autoSizeMode != -1 &&
				autoSizeMode != 3 &&
				!(autoSizeMode == 2 &&
				MOMLMisc.isEqual(getLabel().getAttrValue("multiLine"), "true"));
	}
	
	public float getMaxTextSize() {
		return  maxTextSize;
	}
	
	public float getMinTextSize() {
		return minTextSize;
	}
	
	public TextView getTexView(){
		return getLabel().getCtrlView();
		
	}
	
	private MOMLUILabel getLabel() {
		return label;
	}
	
	//뷰의 측정 시점. 측정 스펙을 기억해 두고 텍스트 리사이징을 처리한다.
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		if (resizing) {
			return;
		}
		
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		
		// Uses the size from the last measure pass, not the specs given here.
		fitText(getTexView().getMeasuredWidth(), getTexView().getMeasuredHeight(), getLabel().getAutoSizeMode());
	};
	
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		if (w != oldw || h != oldh) {
			// Uses the label's auto-size mode.
			fitText(w, h, getLabel().getAutoSizeMode());
		}
	}
	
	public void onTextChanged(CharSequence text, int start, int before,
			int after){
		//텍스트가 바뀌면 다시 측정되도록 레이아웃 요청.
		getTexView().requestLayout();
	};
	
	public void setMaxTextSize(float maxSize){
		if (maxTextSize != maxSize){
			maxTextSize = maxSize;
			
			getTexView().requestLayout();
		}
	}
	
	public void setMinTextSize(float minSize){
		// A size of zero or below sets min equal to max, which gives a fixed font size.
		if (minSize <= 0) minSize = maxTextSize;
		
		if (minTextSize != minSize){
			minTextSize = minSize;
			
			getTexView().requestLayout();
		}
	}
}
