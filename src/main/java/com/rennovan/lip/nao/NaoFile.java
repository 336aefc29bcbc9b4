/*
 * Sends a file together with user profile fields (user_id, title, user_name, user_age, user_area,
 * user_sex) as a multipart POST to target on a background thread. A progress dialog is shown in
 * onPreExecute when isProgress is true. doInBackground posts the request and, for a 200 status,
 * turns the response body into a string, which onPostExecute passes to the Handler with targetWhat
 * after dismissing the dialog. A non-200 status or any exception instead sends TYPE_TARGET_ERROR
 * from the worker thread, clears SUCCESS and ends with a toast.
 */
package com.rennovan.lip.nao;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rennovan.lip.util.DLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *  파일을 서버에 전송하는 클래스
 *
 *
 */
public class NaoFile extends AsyncTask<HashMap, Void, String> {

    public static final int TYPE_TARGET_ERROR = 9999;   // Error 일때의 what변수
    /**
     * Static and shared by all instances; each instance keeps the value current at its
     * construction.
     */
    public static int TYPE_TARGET_WHAT = 0;   // target별 what 변수
    /**
     * Initialised from the static before any constructor body runs; only the what-taking
     * constructor replaces it.
     */
    private int targetWhat = TYPE_TARGET_WHAT;
    private static final String TAG = "##NaoFile";
    ProgressDialog dialog;
    Context context;
    Handler mHandler;
    /**
     * Shared between the two phases: doInBackground clears it on failure, and onPostExecute
     * branches on it.
     */
    private boolean SUCCESS = true;
    /**
     * With false no dialog is created, and every dismiss check tests this flag before touching
     * dialog.
     */
    private boolean isProgress = true;
    String target = "";

    public NaoFile(Handler handler, String target, Context context) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
    }


    /**
     * parseInt rejects anything but a decimal integer string with NumberFormatException. The
     * parsed value also becomes the static default picked up by instances made later through the
     * other constructors.
     */
    public NaoFile(Handler handler, String target, Context context, String what){
        this.mHandler = handler;
        this.target =  target;
        this.context = context;
        TYPE_TARGET_WHAT = Integer.parseInt(what);
        this.targetWhat = TYPE_TARGET_WHAT;
    }


    /**
     * Leaves targetWhat at the static value current at construction, for example 0 if no
     * what-taking constructor has run yet.
     */
    public NaoFile(Handler handler, String target, Context context, boolean isProgress) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.isProgress = isProgress;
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
    protected String doInBackground(HashMap... params) {

        String resultString = "";

        try {

            HashMap hm = params[0];

            // params[0] must carry the file path under user_file; the profile values are read by
            // the keys named in the parts below.
            String filePath = (String) hm.get("user_file");
            String url = target;

            DLog.d(TAG, "## filePath : " + filePath);

            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "utf-8");

            // connection timeout
            HttpParams httpParams = client.getParams();
            // 15000 ms applies to both connect and socket read, so either stall raises an
            // exception after 15 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);

            // read timeout
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            HttpPost post = new HttpPost(url);

            File file = new File(filePath);

            // Each text part uses the UTF-8 charset in chars, so non-ASCII field values are
            // encoded as UTF-8.
            MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            Charset chars = Charset.forName("UTF-8");

            multipart.addPart("user_file", new FileBody(file));
            multipart.addPart("user_id", new StringBody((String) hm.get("user_id"), chars));
            multipart.addPart("title", new StringBody((String)hm.get("title"), chars));
            multipart.addPart("user_name", new StringBody((String)hm.get("user_name"), chars));
            multipart.addPart("user_age", new StringBody((String)hm.get("user_age"), chars));
            multipart.addPart("user_area", new StringBody((String)hm.get("user_area"), chars));
            multipart.addPart("user_sex", new StringBody((String)hm.get("user_sex"), chars));

            post.setEntity(multipart);

            HttpResponse response = client.execute(post);

            DLog.i(TAG, "GET STATUS LINE: " + response.getStatusLine());

            // Only status 200 reads the body; any other status is reported as an error.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                // If a 200 response has no entity, resultString stays empty and SUCCESS stays
                // true, so the handler gets an empty string.
                if (entity != null) {
                    InputStream is = entity.getContent();

                    resultString = convertToString(is);


                    is.close();
                    entity.consumeContent();
                }
            } else {
                SUCCESS = false;
                Message errMsg = Message.obtain();
                errMsg.what = TYPE_TARGET_ERROR;
                mHandler.sendMessage(errMsg);
            }

            // Shutting down the connection manager releases the client's connections once the
            // response has been read.
            client.getConnectionManager().shutdown();


        } catch (Exception e) {
            DLog.e(TAG, e.toString());

            if (isProgress && dialog.isShowing())
                dialog.dismiss();

            SUCCESS = false;
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);

        }

        return resultString;
    }

    @Override
    protected void onPostExecute(String result) {

        if (isProgress && dialog.isShowing())
            dialog.dismiss();

        if (SUCCESS) {
            Message sendMsg = Message.obtain();
            sendMsg.what = targetWhat;
            sendMsg.obj = result;
            mHandler.sendMessage(sendMsg);

        } else {
            Toast.makeText(context, "서버연결중 에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * 서버에서부터 받은 값을 String 형태로 변환하는 메소드
     *
     * @param inputStream
     * @return String
     */
    public String convertToString(InputStream inputStream) {
        // Each line is appended with a trailing newline, so a two-line body comes back as both
        // lines, each followed by a newline. An IOException stops reading, and the text gathered
        // so far is returned.
        StringBuffer string = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            String line = "";
            while ((line = reader.readLine()) != null) {
                string.append(line + "\n");
            }
        } catch (IOException e) {
        }

        return string.toString();
    }
}
