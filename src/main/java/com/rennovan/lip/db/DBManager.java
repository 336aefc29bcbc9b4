/*
 * Stores and reads chat messages through DBHelper. setMessage inserts one row per ChatMsgVo,
 * getMessageList returns all rows for one chat_key with each marked as mine or the other side's,
 * and deleteMsg removes every row of a chat_key. Each method reopens the writable database via
 * getSQLiteDatabase and keeps it in mSqLiteDatabase, so that field holds only the handle from the
 * latest call. The application context must be a TalkApplication, because the constructor casts it
 * and getMessageList compares senders with its id.
 */
package com.rennovan.lip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.vo.ChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  DB Manager
 */
public class DBManager {

    private DBHelper mDbHelper;
    private SQLiteDatabase mSqLiteDatabase;

    private Context mContext;
    private TalkApplication superApp;


    public DBManager(Context context){
        this.mContext = context.getApplicationContext();
        // The cast throws ClassCastException if the app's Application class is not
        // TalkApplication.
        this.superApp = (TalkApplication)context.getApplicationContext();
        init();
    }

    public void init(){
        this.mDbHelper = new DBHelper(this.mContext);
    }


    public SQLiteDatabase getSQLiteDatabase(){
        return mDbHelper.getWritableDatabase();
    }




    /**
     * Message 저장
     *
     * @param vo
     */
    public void setMessage(ChatMsgVo vo){

        mSqLiteDatabase = getSQLiteDatabase();

        ContentValues data = new ContentValues();

        data.put(DBScheme.Message.CHAT_KEY, vo.getChat_key());
        data.put(DBScheme.Message.FILE_NAME, vo.getFile_name());
        data.put(DBScheme.Message.FROM_USER_ID, vo.getFrom_user_id());
        data.put(DBScheme.Message.MEMO, vo.getMemo());
        data.put(DBScheme.Message.REG_DATE, vo.getReg_date());
        data.put(DBScheme.Message.TO_USER_ID, vo.getTo_user_id());

        mSqLiteDatabase.insert(DBScheme.Message.TABLE_NAME, null, data);

    }



    /**
     * 메시지 리스트 가져오기
     *
     * @param hm
     * @return
     */
    public ArrayList<ChatMsgVo> getMessageList(HashMap hm){

        ArrayList<ChatMsgVo> temp = new ArrayList<ChatMsgVo>();

        ChatMsgVo info;

        // Only the chat_key entry of the map is read; other keys are ignored.
        String seq = (String)hm.get("chat_key");

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(DBScheme.Message.TABLE_NAME);
        builder.append(" WHERE ");
        builder.append("chat_key = ?");  // 물음표가 위에서 넘어간 seq로 바뀜...

        String query = builder.toString();
        // Passing the key as a bound argument keeps it out of the SQL text, so quotes in it need
        // no escaping.
        String[] queryArr = {seq};

        mSqLiteDatabase = getSQLiteDatabase();



        Cursor cursor = mSqLiteDatabase.rawQuery(query + ";", queryArr);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                info = new ChatMsgVo();

                String file_name = cursor.getString(cursor.getColumnIndex(DBScheme.Message.FILE_NAME));
                String from_user_id = cursor.getString(cursor.getColumnIndex(DBScheme.Message.FROM_USER_ID));
                String memo = cursor.getString(cursor.getColumnIndex(DBScheme.Message.MEMO));
                String reg_date = cursor.getString(cursor.getColumnIndex(DBScheme.Message.REG_DATE));
                String to_user_id = cursor.getString(cursor.getColumnIndex(DBScheme.Message.TO_USER_ID));

                // Type 1 marks a message sent by the current user and type 0 one from the other
                // party; for example, a from_user_id equal to getMyId() gives 1.
                if(from_user_id.equals(superApp.getMyId())){    // 내가 쓴글

                    info.setType((byte) 1);
                }else{  // 상대가 쓴글

                    info.setType((byte)0);
                }

                info.setFile_name(file_name);
                info.setFrom_user_id(from_user_id);
                info.setMemo(memo);
                info.setReg_date(reg_date);
                info.setTo_user_id(to_user_id);

                temp.add(info);

            }
        }

        cursor.close();

        return temp;
    }


    /**
     * 메시지 삭제
     *
     * @param seq
     */
    public void deleteMsg(String seq){

        mSqLiteDatabase = getSQLiteDatabase();

        // Matches on CHAT_KEY rather than _id, so the whole conversation for that key is deleted,
        // not a single message.
        mSqLiteDatabase.execSQL("DELETE FROM "
                + DBScheme.Message.TABLE_NAME + " WHERE " + DBScheme.Message.CHAT_KEY
                + " = ?", new Object[]{seq});

    }



}
