/*
 * Lets the user pick a gallery image, crop it and register it as their photo. The pick result is
 * copied into a timestamp-named file under the "modoo" folder on external storage, and the crop
 * activity is pointed at that copy. When the crop returns, the image is decoded at reduced size,
 * saved as a "temp_" file, shown in the preview, and the copy is deleted. The register button
 * uploads that saved path through NaoFile, and the handler reads the reply. currImageURI,
 * newFileName and cpoy_file link the two onActivityResult steps and are kept in the instance
 * state.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.NaoFile;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ConfigWriteActivity extends Activity implements View.OnClickListener{
	private final static String DEBUG_TAG ="##ConfigWriteActivity";
	private Context mContext;
	private TalkApplication superApp;
	private ProgressDialog dialog = null;
	/**
	 * Request codes for the two onActivityResult steps, which always run in order: pick first,
	 * then crop.
	 */
	private final static int PICK_FROM_ALBUM = 1;
	private final static int CROP_FROM_CAMERA = 2;
	/**
	 * After a pick this points at the local copy, not the gallery item, and the crop writes its
	 * output back to the same URI.
	 */
	private Uri currImageURI;
	private File cpoy_file;
	private String  path   = "";
	/**
	 * Set by createSaveCropFile and reused for the "temp_" file name, so both files share one
	 * timestamp.
	 */
	private String  newFileName = "";
	/**
	 * Stays empty until a crop finishes; the register button refuses to upload while it is empty.
	 */
	private String  newFilePath = "";
	private ImageView img_view =null; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView; the window behind is dimmed by 0.7.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		
		super.onCreate(savedInstanceState);
		// The activity can be recreated while the gallery or crop screen is open, so the copy's
		// URI and name are restored here for the later CROP step.
		if (savedInstanceState != null) {
			currImageURI = savedInstanceState.getParcelable("currImageURI");
			newFileName = savedInstanceState.getString("newFileName");
			if (newFileName == null) {
				newFileName = "";
			}
			if (currImageURI != null) {
				cpoy_file = new File(currImageURI.getPath());
			}
		}
		setContentView(R.layout.config_write);
		superApp = (TalkApplication)getApplicationContext();
		
		mContext = this;
		img_view = (ImageView)findViewById(R.id.sendBbsFile);
		BootstrapButton btn_bbs_write = (BootstrapButton)findViewById(R.id.btn_bbs_write);
		BootstrapButton btn_bbs_out = (BootstrapButton)findViewById(R.id.btn_bbs_out);
		BootstrapButton btn_bbs_p_save = (BootstrapButton)findViewById(R.id.btn_bbs_p_save);
		btn_bbs_write.setOnClickListener(this);
		btn_bbs_out.setOnClickListener(this);
		btn_bbs_p_save.setOnClickListener(this);
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bbs_write: //등록
			
			if("".equals(newFilePath)){
				Toast.makeText(this, "사진을 선택 하세요", Toast.LENGTH_SHORT).show();
				return;				
			}else{
			// Only the user id and the local path of the saved file carry data; every other field
			// is sent as an empty string.
			String url = TalkApplication.HOME_URL + "api/talk/userPhotoWrite.json";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_id", superApp.getMyId());
			map.put("user_file", newFilePath);
			map.put("title","");
			map.put("user_name", "");
			map.put("user_age", "");
			map.put("user_area", "");
			map.put("user_sex", "");
			map.put("seq", "");
			
			// NaoFile gets the handler and the tag "100", and the handler treats what == 100 as
			// the upload reply.
			new NaoFile(handler,url,ConfigWriteActivity.this,"100").execute(map);
			}
			break;
		case R.id.btn_bbs_out:
			finish();
			break;
		case R.id.btn_bbs_p_save:
			try {
				Intent intent = new Intent(Intent.ACTION_PICK);
				
				// setAction replaces the PICK action given to the constructor, so GET_CONTENT is
				// what is actually sent.
				intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				
				intent.setType("image/*");
				startActivityForResult(intent, PICK_FROM_ALBUM);
			} catch (Exception e) {
				DLog.d(DEBUG_TAG, "btn_bbs_p_save click e : "+e.getMessage());
			}
			break;
		default:
			break;
		}	
	}
	/**
	 * Created with the no-arg constructor while the activity is built, so it is bound to the main
	 * looper and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				// The reply counts as a success only when Result.isSuccess equals "01"; any other
				// value shows the error toast and keeps the screen open.
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if("01".equals(isSuccess)){
					Toast.makeText(mContext, "등록완료", Toast.LENGTH_SHORT).show();
					Intent it = new Intent(mContext, HomeActivity.class);
					it.putExtra("mode","CONFIG");
					// HomeActivity opens in "CONFIG" mode, and finish removes this screen from the
					// back stack.
					startActivity(it);							
                	overridePendingTransition(R.anim.fade, R.anim.hold);
                	finish();
				}else{
					Toast.makeText(mContext, "등록오류!!", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any other message code only dismisses the progress dialog, if one exists.
				if (dialog != null)
					dialog.dismiss();
			}
		}
	};

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Forcing the panel style over the manifest theme lets this activity appear as a floating
		// panel.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
	private Uri createSaveCropFile(){
		// Each call replaces newFileName, so a new pick always gets a fresh timestamped name.
		newFileName = Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
	    Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/modoo/", newFileName));
	    return uri;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The folder is created before the result check, so this happens even when the user
		// cancels.
		Util.createDir("modoo");
		
		// A cancelled pick or crop leaves every field untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case PICK_FROM_ALBUM:{
				
				DLog.d(DEBUG_TAG,"PICK_FROM_ALBUM");				
				currImageURI = data.getData();
				DLog.d(DEBUG_TAG,"currImageURI1 = " + currImageURI);
				DLog.d(DEBUG_TAG,"Util.getPath(this,data.getData()) = " + Util.getPath(this,data.getData()));
				
				// Work on a copy so the crop activity never touches the original
				File original_file = new File(Util.getPath(this,data.getData()));
				// Copying first means the crop activity edits only the copy, and the "output"
				// extra sends its result back into that same file.
				currImageURI = createSaveCropFile();
				cpoy_file = new File(currImageURI.getPath());
				copyFile(original_file,cpoy_file);
				
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(currImageURI, "image/*");
				intent.putExtra("output", currImageURI);
				startActivityForResult(intent, CROP_FROM_CAMERA);
				break;
			}
			case CROP_FROM_CAMERA:{
				DLog.d(DEBUG_TAG,"CROP_FROM_CAMERA");
				DLog.d(DEBUG_TAG,"currImageURI2 = " + currImageURI);
				
				// Fallbacks for when the URI was lost: first the returned data URI, then the
				// action string parsed as a URI.
				if (currImageURI == null) {
					currImageURI = data.getData();
					if (currImageURI == null) {
						currImageURI = Uri.parse(data.getAction());
					}
				}
				
				String full_path = currImageURI.getPath();
				
				// 이미지 사이즈 조절
				// [1] Boundary Decoding
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile fills in only the image size and
				// allocates no pixels, and Util.getBitmapSize sets the options for the real decode
				// from that size.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(full_path, opt);

				// [2] Decoded Bitmap to save memory
				opt = Util.getBitmapSize(opt);

				Bitmap bm = BitmapFactory.decodeFile(full_path, opt);
				
				// For newFileName "N.jpg" this gives <external storage>/modoo/temp_N.jpg, the path
				// later sent by the register button.
				String fileName ="temp_"+newFileName;
				newFilePath=Environment.getExternalStorageDirectory().getPath()+"/modoo/"+fileName; 
				
				// [3] Bitmap to File
				Util.saveBitmapFile(bm, newFilePath);
				img_view.setImageBitmap(bm);
				// Only the "temp_" file remains; the working copy is deleted once the bitmap has
				// been saved and shown.
				cpoy_file.delete();
				break;
			}
		}
	}
			
	/**
	 * With a null uri it queries the whole external images table, newest date_modified first, so
	 * it returns the file of the most recently changed image. It returns null when there are no
	 * rows, and after an exception it falls back to whatever the path field already holds.
	 */
	public File getImageFile(Uri uri) {
		
	    String[] projection = { "_data" };

	    if (uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    Cursor cursor = null;

	    try {
	        cursor = getContentResolver().query(uri, projection, null, null, "date_modified desc");
	        if (cursor == null || cursor.getCount() < 1) return null;

	        int column_index = cursor.getColumnIndexOrThrow("_data");

	        cursor.moveToFirst();
	        if( cursor.getCount() > 0 ) 
	        	path = cursor.getString(column_index);

	        cursor.close();
	        if( cursor != null ) { 
	            cursor.close(); 
	            cursor = null; 
	        }
	    } catch (Exception e) {
	    } finally {
	        if( cursor != null && !cursor.isClosed() ) { 
	            cursor.close(); 
	        }
	    }
	    return new File(path);
	}
	
	/**
	 * Returns true only if the whole stream was written. A failure to open or read gives false,
	 * and the input stream is closed either way.
	 */
	public static boolean copyFile(File srcFile, File destFile) { 
		  boolean result = false; 
		  try { 
		    InputStream in = new FileInputStream(srcFile); 
		    try { 
		      result = copyToFile(in, destFile);   
		    } finally { 
		      in.close(); 
		    } 
		  } catch (IOException e) { 
		    result = false; 
		  } 
		  return result; 
		} 
	  
	/**
	 * Copies in 4096-byte chunks until read returns -1. The destination is created or truncated,
	 * the output is closed in finally, and any IOException yields false.
	 */
	private static boolean copyToFile(InputStream inputStream, File destFile) { 
	    try { 
	      OutputStream out = new FileOutputStream(destFile); 
	      try { 
	        try { 
	          byte[] buffer = new byte[4096]; 
	          int bytesRead; 
	          while ((bytesRead = inputStream.read(buffer)) >= 0) { 
	            out.write(buffer, 0, bytesRead); 
	          } 
	        } finally { 
	          out.close(); 
	        } 
	      } catch (IOException e) { 
	        return false; 
	      } 
	    } catch (IOException e) { 
	      return false; 
	    } 
	    return true; 
	  } 

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves exactly the two values that onCreate restores.
		outState.putParcelable("currImageURI", currImageURI);
		outState.putString("newFileName", newFileName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap must be recycled before the view is cleared, because recycleBitmap finds it
		// through the view's current drawable.
		recycleBitmap(img_view);
		img_view.setImageBitmap(null);
	}
	
	private static void recycleBitmap(ImageView iv) {
	    Drawable d = iv.getDrawable();
	    if (d instanceof BitmapDrawable) {
	        Bitmap b = ((BitmapDrawable)d).getBitmap();
	        b.recycle();
	    }
	}


	@Override
	public void onBackPressed() {
		// Back behaves like the "out" button and simply closes the panel.
		finish();
	}
}
