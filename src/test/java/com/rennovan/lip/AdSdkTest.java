/*
 * Drives the ad SDK classes under Robolectric with no ad network reachable, and checks each one
 * through what it hands back. A loader's failure callback arrives after its delay, replies are fed
 * straight to a tracker's response handler, exchange-ad HTML is rewritten, a two-button dialog
 * exposes its views and click, and PointActivity launches the offerwall. The tests share only the
 * main looper, which idle drains after every step that posts work to it. find walks a view tree
 * depth-first, so buttons and labels can be read without knowing layout ids.
 */
package com.rennovan.lip;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brabelor.lib.AdSyncList;
import com.rennovan.lip.activity.PointActivity;
import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dlg.AdlibDialogAd2;
import com.rentanix.adlib.dynamicad.AdRequestTracker;
import com.rentanix.adlib.dynamicad.AdlibAdListener;
import com.rentanix.adlib.exad.ExAdManager;

import kr.co.dravibex.DravibexAdListener;
import kr.co.dravibex.DravibexLoader;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK code of the first commit on its stand-ins (no ad network): a 3D ad request, the
 * native-ad and exchange-ad replies, the two-button ad dialog, and the offerwall opened from the
 * free-points screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

	/**
	 * Runs every task that is due now on the paused main looper; delayed messages stay queued
	 * until the looper clock is moved on, which dravibexLoadReportsNoAd relies on.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds root and every descendant that is an instance of kind to the given list, parent before
	 * children and children in index order, so views come back in layout order; it returns the
	 * same list it was given.
	 */
	private static <T extends View> List<T> find(View root, Class<T> kind, List<T> into) {
		if (kind.isInstance(root)) {
			into.add(kind.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				find(((ViewGroup) root).getChildAt(i), kind, into);
			}
		}
		return into;
	}

	@Test
	public void dravibexLoadReportsNoAd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<AdError> failures = new ArrayList<AdError>();
		DravibexLoader loader = new DravibexLoader(activity, new DravibexAdListener() {
			public void onReceiveAd() {
				fail("an ad without an ad network");
			}

			public void onFailedToReceiveAd(AdError error) {
				failures.add(error);
			}
		});

		loader.loadAd("zone1", AdlibConfig.DravibexType.BANNER, null);
		// The failure is posted with a delay: idling alone must leave the list empty, and only
		// moving the looper clock on by 500 ms delivers exactly one NO_AD, so an early callback or
		// a second one fails one of the two assertions.
		idle();
		assertTrue("the request waits 500 ms", failures.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of(AdError.NO_AD), failures);
	}

	@Test
	public void nativeAdReplyReachesTheListener() throws Exception {
		final List<Object> heard = new ArrayList<Object>();
		JSONObject params = new JSONObject().put("adListener", new AdlibAdListener() {
			public void onAdReceived(JSONObject data) {
				heard.add(data);
			}

			public void onAdFailed(int code) {
				heard.add(code);
			}
		});
		// The handler is tied to the shared tracker singleton, so the cache entry it writes under
		// the key native1 can be read back through tracker.adCache afterwards.
		AdRequestTracker tracker = AdRequestTracker.getInstance();
		AdRequestTracker.ResponseHandler handler = new AdRequestTracker.ResponseHandler(tracker, params, "native1");

		// A reply whose data has count 1 reaches onAdReceived as the data object itself, so the
		// title is read back from its ad member.
		handler.obtainMessage(2, "{\"result\":\"0\",\"data\":{\"interval\":30,\"count\":1,"
				+ "\"ad\":{\"img\":\"http://127.0.0.1/a.png\",\"title\":\"커피 쿠폰\"}}}").sendToTarget();
		idle();
		assertEquals(1, heard.size());
		assertEquals("커피 쿠폰", ((JSONObject) heard.get(0)).getJSONObject("ad").getString("title"));

		// No ad: the listener hears 200 and the tracker keeps the server's interval for the key.
		handler.obtainMessage(2, "{\"result\":\"0\",\"data\":{\"interval\":45,\"count\":0}}").sendToTarget();
		idle();
		assertEquals(200, heard.get(1));
		assertEquals(200, tracker.adCache.get("native1").status);
		assertEquals(45, tracker.adCache.get("native1").interval);
	}

	@Test
	public void exchangeAdHtmlGetsItsHeadTags() {
		// With convert false, prepareHtml adds cache, viewport, script and style tags to head.
		// This page already declares a charset, so no Content-Type meta is added, while the
		// empty-head page below gets exactly one.
		String html = ExAdManager.getInstance().prepareHtml(
				"<html><head><meta charset='euc-kr'><title>ad</title></head><body><a href='x'>쿠폰</a></body></html>",
				false, 2);
		Document doc = Jsoup.parse(html);
		assertEquals("a page's own charset is kept alone", 0, doc.select("meta[http-equiv=Content-Type]").size());
		assertEquals("no-cache, no-store, must-revalidate", doc.select("head meta[http-equiv=Cache-Control]").attr("content"));
		assertEquals("no-cache", doc.select("head meta[http-equiv=Pragma]").attr("content"));
		assertEquals("-1", doc.select("head meta[http-equiv=Expires]").attr("content"));
		assertEquals("width=device-width, initial-scale=1", doc.select("head meta[name=viewport]").attr("content"));
		assertTrue(doc.select("head script").html().contains("customScaleThisScreen"));
		assertTrue(doc.select("head style").html().contains("margin:0"));
		assertEquals("쿠폰", doc.select("body a").text());

		String plain = "<html><head></head><body>x</body></html>";
		assertEquals(1, Jsoup.parse(ExAdManager.getInstance().prepareHtml(plain, false, 1))
				.select("head meta[http-equiv=Content-Type]").size());
		// With convert true the method returns the very same String instance, which assertSame
		// checks by reference rather than by content.
		assertSame("convert leaves the HTML as it is", plain, ExAdManager.getInstance().prepareHtml(plain, true, 1));
	}

	@Test
	public void adDialogShowsItsTwoButtons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> clicked = new ArrayList<String>();
		// Only the right button gets a listener; the left one's is null, and clicking it is not
		// exercised here.
		AdlibDialogAd2 dialog = new AdlibDialogAd2(activity, "종료하시겠습니까?", "취소", "종료",
				null, new View.OnClickListener() {
					public void onClick(View v) {
						clicked.add("right");
					}
				});
		dialog.show();
		idle();
		assertTrue(dialog.isShowing());

		// The buttons are found through the decor view rather than by id, and the depth-first walk
		// returns them in order: left label first, right label second.
		View root = dialog.getWindow().getDecorView();
		List<Button> buttons = find(root, Button.class, new ArrayList<Button>());
		assertEquals(2, buttons.size());
		assertEquals("취소", buttons.get(0).getText().toString());
		assertEquals("종료", buttons.get(1).getText().toString());
		assertTrue(buttons.get(0).isShown() && buttons.get(1).isShown());
		List<String> texts = new ArrayList<String>();
		for (TextView t : find(root, TextView.class, new ArrayList<TextView>())) {
			texts.add(t.getText().toString());
		}
		assertTrue(texts.contains("종료하시겠습니까?"));

		// Clicking the right button must both run its listener and dismiss the dialog; the
		// dismissal is checked only after the looper has handled it.
		buttons.get(1).performClick();
		idle();
		assertEquals(List.of("right"), clicked);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void offerwallOpensFromFreePointsWithItsHeaderAndNoOffers() throws Exception {
		TalkApplication app = (TalkApplication) RuntimeEnvironment.getApplication();
		PointActivity point = Robolectric.buildActivity(PointActivity.class, new Intent(app, PointActivity.class))
				.setup().get();
		// The third save button on PointActivity must start AdSyncList, and the recorded intent is
		// then used to build that activity so it receives the same extras.
		point.findViewById(R.id.point_save_btn3).performClick();
		Intent toList = shadowOf(point).getNextStartedActivity();
		assertEquals(AdSyncList.class.getName(), toList.getComponent().getClassName());

		AdSyncList list = Robolectric.buildActivity(AdSyncList.class, toList).setup().get();
		idle();
		assertEquals("무료포인트적립",
				((TextView) list.findViewById(com.brabelor.R.id.as2_sdk_title)).getText().toString());

		RecyclerView rows = (RecyclerView) list.findViewById(com.brabelor.R.id.as2_sdk_ad_list);
		// A RecyclerView creates no child views until it is measured and laid out, so it is forced
		// to 480 by 800 pixels before getChildAt is used.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		// With no offers the adapter holds just two rows: index 0 is the header, whose total_point
		// shows the title_total_point string formatted with 0, and index 1 is the footer holding
		// guide_enquiry.
		assertEquals("header and footer, no offers", 2, rows.getAdapter().getItemCount());
		TextView total = (TextView) rows.getChildAt(0).findViewById(com.brabelor.R.id.total_point);
		assertEquals(list.getString(com.brabelor.R.string.title_total_point, "0"), total.getText().toString());
		assertNotNull(rows.getChildAt(1).findViewById(com.brabelor.R.id.guide_enquiry));
	}
}
