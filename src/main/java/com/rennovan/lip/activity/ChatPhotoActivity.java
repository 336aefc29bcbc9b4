/*
 * Lets the user pick a gallery image, copies it into a timestamped file under modoo on external
 * storage, and sends that copy to the system crop action. It then decodes the cropped result at a
 * reduced size, saves it as a temp_ file and previews it. A point lookup started in onCreate fills
 * point. Sending needs at least 30 points and a saved temp_ path, and it uploads through
 * NaoChatFile. handler receives results keyed by message code; a successful upload stores a chat
 * message locally and returns to ChatActivity. currImageURI and newFileName go through saved state
 * so a recreated instance can finish the crop step.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.nao.NaoChatFile;
import com.rennovan.lip.nao.NaoJson;
import com.rennovan.lip.util.DLog;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPhotoActivity extends Activity implements View.OnClickListener{
	
	private static final String DEBUG_TAG = "##ChatPhotoActivity";
	/**
	 * Request codes that tell the gallery pick apart from the crop result in onActivityResult; the
	 * pick branch itself launches the crop with CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	
	private ProgressDialog dialog = null;
	
	private TalkApplication superApp;
	private Context mContext;
	/**
	 * Set only by getImageFile and deleted by the out button, so it stays "" unless getImageFile
	 * ran.
	 */
	private String path = "";
	/**
	 * Timestamped .jpg name from createSaveCropFile; the scaled preview file is named temp_ plus
	 * this name.
	 */
	private String newFileName = "";
	/**
	 * Absolute path of the scaled temp_ file; it stays empty until a crop finishes, and the send
	 * button refuses to upload while it is blank.
	 */
	private String newFilePath = "";
	private TextView user_point;
	private String point = "0"; // until getPoint.json answers
	private ImageView img_view = null;
	private String seq = "";
	private String to_user_id = "";
	/**
	 * Working copy that the crop action writes over; it is deleted once the scaled temp_ file is
	 * saved.
	 */
	private File cpoy_file;
	private Uri currImageURI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title removal and the 0.7 dim behind the window are set before super.onCreate and
		// setContentView, since window features cannot be requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final WindowManager.LayoutParams wm_layout = new WindowManager.LayoutParams();
		wm_layout.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wm_layout.dimAmount = 0.7f;
		getWindow().setAttributes(wm_layout);
		super.onCreate(savedInstanceState);
		// Rebuilds the working-copy handle after recreation; without it a crop result reaching a
		// fresh instance would find cpoy_file null when it tries to delete it.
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
		setContentView(R.layout.photo_send);
		
		superApp = (TalkApplication)getApplicationContext();
		mContext = this;
		// Both extras are read straight from getExtras(), so the launching intent must carry them;
		// seq becomes chat_key for the upload and the stored message.
		seq = getIntent().getExtras().getString("seq");
		to_user_id = getIntent().getExtras().getString("to_user_id");
		user_point = (TextView) findViewById(R.id.user_chat_point);
		img_view = (ImageView) findViewById(R.id.sendFile);
		
		BootstrapButton btn_save, btn_out ,btn_p_save;
		btn_save = (BootstrapButton)findViewById(R.id.btn_c_save);
		btn_out = (BootstrapButton)findViewById(R.id.btn_out);
		btn_p_save = (BootstrapButton)findViewById(R.id.btn_p_save);
		btn_save.setOnClickListener(this);
		btn_out.setOnClickListener(this);
		btn_p_save.setOnClickListener(this);
		
		// Requests the balance with code 200, which handler's point branch handles; until it
		// answers, point stays "0", which blocks sending.
		try{
			JSONObject params = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = new StringBuilder().append(TalkApplication.HOME_URL).append("api/talk/getPoint.json").toString();
			clientPara.put("user_id", superApp.getMyId());
			params.put("clientPara", clientPara);
			new NaoJson(handler, url, this, false, 200).execute(params);
		
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btn_p_save:
			try {
				Intent intent = new Intent(Intent.ACTION_PICK);
				// setAction replaces ACTION_PICK, so the intent actually launches
				// ACTION_GET_CONTENT for any image type.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_FROM_ALBUM);
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "btn_p_save click e : " + e.getMessage());
			}
			
			break;
		
		case R.id.btn_c_save:
			
			// Sending costs 30 points, the same amount sent as user_point; for example point "25"
			// shows the shortage toast and nothing is uploaded.
			if(Integer.parseInt(point)	< Integer.parseInt("30")){
				Toast.makeText(ChatPhotoActivity.this, "포인트 부족 포인트를 충전하세요!!", Toast.LENGTH_SHORT).show();
			}else{
				// A blank path means no crop has completed yet, so the user is asked to choose a
				// file first.
				if("".equals(Util.trim(newFilePath))){
					Toast.makeText(ChatPhotoActivity.this, "파일을 선택 하세요!!", Toast.LENGTH_SHORT).show();
				}else{
					sendPhotoFile();
				}
			}
			
			break;
			
		case R.id.btn_out:
			Util.deleteBitmapFile(path);
			finish();
			break;

		default:
			break;
		}
		
	}

	/**
	 * Builds the insertChatMsg fields, including the local temp_ path as user_file and a fixed
	 * 30-point charge, and passes "100" so the result lands in handler's upload branch. onClick
	 * calls it only after checking the balance and the path.
	 */
	public void sendPhotoFile(){
		try {
			String url = new StringBuilder().append(TalkApplication.HOME_URL).append("api/talk/insertChatMsg.json").toString();	
			HashMap<String, String> msgMap = new HashMap<String, String>();
			msgMap.put("chat_key", seq);
			msgMap.put("from_user_id", superApp.getMyId());
			msgMap.put("to_user_id", to_user_id);
			msgMap.put("memo", "FILE전송");
			msgMap.put("user_file", newFilePath);
			msgMap.put("user_point", "30");
			new NaoChatFile(handler, url, this ,"100").execute(msgMap);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Layering Theme_Panel over the current theme makes the activity show as a floating panel
		// above the dimmed window.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
	/**
	 * Builds a file URI in modoo named from the current time with pattern yyyyMMddHHmmssS plus
	 * .jpg, and records that name in newFileName as a side effect; copyFile creates the file
	 * later.
	 */
	private Uri createSaveCropFile(){
	    Uri uri;
	    String url = Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
	    newFileName = url;
	    uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/modoo/", url));
	    return uri;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Makes sure the modoo directory exists before the copy and the temp_ save write into it.
		Util.createDir("modoo");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case PICK_FROM_ALBUM:
				DLog.d(DEBUG_TAG, "PICK_FROM_ALBUM");
				
				// The picked content URI is used only to resolve a file path; currImageURI is then
				// replaced by the working copy's file URI.
				currImageURI = data.getData();
				DLog.d(DEBUG_TAG, "currImageURI1 = " + currImageURI);
				
				DLog.d(DEBUG_TAG,"Util.getPath(this,data.getData()) = "
						+ Util.getPath(this, data.getData()));
				
				File original_file  = new  File(Util.getPath(this, data.getData()));
				
				currImageURI = createSaveCropFile();
				
				cpoy_file = new  File ( currImageURI.getPath());
			    
			    // The crop works on a copy, so the gallery original is not touched; copyFile's
			    // result is ignored, so a failed copy still opens the crop.
			    copyFile(original_file, cpoy_file);
			    
			    // The output extra equals the input URI, so the crop writes its result back into
			    // the working copy.
			    Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(currImageURI, "image/*"); 
				intent.putExtra("output", currImageURI);	
				startActivityForResult(intent, CROP_FROM_CAMERA);
				
				break;
				
			case CROP_FROM_CAMERA:
				DLog.d(DEBUG_TAG, "CROP_FROM_CAMERA");
				DLog.d(DEBUG_TAG, "currImageURI2 = " + currImageURI);
				
				// Used only when no URI survived, falling back to the result's data URI and then
				// to its action string.
				if (currImageURI == null){
					currImageURI = data.getData();
					if(currImageURI==null){
						currImageURI = Uri.parse(data.getAction());
					}
				}
				
				String full_path = currImageURI.getPath();
				
				// first pass reads only the bounds so the decode size can be chosen
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(full_path,opt);
				// Util.getBitmapSize turns the bounds read above into options for the real decode;
				// the first decode returns no bitmap.
				opt = Util.getBitmapSize(opt);
				Bitmap bitmap_scaled = BitmapFactory.decodeFile(full_path, opt);	
				
				// The temp_ prefix keeps the scaled file separate from the working copy, which is
				// deleted below.
				String savePath = "temp_" + newFileName;
				
				newFilePath = Environment.getExternalStorageDirectory().getPath() + "/modoo/" + savePath;
				
				Util.saveBitmapFile(bitmap_scaled, newFilePath);
				
				img_view.setImageBitmap(bitmap_scaled);
				
				// Afterwards only the temp_ file remains, and newFilePath points at it for the
				// upload.
				cpoy_file.delete();
				
				break;
			
			default:
				break;
				
			}
		}
	}
	

	/**
	 * Queries the MediaStore DATA column for inputUri, or for all external images when it is null,
	 * newest first, and stores the first row's path in the field path. It returns null when there
	 * are no rows. If the query throws, path keeps its earlier value and a File for that value is
	 * returned. The finally block closes any cursor still open.
	 */
	public File getImageFile(Uri inputUri) {
	    Uri uri;
	    Cursor cursor = null;
	    try {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        uri = inputUri;
	        if (uri == null) {
	            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        }
	        
	        cursor = getContentResolver().query(uri, proj, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            if (cursor == null || cursor.getCount() < 1) {
        		if(cursor != null){
        			if(cursor.isClosed() == false){
        				cursor.close();
        			}
        		}
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                path = cursor.getString(column_index);
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
			if(cursor != null){
				if(cursor.isClosed() == false){
					cursor.close();
				}
			}
        } finally {
        	if(cursor != null){
    			if(cursor.isClosed() == false){
    				cursor.close();
    			}
    		}
        }

	    File checkFile = new File(path);
		return checkFile;
	}
	
	/**
	 * Streams srcFile into destFile, overwriting it, and returns false on any IOException,
	 * including a missing source; the input stream is closed even when the copy fails.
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
	
	
	private static boolean copyToFile(InputStream inputStream, File destFile) {
		try {
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				// read returns -1 only at end of stream; a zero-length read writes nothing and
				// loops again.
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		
		
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These two values are what onCreate restores to rebuild cpoy_file after recreation.
		outState.putParcelable("currImageURI", currImageURI);
		outState.putString("newFileName", newFileName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shown bitmap was decoded here, so it is recycled and then detached from the view.
		recycleBitmap(img_view);
		img_view.setImageBitmap(null);
	}
	
	/**
	 * Only BitmapDrawable contents are recycled; other drawables, or none, are left alone.
	 */
	private static void recycleBitmap(ImageView iv) {
	    Drawable d= iv.getDrawable();
	    if (d instanceof BitmapDrawable) {
	        Bitmap b = ((BitmapDrawable)d).getBitmap();
	        b.recycle();
	    }
	}
	
	// 100: file upload result, 200: point lookup result, 300: close
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only isSuccess "01" counts as success; any other upload answer leaves the activity
			// open.
			if(msg.what == 100){
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result" , "isSuccess");
				if("01".equals(isSuccess)){
					String fileName = Util.jsonParser(msg.obj.toString(), "Result", "file_name");
					// Points at the server's crop_ thumbnail under the recipient's folder;
					// ChatPhotoViewActivity strips thum/crop_ from such a URL to show the full
					// image.
					String file_name_url = TalkApplication.HOME_URL + "/upload/talk/" + to_user_id + "/thum/crop_" + fileName;
					String messsage = "[FILE]" + file_name_url;
					ChatMsgVo chatMsgVo = new ChatMsgVo();
					chatMsgVo.setChat_key(seq);
					chatMsgVo.setType((byte) 1);
					chatMsgVo.setMemo(messsage);
					chatMsgVo.setFrom_user_id(superApp.getMyId());
					chatMsgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
					chatMsgVo.setTo_user_id(to_user_id);
					
					superApp.mDbManager.setMessage(chatMsgVo);
					if (dialog != null)
						dialog.dismiss();
					Intent it = new Intent(mContext, ChatActivity.class);
					// CLEAR_TOP with SINGLE_TOP returns to an existing ChatActivity and delivers
					// sendFile to it instead of stacking a new instance.
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					it.putExtra("sendFile", messsage);
					startActivity(it);
					finish();
				}
			}else if(msg.what == 200){
				try{
					String isSuccess = Util.jsonParser(msg.obj.toString(), "Result" , "isSuccess");
					if("01".equals(isSuccess)){
						// Kept as a string; onClick parses it when the send button is pressed.
						point = Util.jsonParser(msg.obj.toString(), "Result" , "point");
						user_point.setText("My Point : " + point); 
					}
				}catch(Exception e){
					
				}
				if(dialog!=null)
					dialog.dismiss();
			}else if(msg.what == 300){
				try{
					finish();
				}catch(Exception e){
					
				}
				if(dialog!=null)
					dialog.dismiss();
			} else {
				if (dialog != null)
					dialog.dismiss();
			}
			if (dialog != null)
				dialog.dismiss();
		}
	};
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
