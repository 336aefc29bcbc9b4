/*
 * Plain holder for one chat message. It has string fields for the chat_key, the sender and
 * receiver ids, the text, an attached file name and the date, plus a one-byte type. Setters store
 * values unchanged, with no checks or conversions.
 */
package com.rennovan.lip.vo;

/**
 * 채팅 메시지 (type 1: 내가 쓴글, 0: 상대가 쓴글)
 */
public class ChatMsgVo {

	private String chat_key;
	private String file_name;
	private String from_user_id;
	private String memo;
	private String reg_date;
	private String to_user_id;
	/**
	 * A byte, so any value from -128 to 127 is stored as given; only 0 and 1 carry the meaning
	 * noted above.
	 */
	private byte type;

	public String getChat_key() {
		return chat_key;
	}

	public void setChat_key(String chat_key) {
		this.chat_key = chat_key;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getFrom_user_id() {
		return from_user_id;
	}

	public void setFrom_user_id(String from_user_id) {
		this.from_user_id = from_user_id;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getReg_date() {
		return reg_date;
	}

	public void setReg_date(String reg_date) {
		this.reg_date = reg_date;
	}

	public String getTo_user_id() {
		return to_user_id;
	}

	public void setTo_user_id(String to_user_id) {
		this.to_user_id = to_user_id;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
}
