package org.fenmevex.moml;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.sun.net.httpserver.HttpServer;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.BackClickListener;
import org.fenmevex.moml.core.framework.ForwardClickListener;
import org.fenmevex.moml.core.framework.RefreshClickListener;
import org.fenmevex.moml.framework.pub.core.MOMLActivity;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.webkit.pub.core.AgateObject;
import org.fenmevex.moml.webkit.pub.core.MOMLWebKit;
import org.fenmevex.moml.webkit.ui.MOMLWebViewOverlayController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * WEBVIEW and AGATEWEBVIEW. Robolectric's WebView neither fetches pages nor runs JavaScript, so
 * the test plays the host: it fetches the page the view was sent to, reports the page's start and
 * finish to the view's client, and calls the `agate` object as the page's JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private HttpServer server;
	private String base;
	/** User-Agent of each request the server got. */
	private final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
	private MOMLView view;
	private MOMLUIWebView control;
	private WebView web;
	private ShadowWebView shadow;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] page;
			try (InputStream in = WebViewTest.class.getResourceAsStream("/moml/web" + exchange.getRequestURI().getPath())) {
				page = in == null ? null : in.readAllBytes();
			}
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (page != null)
					out.write(page);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void open(String page) throws Exception {
		view = newView();
		MOMLWebKit.init(view);
		view.loadUrl(url("web/" + page));
		control = (MOMLUIWebView) waitFor(view, "root.web");
		web = control.getWebView();
		shadow = shadowOf(web);
	}

	private String run(String function, Object... args) {
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	private WebViewClient client() {
		return shadow.getWebViewClient();
	}

	/** The host loads the page the view was sent to, with the view's settings, and reports it. */
	private String hostLoads() throws Exception {
		String url = shadow.getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", web.getSettings().getUserAgentString());
		String page;
		try (InputStream in = connection.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		shadow.pushEntryToHistory(url);
		client().onPageStarted(web, url, null);
		client().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** A link the user follows, as the host asks the client about it. */
	private boolean follow(final String url) {
		return client().shouldOverrideUrlLoading(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	/** A call of the page's JavaScript, which the host makes on its own thread. */
	private String fromPage(Callable<String> call) throws Exception {
		FutureTask<String> task = new FutureTask<String>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get();
	}

	private View child(Class listener) {
		for (int i = 0; i < control.getChildCount(); i++) {
			View v = control.getChildAt(i);
			if (listener.isInstance(shadowOf(v).getOnClickListener()))
				return v;
		}
		throw new AssertionError("no button with " + listener.getSimpleName());
	}

	@Test
	public void webViewLoadsPageFromLocalServer() throws Exception {
		open("page.xml");
		run("open", base + "/index.html");
		assertEquals(base + "/index.html", shadow.getLastLoadedUrl());
		// a page opened from a file may read no other local file
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

		assertTrue(hostLoads().contains("Hello from the test server"));
		assertTrue("the app's mark in the user agent: " + agents, agents.get(0).contains(" MobileApp/"));
		// the LINK for this page runs its start and finish actions, then its plugin in the page
		assertEquals("|start finish " + base + "/index.html|false|false", run("state"));
		assertEquals("javascript:{try{_fret_=eval(\"document.title = \\\"chat\\\";\\n\")}catch(e){}}",
				shadow.getLastLoadedUrl());
	}

	@Test
	public void cameraOfThePagesFileChooserSavesThroughTheAppsFileProvider() throws Exception {
		grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// as on a device, the public folders are in the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewTest.PlainPageActivity.class)
				.putExtra("url", url("web/page.xml"));
		MOMLActivity activity = Robolectric.buildActivity(MapViewTest.PlainPageActivity.class, intent).setup().get();
		WebView page = ((MOMLUIWebView) waitFor(activity.getMomlView(), "root.web")).getWebView();
		shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> {}, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return true; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
	}

	@Test
	public void linkHookTurnsLinkIntoScriptCommand() throws Exception {
		open("page.xml");
		assertTrue(follow("app://chat?room=3"));
		assertEquals("app://chat?room=3 ||false|false", run("state"));
		// a hooked URL is no page: no start or finish actions, no history
		client().onPageStarted(web, "app://chat?room=3", null);
		client().onPageFinished(web, "app://chat?room=3");
		client().doUpdateVisitedHistory(web, "app://chat?room=3", false);
		assertEquals("app://chat?room=3 ||false|false", run("state"));
		// pages of the web are left to the web view
		assertFalse(follow(base + "/index.html"));
	}

	@Test
	public void linkPatternsMatchByPartButNotByInnerStar() throws Exception {
		open("page.xml");
		assertTrue(follow("http://x/logout?now"));
		// other schemes go to other apps, hooked or not; only a hook runs a command
		follow("app://ab");
		follow("app://a*b");
		assertEquals("a '*' in the middle matches nothing", "http://x/logout?now ||false|false", run("state"));
	}

	@Test
	public void backForwardAndRefreshControls() throws Exception {
		open("page.xml");
		run("open", base + "/index.html");
		hostLoads();
		run("open", base + "/next.html");
		shadow.pushEntryToHistory(base + "/next.html");
		assertEquals("true", control.canBack());

		MOMLUIWebView.getControlButton(control).performClick();
		View back = child(BackClickListener.class);
		assertTrue("back is enabled where there is a page to go back to", back.isEnabled());
		back.performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(base + "/index.html", web.getUrl());
		assertTrue(run("state").endsWith("|false|true"));

		child(ForwardClickListener.class).performClick();
		assertEquals(base + "/next.html", web.getUrl());
		child(RefreshClickListener.class).performClick();
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void agatePageReachesMomlObjects() throws Exception {
		open("agate.xml");
		run("open", base + "/index.html");
		hostLoads();
		// the finished page gets a stub for every MOML object's methods
		String bridge = shadow.getLastLoadedUrl();
		assertTrue(bridge.startsWith("javascript:"));
		assertTrue(bridge.contains("{agate.math.add = function() {"));
		assertTrue(bridge.contains("if(typeof(onAgateReady)=='function') {onAgateReady();}"));

		final AgateObject agate = (AgateObject) shadow.getJavascriptInterface("agate");
		// what agate.math.add(2.5, 3) sends, and a script of the page's own functions
		assertEquals("5.5", fromPage(() -> agate.exec("agate.math", "add", "2.5", "3")));
		assertEquals("hello kim", fromPage(() -> agate.runScript("function.root.greet('kim')")));
		assertEquals("no such object", "", fromPage(() -> agate.exec("agate.nothing", "add", "1")));
	}

	@Test
	public void overlayGoesOverTheElementThePageReports() throws Exception {
		open("overlay.xml");
		run("open", base + "/index.html");
		hostLoads();
		// the finished page is asked where its element "ad" is
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("var ids=['ad']"));
		// the page's answer: element "ad" is at 10,20, 100 by 50
		((MOMLWebViewOverlayController.OverlayLayoutScriptObject) shadow.getJavascriptInterface("agateOverlay"))
				.layout("ad", "ad", "", 10, 20, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		View container = (View) view.findUIObject("root.web.ad").getFrameLayout();
		assertSame(web, container.getParent());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
		assertEquals("10,20,100,50", p.x + "," + p.y + "," + p.width + "," + p.height);
		assertNotNull(view.findUIObject("root.web.ad.banner"));
		// another page takes it off
		client().onPageStarted(web, base + "/next.html", null);
		assertNull(container.getParent());
	}

	@Test
	public void controlEventsReachPageListeners() throws Exception {
		open("agate.xml");
		run("listen");
		run("count", "3");
		assertEquals("javascript:{showCount({\"0\" : \"3\", \"1\" : \"new\"});}", shadow.getLastLoadedUrl());
	}
}
