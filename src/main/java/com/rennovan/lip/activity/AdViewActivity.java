package com.rennovan.lip.activity;

/**
 * 광고 화면 (openCtAd)
 */
public class AdViewActivity extends AdActivity {
}
