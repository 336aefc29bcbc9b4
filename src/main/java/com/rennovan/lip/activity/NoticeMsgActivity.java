/*
 * Shows the server's notice page in a full-screen WebView with a progress bar, and leaves only
 * through its close button, which opens HomeActivity and finishes this screen. setView builds the
 * URL from TalkApplication.HOME_URL and attaches a WebViewClient that keeps link navigation inside
 * the same view and a WebChromeClient that drives the progress bar.
 */
package com.rennovan.lip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.DLog;

public class NoticeMsgActivity extends Activity implements OnClickListener {

	private static final String DEBUG_TAG = "##NoticeMsgActivity";
	private TalkApplication superApp;
	private Context mContext;
    private ProgressBar progressBar;
	private WebView mWebView;
	private String url;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	// requestWindowFeature has to run before setContentView; here it comes after super.onCreate
	// but still before the layout is set.
	requestWindowFeature( Window.FEATURE_NO_TITLE );    // 제목 숨기기
    setContentView(R.layout.notice_view);

	mContext = this;
		superApp = (TalkApplication) this.getApplicationContext();
		
		BootstrapButton notice_close_btn = (BootstrapButton) findViewById(R.id.notice_close_btn);
		notice_close_btn.setOnClickListener(this);

		setView();
  }
  
  public void setView(){
	  	url = TalkApplication.HOME_URL+"notice.html";
	  	progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.web_view_notice);
		mWebView.getSettings().setSupportMultipleWindows(false);
	    mWebView.loadUrl(url);
	    mWebView.setWebViewClient(new WebViewClientClass());
	    
	    mWebView.setWebChromeClient(new WebChromeClient(){
	
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

	            // Returning false leaves alert handling to the WebView's default behavior.
	            return false;
	        }
	
	        @Override
	        public void onProgressChanged(WebView view, int newProgress){
	        	super.onProgressChanged(view, newProgress);

	        	// The bar is made visible on every progress update and hidden only when a load
	        	// reports 100, so each new page load brings it back.
	        	progressBar.setVisibility(View.VISIBLE);
	        	if(newProgress == 100){    
	        		progressBar.setVisibility(View.GONE);
	        	}
	        }
    	});
  }

  @Override
  protected void onResume() {
    super.onResume();
    DLog.d(DEBUG_TAG, "##onResume");
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.notice_close_btn :
    	DLog.d(DEBUG_TAG, "notice_close_btn click");
      	Intent it = new Intent(this, HomeActivity.class);
     	startActivity(it);
     	overridePendingTransition(R.anim.fade, R.anim.hold);
     	finish();
      break;
    }
  }

  /**
   * Left empty so the back key does nothing, which leaves the close button as the only way out.
   */
  @Override
  public void onBackPressed() {
  }
  
  private class WebViewClientClass extends WebViewClient {

      // 사용자가 링크를 클릭하려 할 때 호출 됩니다.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Every clicked URL is loaded in this same WebView, and returning true keeps the system
          // from handing it to another app.
          view.loadUrl(url);
          return true;
      }
  }
}
