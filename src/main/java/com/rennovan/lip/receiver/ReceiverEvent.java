/*
 * Callback contract through which MessageReceiver hands each decoded broadcast to its owner, as a
 * fresh map whose "type" entry selects how the rest is read.
 */
package com.rennovan.lip.receiver;

import java.util.HashMap;

public interface ReceiverEvent {
	/**
	 * <pre>
	 * 기    능 : Receiver 이벤트
	 * 변    수 : HashMap<String, String> map : Receiver 에서 보내준 데이터값  
	 * 비    고 : map.get("type") : 전송 종류 값
	 *        
	 *		   map.get("type").equals("MSG") : MSG (메세지수신)
	 *           주요데이터 값
	 *           {
	 *			 type = MSG，
	 *           msgUser = 보낸 사용자 아이디,
	 *           msgText = 메세지 내용
	 *           }
	 *           
	 *           그 외에는 type에 "reload" 값이 들어간다.
	 * </pre>
	 * 
	 * @param map
	 */
	public void onMyEvent(HashMap<String, String> map);
}
