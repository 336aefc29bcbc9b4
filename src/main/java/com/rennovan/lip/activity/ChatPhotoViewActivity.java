/*
 * Shows a chat photo full size from the URL passed as the fileName extra, loaded and cached by
 * Universal Image Loader. It also lets the user save the displayed bitmap as a PNG in the Download
 * folder on external storage. ChatPhotoActivity builds URLs with thum/crop_ in them, and that part
 * is removed here to reach the full image.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ChatPhotoViewActivity extends Activity implements View.OnClickListener{
	
	private static final String DEBUG_TAG = "##ChatPhotoViewActivity";
	
	private ProgressDialog dialog = null;
	
	private TalkApplication superApp;
	private Context mContext;
	private ImageView img_view = null;
	
	/**
	 * getInstance returns the library's process-wide singleton, which must be configured before
	 * displayImage is called.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_view);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);
		superApp = (TalkApplication)getApplicationContext();
		mContext = this;
		// Required extra; for example …/thum/crop_x.jpg becomes …/x.jpg below.
		String fileName = getIntent().getExtras().getString("fileName");
		img_view = (ImageView) findViewById(R.id.viewFile);
		
		BootstrapButton btn_view_down, btn_view_out;
		btn_view_down = (BootstrapButton)findViewById(R.id.btn_view_down);
		btn_view_out = (BootstrapButton)findViewById(R.id.btn_view_out);
		btn_view_down.setOnClickListener(this);
		btn_view_out.setOnClickListener(this);
		
		// The stub image covers loading, empty URI and failure. Images are cached in memory and on
		// disk and decoded as RGB_565, which uses half the memory of ARGB_8888 per pixel but has
		// no alpha.
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_stub)
        .showImageForEmptyUri(R.drawable.ic_stub)
        .showImageOnFail(R.drawable.ic_stub)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// load the full-size image instead of the cropped thumbnail
		fileName = fileName.replace("thum/crop_", "");
		imageLoader.displayImage(fileName, img_view, options);

	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btn_view_out:
			finish();
			break;
		
		case R.id.btn_view_down:
			download();
			break;	

		default:
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Saves whatever bitmap the view holds at the moment, named FC_ plus a seconds timestamp; PNG
	 * is lossless, so the quality value 100 has no effect.
	 */
	private void download(){
		
		Drawable d= img_view.getDrawable();
		Bitmap f_bm = ((BitmapDrawable)d).getBitmap();
		try{
		FileOutputStream fos = 
		new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Download/FC_" + Util.getCurrentDate("yyyyMMddHHmmss") + ".png");
		 
		f_bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		 
		Toast.makeText(mContext, "Download 폴더에 저장 완료", Toast.LENGTH_SHORT).show();
		}catch(FileNotFoundException exception){
		Toast.makeText(mContext, "저장오류", Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
