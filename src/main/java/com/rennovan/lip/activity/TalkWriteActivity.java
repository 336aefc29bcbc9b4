/*
 * Lets the user write a board post, optionally with a picked and cropped image, and submit it to
 * the server. On creation it asks the server for the user's existing post, and the shared handler
 * puts that text in the box through its what 200 branch. Attaching an image takes two activity
 * results in order. PICK_FROM_ALBUM copies the picked file into a timestamped working file in the
 * modoo folder on external storage and opens a crop intent on it. CROP_FROM_CAMERA then decodes
 * the crop, saves it as temp_ plus the same name, and stores that path in newFilePath. Submitting
 * sends a plain form or a file upload depending on newFilePath, and the handler's what 100 branch
 * goes home on success.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.Nao;
import com.rennovan.lip.nao.NaoFile;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkWriteActivity extends Activity implements View.OnClickListener{
	private Context mContext;	
	private static final String DEBUG_TAG = "##TalkWriteActivity";
	/**
	 * Request codes that tell the two onActivityResult steps apart; the crop step relies on the
	 * pick step having set currImageURI, cpoy_file and newFileName.
	 */
	private static final int    PICK_FROM_ALBUM    = 1;
	private static final int    CROP_FROM_CAMERA   = 2;
	private EditText 		bbs_write_str;
	private ProgressDialog 	dialog  = null;
	
	/**
	 * URI of the working copy that the crop writes into; kept across recreation so the crop step
	 * can still find it.
	 */
	private Uri currImageURI;
	/**
	 * The same working copy as a File; it is deleted once the cropped bitmap has been saved.
	 */
	private File cpoy_file;
	private String path ="";
	
	/**
	 * Name shared by the pick and crop steps; the uploaded file is named "temp_" followed by this
	 * value.
	 */
	private String newFileName = "";
	/**
	 * Stays empty until a crop finishes; onClick uses its emptiness to choose between the plain
	 * post and the file upload.
	 */
	private String newFilePath = "";
	
	private TalkApplication superApp;
	private ImageView img_view = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; the attributes dim whatever is
		// behind this panel to 0.7.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	        lp.dimAmount = 0.7f;
	        getWindow().setAttributes(lp);
		super.onCreate(savedInstanceState);
		// The activity can be recreated while the crop app is in front, so the URI and name are
		// restored here; cpoy_file is rebuilt from the URI path because a File is not saved, and a
		// missing name falls back to "".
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
		setContentView(R.layout.talk_write);
		superApp = (TalkApplication) getApplicationContext();
		mContext = this;
		img_view = (ImageView)findViewById(R.id.sendBbsFile);
		bbs_write_str = (EditText)findViewById(R.id.bbs_write_str);	
		
        try {
        	JSONObject jsonObject = new JSONObject();
        	JSONObject clientPara = new JSONObject();

        	String url = TalkApplication.HOME_URL+"/api/talk/getMyBbs.json";
        	clientPara.put("user_id", superApp.getMyId());
        	jsonObject.put("clientPara", clientPara);

        	// The final 200 is the message code that the handler answers by filling bbs_write_str
        	// with the returned myBbs.
        	new NaoJson(handler, url, this, false, 200).execute(jsonObject);

        } catch (JSONException e) {
        	e.printStackTrace();
        }
	    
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
		    case R.id.btn_bbs_write:
		    	// The text is trimmed before the length check, so "  hello  " counts as 5
		    	// characters and is rejected.
		    	String bbsWriteStr = Util.trim(bbs_write_str.getText().toString());
		        if(bbsWriteStr.length()<10){
		            Toast.makeText(this,"10자이상 내용을 입력 하세요", Toast.LENGTH_SHORT).show();  
		        }else{
		        	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(bbs_write_str.getWindowToken(), 0);		
	  	            
	  	            // Without an image, only user_id and title go to the .do endpoint through Nao;
	  	            // with one, NaoFile uploads the file path and empty profile fields to the
	  	            // .json endpoint, and both report back under code 100.
	  	            if("".equals(newFilePath)){
			        	String url = TalkApplication.HOME_URL+"api/talk/bbsWrite.do";
			        	HashMap<String, String> bbsMap = new HashMap<String, String>();
			        	bbsMap.put("user_id",superApp.getMyId());
			        	bbsMap.put("title", bbsWriteStr);			        	
						new Nao(handler,url,this,100).execute(bbsMap);		                	
		            } else {
	  	            	String url = TalkApplication.HOME_URL+"api/talk/bbsWrite.json";
	                	HashMap<String, String> userMap = new HashMap<String, String>();
	                	userMap.put("user_id",superApp.getMyId());
	                	userMap.put("user_file", ""+newFilePath);
	                	userMap.put("title", bbsWriteStr);
	                	userMap.put("user_name", "");
	                	userMap.put("user_age", "");
	                	userMap.put("user_area", "");
	                	userMap.put("user_sex", "");
	                	userMap.put("seq", "");
	                	
	        			new NaoFile(handler,url,this,"100").execute(userMap);	 	  	            	
	   	            }
		        }

		      break;		      
		    case R.id.btn_bbs_out:
		    	
		    	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(bbs_write_str.getWindowToken(), 0);			    	
		    	finish();
		      break;		      
		    case R.id.btn_bbs_p_save:
				try{
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.setType("image/*");
					startActivityForResult(intent, PICK_FROM_ALBUM);
				}   catch   (Exception e)	{
					DLog.d(DEBUG_TAG, "btn_bbs_p_save click e : "+e.getMessage());
				}	
		      break;	
		 }		
	}
	
   /**
    * Sorts server replies by what: 100 is a submit result, 200 prefills the text, and any other
    * code only dismisses the dialog if one exists.
    */
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         DLog.d(DEBUG_TAG, "handler : " + msg);

         if(msg.what == 100){
        	 
             try {
            	 // Only an isSuccess of "01" counts as success; it opens HomeActivity in TALK mode
            	 // and closes this screen, and a reply that cannot be parsed shows a different
            	 // toast.
            	 String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
 				if("01".equals(isSuccess)){
 					 Intent it = new Intent(mContext, HomeActivity.class);
 					 it.putExtra("mode", "TALK");
 					 startActivity(it);
 					 overridePendingTransition(R.anim.fade, R.anim.hold);
 					 finish(); 					 
 				}else{
 		             Toast.makeText(mContext,"등록 오류!!", Toast.LENGTH_SHORT).show();          					
 				};				
 			} catch (Exception e) {
	            Toast.makeText(mContext,"등록 에러!!", Toast.LENGTH_SHORT).show();
 			}    	 
         }else if(msg.what == 200){
        	 String myBbs = Util.jsonParser(msg.obj.toString(),"Result", "myBbs");
        	 bbs_write_str.setText(myBbs);
		}else{          
			if (dialog != null) {
				dialog.dismiss();
			}         	 
		}
      }
   };
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Theme_Panel is forced on top of the activity's own theme every time a theme is applied.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
	/**
	 * Each call gives a new name built from the current time plus ".jpg" and overwrites
	 * newFileName as a side effect; the URI points into the modoo folder.
	 */
	private Uri createSaveCropFile(){
		newFileName = Util.getCurrentDate("yyyyMMddHHmmssS")+".jpg";
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/modoo/", newFileName));
	    return uri;
	}		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Runs before the result check, so the modoo folder exists before any copy into it.
		Util.createDir("modoo");
		
		// A cancelled pick or crop returns here, leaving any earlier image and newFilePath as they
		// were.
		if (resultCode != RESULT_OK)   {
		    return;
		}	
		switch (requestCode)	{
			case PICK_FROM_ALBUM:    {
				DLog.d(DEBUG_TAG, "PICK_FROM_ALBUM");
				currImageURI = data.getData();
				DLog.d(DEBUG_TAG, "currImageURI1 = " + currImageURI);
				DLog.d(DEBUG_TAG, "Util.getPath(this,data.getData()) = " + Util.getPath(this,data.getData() ));
				// Util.getPath turns the returned content URI into a file path; currImageURI then
				// changes from the picked image to the working copy.
				File original_file = new File(Util.getPath(this,data.getData() ));
				/** temp Image setup. */
				currImageURI = createSaveCropFile();
				cpoy_file = new File(currImageURI.getPath());
				
				/** copy the picked image to the temp file for cropping.*/
				copyFile(original_file,cpoy_file);
				
				/**Temp Image to CROP_FROM_CAMERA */    
				Intent intent = new Intent("com.android.camera.action.CROP");    
				// The "output" extra points at the same working copy, so the crop overwrites it in
				// place.
				intent.setDataAndType(currImageURI, "image/*");    
				intent.putExtra("output", currImageURI);    
				startActivityForResult(intent, CROP_FROM_CAMERA);
		        break;
		    }
			case CROP_FROM_CAMERA:  {
				DLog.d(DEBUG_TAG, "CROP_FROM_CAMERA");	
				DLog.d(DEBUG_TAG, "currImageURI2 = " + currImageURI);	
				// Fallback for when no working copy URI is held: use the result's data URI, and if
				// that is null, parse the result's action string.
				if(currImageURI==null){
					currImageURI = data.getData();
					if(currImageURI == null){currImageURI=Uri.parse(data.getAction());}
				}
				String full_path = currImageURI.getPath();
	  		    BitmapFactory.Options opt = new BitmapFactory.Options();
	  		    // First pass reads only the bounds; Util.getBitmapSize derives the options for the
	  		    // real decode from them.
	  		    opt.inJustDecodeBounds = true;
	  		    BitmapFactory.decodeFile(full_path, opt);
	  		    opt = Util.getBitmapSize(opt);
	  		    /* Bitmap setup */
	  		    Bitmap bm = BitmapFactory.decodeFile(full_path, opt);
	  		    /* Result filename setup */
	  		    String fileName = "temp_"+newFileName;
	  		    // The cropped bitmap is saved next to the working copy, and this path is what a
	  		    // later submit uploads.
	  		    newFilePath = (Environment.getExternalStorageDirectory().getPath())+"/modoo/"+fileName;		            
				Util.saveBitmapFile(bm, newFilePath);
				img_view.setImageBitmap(bm);	    		  		   
				/**Temp Image to be deleted.*/
				cpoy_file.delete(); 
				break;
			}
		}
	}
	
	/**
	 * Queries the MediaStore DATA column newest-modified first and takes the first row; a null uri
	 * queries all external images. It returns null when there are no rows, and after an exception
	 * it returns a File for whatever path last held.
	 */
	public File getImageFile(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    if (uri == null) {
	        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    }
	    Cursor mCursor = null;

	    try {
	        mCursor = getContentResolver().query(uri, projection, null, null,
	        		MediaStore.Images.Media.DATE_MODIFIED + " desc");
	        if(mCursor == null || mCursor.getCount() < 1) {
	            return null; // no cursor or no record
	        }
	        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        mCursor.moveToFirst();


	        if (mCursor.getCount() > 0) {

	            path = mCursor.getString(column_index);
	        }
	        mCursor.close();
	        mCursor = null;

	    } catch (Exception e) {
	        if (mCursor != null && !mCursor.isClosed()) {
	        	mCursor.close();
	           }
	    } finally {
	        if (mCursor != null && !mCursor.isClosed()) {
	        	mCursor.close();
	        }
	    }
	    return new File(path);
	}	
	
	/**
	 * Returns true only if the whole copy finishes; an IOException, including failure to open
	 * srcFile, gives false, and the input stream is closed in every case.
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
     * Copies in 4096-byte chunks until read returns -1; closing the output stream is this method's
     * job, and closing inputStream is the caller's.
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
        try {      
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {        
            return false;
        }
    }	
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the URI and the name are saved; they are what onCreate restores for a pending crop.
		outState.putParcelable("currImageURI", currImageURI);
		outState.putString("newFileName", newFileName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is recycled before the view is cleared, releasing the image set in the crop
		// step.
		recycleBitmap(img_view);
		img_view.setImageBitmap(null);
	}
    private static void recycleBitmap(ImageView iv) {    
        Drawable d = iv.getDrawable();
        // Only a BitmapDrawable is recycled; any other drawable is left alone.
        if(d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            b.recycle();
        }
    }	
	@Override
	public void onBackPressed() {
		// Back closes the screen directly.
		finish();
	}	
}
