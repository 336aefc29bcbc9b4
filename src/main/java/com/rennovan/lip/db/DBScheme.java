/*
 * Names the message table and its columns, shared by DBHelper when it creates the table and by
 * DBManager when it reads and writes rows.
 */
package com.rennovan.lip.db;

/**
 *  DB Tables..
 *
 */
public class DBScheme {


    public static class Message{

        public static final String TABLE_NAME = "chat_message";

        public static final String CHAT_KEY  = "chat_key";
        public static final String FILE_NAME = "file_name";
        public static final String FROM_USER_ID = "from_user_id";
        public static final String MEMO = "memo";
        public static final String REG_DATE = "reg_date";
        public static final String TO_USER_ID = "to_user_id";
    }


}
