/*
 * Builds a two-button dialog entirely in code, with a message and, on a phone in portrait
 * orientation, an interstitial ad beneath the message. The constructor creates the views and the
 * ad view, and onCreate applies the colors, texts and dimmed window. show decides whether to
 * attach and start the ad. dismiss and configuration changes both go through resetLayout, which
 * detaches and destroys the ad. The ad view is created only in the constructor and resetLayout
 * sets it to null, so the same dialog shown again after dismissal has no ad.
 */
package com.rentanix.adlib.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.platform.ImageLoader2;

public final class AdlibDialogAd2 extends Dialog {
	/**
	 * Kept for dpToPx and for views built after construction; it must be assigned before the
	 * constructor's first dpToPx call.
	 */
	private Context context;

	private String message;
	private String leftButtonText;
	private String rightButtonText;

	/**
	 * ARGB colors set in the constructor and applied to the views only in onCreate, so changing
	 * them after onCreate has no visible effect.
	 */
	private int messageColor; 
	private int dividerColor;
	private int leftButtonColor;
	private int rightButtonColor;
	private int buttonTextColor;

	private LinearLayout rootLayout;
	private LinearLayout contentLayout;
	private LinearLayout adContainer;
	private TextView messageView;
	private View topDivider;
	private View bottomDivider;
	private Button leftButton;
	private Button rightButton;
	/**
	 * Created in the constructor, attached only by show on a phone in portrait, then destroyed and
	 * set to null by resetLayout.
	 */
	private AdlibInterstitialView adView;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// Dims the content behind the dialog with a light dim amount of 0.1.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.1f;
		getWindow().setAttributes(lpWindow);

		messageView.setTextColor(messageColor);
		topDivider.setBackgroundColor(dividerColor);
		bottomDivider.setBackgroundColor(dividerColor);
		
		leftButton.setTextColor(buttonTextColor);
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable; each
		// call to createRoundedBackground makes a separate drawable for each button.
		if (Build.VERSION.SDK_INT < 16) {
			leftButton.setBackgroundDrawable(createRoundedBackground(leftButtonColor));
		} else {
			leftButton.setBackground(createRoundedBackground(leftButtonColor));
		}
		rightButton.setTextColor(buttonTextColor);
		if (Build.VERSION.SDK_INT < 16) {
			rightButton.setBackgroundDrawable(createRoundedBackground(rightButtonColor));
		} else {
			rightButton.setBackground(createRoundedBackground(rightButtonColor));
		}

		messageView.setText(message);
		leftButton.setText(leftButtonText);
		rightButton.setText(rightButtonText);

		// A hidden, zero-sized SurfaceView is set first and then replaced by the real layout
		SurfaceView svTmp = new SurfaceView(context);
		LinearLayout.LayoutParams lpSvTmp = new LinearLayout.LayoutParams(0, 0);
		svTmp.setLayoutParams(lpSvTmp);
		svTmp.setVisibility(View.GONE);
		setContentView(svTmp);

		setContentView(rootLayout);
	}

	/**
	 * Zero-sized view added to the root layout so that configuration changes reach the dialog;
	 * owner must be set before a change arrives, since onConfigurationChanged reads it without a
	 * null check.
	 */
	public class CustomView extends View {
		AdlibDialogAd2 owner;
		public CustomView(Context context) {
			super(context);
		}
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			// Resets only while an ad is still held, and the reset destroys it, so a rotation
			// during display removes the ad for good.
			if( owner.adView != null ) {
				owner.resetLayout();
			}
			super.onConfigurationChanged(newConfig);
		}	
	}

	@Override
	public final void show() {
		Configuration config = getContext().getResources().getConfiguration();
		// All three branches set the same full-size params; only a phone in portrait gets the ad,
		// with the message padding cut from 20 to 8 dp to make room.
		if(!ImageLoader2.getInstance().isPhone(context)) {
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else if(config.orientation != Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// After an earlier dismiss adView is null, so this block is skipped and the dialog
			// shows without an ad.
			if(adView != null) {
				messageView.setPadding(0, dpToPx(8), 0, dpToPx(8));
				adContainer.addView(adView);
				adView.configure(60, 120);
				adView.start();
				// Clicking the ad closes the dialog, and dismiss then destroys the ad through
				// resetLayout.
				adView.setAdClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}

		}
		super.show();
	}

	@Override
	public final void dismiss() {
		// The dialog closes first; then the layout is restored and the ad is released.
		super.dismiss();
		
		resetLayout();
	}

	/**
	 * Restores the layout the constructor built: full-size content, 20 dp message padding and an
	 * empty ad container. Destroying adView is final because only the constructor creates one.
	 */
	private void resetLayout() {
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		adContainer.removeAllViews();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	/**
	 * Converts with the display density and truncates toward zero, e.g. 7 dp at density 1.5 gives
	 * 10.5, returned as 10.
	 */
	private int dpToPx(float dp) {
		int px = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		return px;
	}

	/**
	 * The eight radii are an x and y radius for each of the four corners, all 7 dp; a null inner
	 * shape gives a filled rounded rectangle in the given color.
	 */
	private ShapeDrawable createRoundedBackground(int color) {

		int px = dpToPx(7);

		float[] outerR = new float[] {px , px , px , px , px , px , px , px };
		RoundRectShape mRoundRect = new RoundRectShape(outerR, null, null);

		ShapeDrawable mDrawable = new ShapeDrawable(mRoundRect);
		mDrawable.getPaint().setColor(color);

		return mDrawable;
	}        

	/**
	 * Builds the views: the message with the ad's place under it between two dividers, then the
	 * two buttons, each of which closes the dialog and then runs its listener (if any). The ad view
	 * is attached by show.
	 */
	public AdlibDialogAd2(Context context, String message, String leftButtonText, String rightButtonText,
			final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
		super(context);
		// Must be set before dpToPx runs below, since dpToPx reads the display metrics through
		// this field.
		this.context = context;
		this.message = message;
		this.leftButtonText = leftButtonText;
		this.rightButtonText = rightButtonText;
		messageColor = 0xFF333333;
		dividerColor = 0xFFDDDDDD;
		leftButtonColor = 0xFF9E9E9E;
		rightButtonColor = 0xFF3F8FE0;
		buttonTextColor = 0xFFFFFFFF;

		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(0xFFFFFFFF);
		topDivider = new View(context);
		// The dividers are one pixel, not one dp, so they stay a single pixel on any density.
		rootLayout.addView(topDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		messageView = new TextView(context);
		messageView.setGravity(android.view.Gravity.CENTER);
		messageView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		contentLayout.addView(messageView);
		adContainer = new LinearLayout(context);
		adContainer.setGravity(android.view.Gravity.CENTER);
		contentLayout.addView(adContainer);
		rootLayout.addView(contentLayout);
		bottomDivider = new View(context);
		rootLayout.addView(bottomDivider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

		LinearLayout buttons = new LinearLayout(context);
		int margin = dpToPx(8);
		leftButton = new Button(context);
		rightButton = new Button(context);
		// Width 0 with weight 1 makes the two buttons split the row equally. The listener is
		// captured for each button, so a click dismisses and then calls that button's own
		// listener.
		for (Button button : new Button[] { leftButton, rightButton }) {
			final View.OnClickListener listener = button == leftButton ? leftListener : rightListener;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lp.setMargins(margin, margin, margin, margin);
			buttons.addView(button, lp);
		}
		rootLayout.addView(buttons);

		// Watches for configuration changes, which reset the layout while an ad is shown.
		CustomView watcher = new CustomView(context);
		// owner is set before the watcher is attached so that onConfigurationChanged can reach
		// resetLayout.
		watcher.owner = this;
		rootLayout.addView(watcher, new LinearLayout.LayoutParams(0, 0));

		// Created here even though show attaches it only on a phone in portrait.
		adView = new AdlibInterstitialView(context);
	}

}
