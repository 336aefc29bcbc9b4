/*
 * Runs the chat-message query off the main thread. doInBackground passes the first HashMap to the
 * application's DBManager.getMessageList, and onPostExecute hands the resulting list to the
 * caller's Handler under the what given at construction. On an exception the handler instead gets
 * TYPE_TARGET_ERROR from the background thread, SUCCESS turns false, and a toast is shown rather
 * than a result.
 */
package com.rennovan.lip.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  DB Query Manager
 */
public class DBao extends AsyncTask<HashMap, Void, ArrayList> {

    private static final String DEBUG_TAG = "##DBao";

    /**
     * Set false only in doInBackground's catch block; onPostExecute reads it to choose between
     * delivering the list and showing the toast.
     */
    private boolean SUCCESS = true;

    private TalkApplication superApp;

    private Context context;

    private Handler mHandler;

    public static final int TYPE_TARGET_ERROR = 9999;   // Error 일때의 what변수
    /**
     * Static, so every DBao shares it; it holds the what of the most recently constructed task.
     */
    public static int TYPE_TARGET_WHAT = 0;   // target별 what 변수

    private int mWhat;



    /**
     * 생성자
     *
     * @param handler
     * @param context
     * @param what
     */
    public DBao(Handler handler, Context context , String what) {
        mHandler = handler;
        this.context = context;
        // The what must be a decimal string such as "3"; anything else makes parseInt throw
        // NumberFormatException here.
        mWhat = Integer.parseInt(what);
        TYPE_TARGET_WHAT = mWhat;
        superApp = ((TalkApplication) context.getApplicationContext());
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    public ArrayList doInBackground(HashMap... params) {

        ArrayList resultList = null;

        try{

            HashMap hm = params[0];

            // Only params[0] is used, and the map must hold a chat_key string.
            resultList = superApp.mDbManager.getMessageList(hm);

            DLog.d(DEBUG_TAG, "## resultList : " + resultList.size());

        }catch(Exception e){
            DLog.e(DEBUG_TAG, e.toString());
            SUCCESS = false;
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);
        }

        return resultList;
    }




    @Override
    protected void onPostExecute(ArrayList result) {

        if(SUCCESS)
        {
            Message sendMsg = Message.obtain();
            sendMsg.what = mWhat;
            sendMsg.obj = result;
            mHandler.sendMessage(sendMsg);

        }else
        {
            Toast.makeText(context, "에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


}
