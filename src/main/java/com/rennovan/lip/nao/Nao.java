/*
 * Sends the entries of a HashMap as a UTF-8 url-encoded form POST to the target URL on a
 * background thread. execute(map) runs doInBackground, which builds the form, posts it and reads
 * the body. onPostExecute, on the UI thread, then posts a Message to the Handler with the caller's
 * what and the body as obj. On any failure a message with what 9999 and no obj is sent instead,
 * and a toast is shown in place of the result message. As an AsyncTask, an instance runs only
 * once.
 */
package com.rennovan.lip.nao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rennovan.lip.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HashMap 값을 form 으로 전송하는 클래스.
 * 결과는 Handler 로 what, obj(응답 문자열) 을 보내고, 에러면 what 9999.
 */
public class Nao extends AsyncTask<HashMap, Void, String> {

    public static final int TYPE_TARGET_ERROR = 9999;   // Error 일때의 what변수
    private static final String TAG = "##Nao";

    private Context context;
    private Handler mHandler;
    private String target;
    private int what;
    /**
     * Set to false in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private boolean SUCCESS = true;

    public Nao(Handler handler, String target, Context context, int what) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.what = what;
    }

    @Override
    protected String doInBackground(HashMap... params) {
        String resultString = "";
        HttpClient client = new DefaultHttpClient();
        try {
            HttpParams httpParams = client.getParams();
            // Allows 15 seconds to connect and 15 seconds between reads, so a stalled server fails
            // within the catch below.
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // Only the first map passed to execute is sent. A null value becomes an empty field,
            // and String.valueOf turns a null key into "null".
            for (Object o : params[0].entrySet()) {
                Map.Entry e = (Map.Entry) o;
                pairs.add(new BasicNameValuePair(String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString()));
            }
            HttpPost post = new HttpPost(target);
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            HttpResponse response = client.execute(post);
            DLog.i(TAG, "GET STATUS LINE: " + response.getStatusLine());
            // Any status other than 200, including other 2xx codes, is sent to the catch and
            // handled as an error.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException("status " + response.getStatusLine().getStatusCode());
            }
            resultString = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            DLog.e(TAG, e.toString());
            SUCCESS = false;
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            // Sent from the background thread. The Handler delivers it on its own looper, before
            // or around onPostExecute.
            mHandler.sendMessage(sendMsg);
        } finally {
            // Runs on success and failure alike, so the client's connections are always released.
            client.getConnectionManager().shutdown();
        }
        // Returns "" after a failure; onPostExecute does not pass it on, because SUCCESS is false.
        return resultString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (SUCCESS) {
            Message sendMsg = Message.obtain();
            sendMsg.what = what;
            sendMsg.obj = result;
            mHandler.sendMessage(sendMsg);
        } else {
            // Shown on the UI thread in addition to the error message already sent to the Handler.
            Toast.makeText(context, "서버연결중 에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();
        }
    }
}
