/*
 * Shows one image, loaded by Universal Image Loader from a URL built from the user_id and fileName
 * intent extras, with a placeholder URL when fileName is empty. The download button saves whatever
 * bitmap the ImageView holds at that moment as a PNG in the external storage Download folder. The
 * out button and the back key both just close the screen.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PhotoViewActivity extends Activity implements OnClickListener {

	private static final String DEBUG_TAG = "##TalkPhotoViewActivity";
	private Context mContext;
	private TalkApplication superApp;
    private ProgressDialog dialog = null;
    private ImageView img_view = null;
	private DisplayImageOptions options; 
	protected ImageLoader imageLoader = ImageLoader.getInstance();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);   // 제목 숨기기
    setContentView(R.layout.photo_view);
    
    superApp = (TalkApplication) this.getApplicationContext();
    mContext = this;

    // Both extras are read without null checks, so the caller must pass them; an empty fileName
    // selects the placeholder image.
    String user_id = getIntent().getExtras().getString("user_id");
    String file_name = getIntent().getExtras().getString("fileName");

	DLog.d(DEBUG_TAG, "user_id : " + user_id);
	DLog.d(DEBUG_TAG, "file_name : " + file_name);
	
	String file_name_url = "http://placehold.it/250x230/f7f7f7&text=No Image";
    if(!"".equals(file_name)){	// 이름이 있다면
    	// For user_id "u1" and fileName "a.jpg" this gives HOME_URL followed by
    	// "/upload/talk/u1/a.jpg".
    	file_name_url = TalkApplication.HOME_URL+"/upload/talk/" + user_id + "/" + file_name;
    }
    
	img_view = (ImageView) findViewById(R.id.viewFile); 
	BootstrapButton btn_view_down = (BootstrapButton) findViewById(R.id.btn_view_down);
	BootstrapButton btn_view_out = (BootstrapButton) findViewById(R.id.btn_view_out);
	btn_view_down.setOnClickListener(this);
	btn_view_out.setOnClickListener(this);
	
	  // The stub drawable is shown while loading, for an empty URI and on failure; memory and disk
	  // caching avoid fetching again when the screen is reopened, and RGB_565 uses two bytes per
	  // pixel.
	  options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_stub)
		.showImageOnFail(R.drawable.ic_stub)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	imageLoader.displayImage(file_name_url, img_view, options);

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
    }
  } 
  
  @Override
  public void onBackPressed() {
	finish();
  }
  
  private void download() {
  	// The saved image is whatever drawable is showing at the moment of the tap, which may still be
  	// the stub if loading has not finished.
  	Drawable d = img_view.getDrawable();
    Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
    FileOutputStream out;
	try {
		// Each file is named FC_ plus a 14-digit yyyyMMddHHmmss timestamp, so two saves within the
		// same second use the same file name.
		out = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/Download/FC_"+Util.getCurrentDate("yyyyMMddHHmmss")+".png");
		// PNG is lossless, so the quality argument of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		Toast.makeText(mContext, "Download 폴더에 저장 완료" , Toast.LENGTH_SHORT).show();
	} catch (FileNotFoundException e) {
		Toast.makeText(mContext, "저장오류" , Toast.LENGTH_SHORT).show();
	}

  }

}
