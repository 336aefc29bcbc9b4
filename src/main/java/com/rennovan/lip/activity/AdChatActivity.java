package com.rennovan.lip.activity;

/**
 * 채팅 나가기 전면광고 화면
 */
public class AdChatActivity extends AdActivity {
}
