/*
 * Shows a dimmed, panel-styled window where the user writes a shop entry of at least ten
 * characters, picks a category and may attach a cropped picture, then posts it to the server. On
 * start it asks the server for the user's current shop text and puts the reply into the edit box.
 * Attaching a picture takes two activity results in order: the gallery pick copies the chosen file
 * to a timestamped file under the modoo folder and starts a crop on it, and the crop result
 * decodes, scales, saves a temp_ copy and shows it. The write button sends plain fields when no
 * picture was saved, otherwise a file upload. One Handler receives every server reply.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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

/**
 * Title:명함 등록 페이지
 * Description:
 *		   1. 명함등록(상태메세지 + 이미지등록)
 *		   2. 전송
 */

public class ShopWriteActivity extends Activity implements View.OnClickListener{

	private final static String DEBUG_TAG = "##ShopWriteActivity";
	private Context mContext;
	private ProgressDialog dialog = null;
	private EditText shop_write_str;
	/**
	 * Points at the copy that the crop reads and writes; saved across recreation so the crop
	 * result can still find its file.
	 */
	private Uri    currImageURI;
	/**
	 * Gallery copy made in the pick step and deleted once the crop result has been saved.
	 */
	private File   cpoy_file;
	/**
	 * Last path read by getImageFile; that method returns it even when its query fails.
	 */
	private String path = "";
	/**
	 * Timestamp name set by createSaveCropFile; the crop step reuses it for the temp_ file.
	 */
	private String newFileName = "";
	/**
	 * Stays empty until a cropped picture has been saved; the write button uses its emptiness to
	 * choose between the text post and the file upload.
	 */
	private String newFilePath = "";
	private final static int PICK_FROM_ALBUM = 1;
	private final static int CROP_FROM_CAMERA = 2;	
	private ImageView img_view = null;	
	private ArrayAdapter<CharSequence> cate_spin;
	
	/**
	 * Category label sent as user_name; stays empty until the spinner reports a selection.
	 */
	private String cateName = "";

	private TalkApplication superApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Dialog 모양의 액티비티 설정. 배경을 어둡게 설정하여 줌
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before super.onCreate and setContentView, so the window dims what is behind it by
		// 0.7.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount=0.7f;
		getWindow().setAttributes(layoutParams);

		super.onCreate(savedInstanceState);
		// After recreation during the gallery or crop round trip, this restores the crop target so
		// the crop result reads the same file and name.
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
		setContentView(R.layout.shop_write);

		this.superApp = (TalkApplication)getApplicationContext();

		
		mContext = this;

		img_view = (ImageView)findViewById(R.id.sendShopFile);
		shop_write_str  = (EditText)findViewById(R.id.shop_write_str);

		// The 200 passed here is the what value the handler checks before putting the returned
		// myShop text into the edit box.
		try {
			JSONObject send = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = TalkApplication.HOME_URL+"/api/talk/getMyShop.json";
			clientPara.put("user_id", superApp.getMyId());
			send.put("clientPara", clientPara);
			new NaoJson(handler, url, this, false, 200).execute(send);		
		} catch ( JSONException e) {
			e.printStackTrace();
		}	
		
		Spinner cateSpinner = (Spinner)findViewById(R.id.spinner_cate);
		
		// 어댑터에 사용될 스트링 어레이 데이터 생성  
		cate_spin = ArrayAdapter.createFromResource(this, R.array.cate, android.R.layout.simple_spinner_item);  
		// 스피너 창에 뜰 리스트 형식 결정  
		cate_spin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		// 스피너에 어댑터 설정  
		cateSpinner.setAdapter(cate_spin);  
		// 스피너 선택지 선택 시 처리 이벤트  
		cateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
		// 스피너 액션 선택지 중에 하나를 선택했을 때  
		@Override  
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
			// Stores the label text itself, not its position.
			cateName = (String) cate_spin.getItem(position);  
		}  
		        // 아무것도 선택되지 않았을 때  
		@Override  
		public void onNothingSelected(AdapterView<?> parent) {  
		}  
		});  
		
		
		
		BootstrapButton btn_shop_write      = (BootstrapButton) findViewById(R.id.btn_shop_write);
		BootstrapButton btn_shop_out      = (BootstrapButton) findViewById(R.id.btn_shop_out);
		BootstrapButton btn_shop_p_save        = (BootstrapButton) findViewById(R.id.btn_shop_p_save);

		btn_shop_write.setOnClickListener(this);
		btn_shop_out.setOnClickListener(this);
		btn_shop_p_save.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_shop_p_save:
				try{
					// ACTION_PICK is replaced at once by ACTION_GET_CONTENT, so the request asks
					// for any image content; the answer comes back as PICK_FROM_ALBUM.
					Intent intent = new Intent(Intent.ACTION_PICK);  
					intent.setAction(Intent.ACTION_GET_CONTENT);  
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
					intent.setType("image/*"); 
	
					startActivityForResult(intent, PICK_FROM_ALBUM);
				}catch(Exception e){
					DLog.d(DEBUG_TAG,"btn_shop_p_save click e : " +e.getMessage());
				}
			break;
			case R.id.btn_shop_write:
				String shopWriteStr = Util.trim(shop_write_str.getText().toString());
	
				// Length is counted after Util.trim; a nine-character entry shows a toast and
				// nothing is sent.
				if(shopWriteStr.length() < 10 ){
					Toast.makeText(this,"10자이상 내용을 입력 하세요",Toast.LENGTH_SHORT).show();
					return;
				}
	
				//키보드 숨김
				InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(shop_write_str.getWindowToken(), 0);
				
				// No saved picture: only the user id, category and text go out through Nao, with
				// reply code 100.
				if("".equals(newFilePath)){
					String api_url = TalkApplication.HOME_URL+"api/talk/shopWrite.do";
					HashMap<String, Object> bbsMap = new HashMap<String, Object>();
					bbsMap.put("user_id",this.superApp.getMyId());
					bbsMap.put("user_name", cateName);
					bbsMap.put("title", shopWriteStr);
	
					new Nao(handler,api_url,this,100).execute(new HashMap[]{bbsMap});
				}else{
					// With a picture, NaoFile sends the file at newFilePath and the fields, and
					// the remaining keys go out blank; the "100" makes its reply land in the same
					// handler branch as the text post.
					String api_url = TalkApplication.HOME_URL+"api/talk/shopWrite.json";
					HashMap<String, Object> imageMap = new HashMap<String, Object>();
					imageMap.put("user_id",this.superApp.getMyId());
					imageMap.put("user_file", newFilePath);
					imageMap.put("title",shopWriteStr);
					imageMap.put("user_name", cateName);
					imageMap.put("user_age", "");
					imageMap.put("user_area", "");
					imageMap.put("user_sex", "");
					imageMap.put("seq", "");
					new NaoFile(handler,api_url,this, "100").execute(new HashMap[]{imageMap});			
				}
	
			break;

			case R.id.btn_shop_out:
				//키보드 숨김
				InputMethodManager inputMethodManagerOut = (InputMethodManager)mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManagerOut.hideSoftInputFromWindow(shop_write_str.getWindowToken(), 0);
			
				// Closes without sending anything; the keyboard is hidden first.
				finish();
		
			break;	
		}
	}	
	
	// 통신 결과 수신 Handler
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) { 
			DLog.d(DEBUG_TAG,"handler : " + msg);
			// Reply to a write. Only an isSuccess of "01" under Result counts as success; it opens
			// HomeActivity in SHOP mode and closes this screen. Any other value, or a parse
			// exception, shows a toast and keeps the form.
			if(100==msg.what){
				try{
					String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");		
					if("01".equals(isSuccess)){
						//등록후 Home으로
						Intent it = new Intent(mContext,HomeActivity.class);
						it.putExtra("mode", "SHOP");
						startActivity(it);
						overridePendingTransition(R.anim.fade, R.anim.hold);	
						finish();
					}else{
						Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e) { 
					Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
				}
			}else if(200==msg.what){
				// Reply to the start-up load; it replaces whatever is already typed.
				String myShop = Util.jsonParser(msg.obj.toString(), "Result", "myShop");	
				shop_write_str.setText(myShop);
			}else if(dialog != null){
			dialog.dismiss();
			}
		}
	};	
	
	@Override
	protected void onApplyThemeResource (Resources.Theme theme, int resid, boolean first){
		super.onApplyThemeResource(theme, resid, first);
		// Panel style is laid over every theme applied to the activity, giving it the floating
		// window look.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
	private  Uri createSaveCropFile(){
		
		// Sets newFileName as a side effect, and the crop step later builds its temp_ name from
		// it.
		newFileName = Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
		
		// Only builds a file URI under the modoo folder of external storage; no file is created
		// here.
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/modoo/", newFileName));		
		 
		return uri;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs on every result, cancelled ones included, before the copy or the saved bitmap write
		// into that folder.
		Util.createDir("modoo");
		
		// A cancelled pick or crop returns here and leaves the earlier picture and newFilePath as
		// they were.
		if(resultCode != RESULT_OK){ 
			return;
		}
		
		switch(requestCode){
			case PICK_FROM_ALBUM : {
					DLog.d(DEBUG_TAG,"PICK_FROM_ALBUM");
					//  갤러리에서 사진 선택 후 CropImage Menu selection  
					currImageURI = data.getData();
					DLog.d(DEBUG_TAG,"currImageURI1 = " + currImageURI);
					
					
					DLog.d(DEBUG_TAG,"Util.getPath(this,data.getData()) = " + Util.getPath(this,data.getData()));
					
					
					// 복사할 임시 File
					File original_file = new File(Util.getPath(this,data.getData()));
					currImageURI = createSaveCropFile();
					cpoy_file = new File(currImageURI.getPath());
					copyFile(original_file, cpoy_file);
					
					// The output extra is the same URI as the input, so the crop result is found
					// through currImageURI, not through the returned data.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(currImageURI, "image/*");
					intent.putExtra("output", currImageURI);
					startActivityForResult(intent, CROP_FROM_CAMERA);
					break;
				}
			case CROP_FROM_CAMERA: {
					DLog.d(DEBUG_TAG,"CROP_FROM_CAMERA");
					
					DLog.d(DEBUG_TAG,"currImageURI2 = " + currImageURI);
					
					// Falls back to the returned data URI, then to the action string parsed as a
					// URI.
					if(currImageURI == null){
						//크롭 논리 이상으로 데이터가 저장이 안되었을 경우 Null임
						currImageURI = data.getData();
						if(currImageURI == null){
							currImageURI=Uri.parse(data.getAction());
						}
					}
					
					String full_path = currImageURI.getPath();

					// Two-pass decode: the first pass only reads the bounds into opt,
					// Util.getBitmapSize adjusts opt from them, and the second pass decodes the
					// pixels with those options.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds=true;
					BitmapFactory.decodeFile(full_path, opt);

					opt = Util.getBitmapSize(opt);
					
					Bitmap bm = BitmapFactory.decodeFile(full_path,opt);

					// The temp_ prefix keeps the saved picture apart from the copy deleted below;
					// a copy named X.jpg is saved as temp_X.jpg.
					final String fileName = "temp_" + newFileName;

					newFilePath =  Environment.getExternalStorageDirectory().getPath() + "/modoo/"+fileName;
					Util.saveBitmapFile(bm,newFilePath);
					
					// Sets the preview that onDestroy later recycles.
					img_view.setImageBitmap(bm);
					
					// 복사할 임시 File 삭제
					cpoy_file.delete();
					
					break;
				}
		}
	}
	
	/**
	 * 갤러리에서 해당 사진을 클릭시 해당 사진의 URI가 넘오오게 되는데
	 * 그 URI를 특정 쿼리문과 검색기로 검색후 파일을 만들어낸다
	 * @param uri 조회할 URI (null이면 외부 저장소 이미지)
	 * @return File
	 */
	public File getImageFile(Uri uri){
		// Reads the DATA column, newest modified first; a null uri queries all external images, so
		// the newest picture's file is returned.
		String[] projection={MediaStore.Images.Media.DATA};
		if(uri == null){
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor mCursor=null;
		try {
			String[] filePathColumn={MediaStore.Images.Media.DATA};
			mCursor = getContentResolver().query(uri, projection, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");
			// An empty or missing result returns null, not a File.
			if(mCursor==null || mCursor.getCount() <1){
				return null; // no cursor or no record
			}
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();
			//이곳이 바로 사진의 실제 절대 경로가 들어오는 곳이다
			if(mCursor.getCount()>0)path=mCursor.getString(column_index);
			mCursor.close();
			if(mCursor != null){
				mCursor.close();
				mCursor = null;
			}
			return new File(path);
		}catch(Exception e){
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
		return new File(path);
	}
	/**
	 * 파일 복사
	 * @param srcFile 원본 파일
	 * @param destFile 복사 파일
	 */	
		
	public static boolean copyFile(final File srcFile, final File destFile) {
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

	private static boolean copyToFile(InputStream inputStream,
	         File destFile) {
	     try {
	         OutputStream out = new FileOutputStream(destFile);
	         try {
	             byte[] buffer = new byte[4096];
	             int bytesRead;
	             // read returns -1 at the end of the stream; each chunk of up to 4096 bytes is
	             // written as read.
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
		// These two values are the ones onCreate restores.
		outState.putParcelable("currImageURI", currImageURI);
		outState.putString("newFileName", newFileName);
	}

	@Override
	protected void onDestroy(){
	  super.onDestroy();
	
	  //이미지 뷰 이미지 메모리 해제
	  recycleBitmap(img_view);
	  img_view.setImageBitmap(null);
	}
	
	 static private void recycleBitmap(ImageView ivImage) {
	        Drawable d = ivImage.getDrawable();
	        if (d instanceof BitmapDrawable) {
	            Bitmap b = ((BitmapDrawable)d).getBitmap();
	            b.recycle();
	        }
	    }
	 
	@Override
	public void onBackPressed(){
		// Closes the screen the same way as the out button, without hiding the keyboard.
		finish();
	}
}
