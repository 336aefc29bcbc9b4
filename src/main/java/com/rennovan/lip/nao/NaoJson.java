/*
 * Posts a JSON object to the URL in target with Spring's RestTemplate on a background thread and
 * parses the reply body into a JSONObject. onPreExecute may show a progress dialog, and
 * onPostExecute dismisses it and sends the parsed object to the Handler under targetWhat. A
 * request error or a body that is not a JSON object makes doInBackground send TYPE_TARGET_ERROR,
 * clear SUCCESS and return null, after which a toast is shown.
 */
package com.rennovan.lip.nao;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Description
 * Json을 전송하는 클래스
 *
 */
public class NaoJson extends AsyncTask<JSONObject, Void, JSONObject> {


    /**
     * The value is in milliseconds, so 100000 is 100 seconds; it is applied as the request
     * factory's read timeout.
     */
    public static final int CONNECT_TIME = 100000;
    private boolean SUCCESS = true;
    private ProgressDialog dialog;
    private String target = "";
    private boolean isProgress = true;

    private static final String TAG = "##NaoJson";


    private Context context;
    private Handler mHandler;

    public static final int TYPE_TARGET_ERROR = 9999;   // Error 일때의 what변수
    /**
     * Static, so it holds the what given to the last constructor that took one; each NaoJson
     * delivers its result with its own targetWhat.
     */
    public static int TYPE_TARGET_WHAT = 0;   // target별 what 변수
    /**
     * Only the five-argument constructor sets this, so tasks made with the other constructors
     * deliver their result with what 0.
     */
    private int targetWhat = 0;


    /**
     * With this constructor the progress dialog is shown and the result goes out with what 0.
     */
    public NaoJson(Handler handler, String target, Context context) {
        mHandler = handler;
        this.target = target;
        this.context = context;
    }

    public NaoJson(Handler handler, String target, Context context, boolean isProgress) {
        mHandler = handler;
        this.target = target;
        this.context = context;
        this.isProgress = isProgress;
    }

    public NaoJson(Handler handler, String target, Context context, boolean isProgress, int what) {
        mHandler = handler;
        this.target = target;
        this.context = context;
        this.isProgress = isProgress;
        TYPE_TARGET_WHAT = what;
        this.targetWhat = what;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isProgress) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading...");
            dialog.show();
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {

        JSONObject resJsonObject = null;

        try {
            new JSONObject();
            // Only the first argument is sent, and its toString gives the request body.
            JSONObject reqJsonObject = params[0];

            String jsonStr = reqJsonObject.toString();

            HttpHeaders requestHeaders = new HttpHeaders();
            // Declares the body as application/json in UTF-8 so the server parses it as JSON.
            requestHeaders.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));

            HttpEntity<String> requestEntity = new HttpEntity<String>(jsonStr, requestHeaders);

            String url = target;
            RestTemplate restTemplate = new RestTemplate(true); // with the default message converters

            // A new request factory is made per task with only the read timeout set; the connect
            // timeout is left at the factory default.
            HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpComponentsClientHttpRequestFactory.setReadTimeout(NaoJson.CONNECT_TIME); // read timeout
            restTemplate.setRequestFactory(httpComponentsClientHttpRequestFactory);


            // RestTemplate's default error handler throws for 4xx and 5xx statuses, so those also
            // end in the catch block.
            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);

            String result = responseEntity.getBody();

            // Throws JSONException when the body is not a JSON object, for example an HTML page,
            // which sends the task to the catch block.
            resJsonObject = new JSONObject(result);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (isProgress && dialog.isShowing())
                dialog.dismiss();

            SUCCESS = false;
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);
        }

        return resJsonObject;
    }


    @Override
    protected void onPostExecute(JSONObject result) {

        if (isProgress && dialog.isShowing())
            dialog.dismiss();

        // When SUCCESS is still true, result is the parsed JSONObject.
        if (SUCCESS) {


            Message sendMsg = Message.obtain();
            sendMsg.obj = result;
            sendMsg.what = targetWhat;
            mHandler.sendMessage(sendMsg);

        } else {
            Toast.makeText(context, "서버연결중 에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


}
