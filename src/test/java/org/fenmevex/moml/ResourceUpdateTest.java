/*
 * Serves an application's files from a local HTTP server and checks that starting the application
 * installs them and later fetches only what changed. Each test fills files with the resource list
 * and the file bodies; the server answers from that map, counts requests per path in hits and
 * answers 404 for anything absent. info.xml in a temporary folder points the application's base
 * url at the server and names resources.xml as its update list. start launches a fresh view on it
 * and waits for the resource file manager to finish, so a test can call it again to act as a later
 * launch.
 */
package org.fenmevex.moml;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.fenmevex.moml.MomlLoaderTest.newView;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An application's UPDATEINFO list makes the resource manager install and update its files from a server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/** path below /app/ -> body the server gives */
	private final Map<String, String> files = new ConcurrentHashMap<String, String>();
	/**
	 * Request count per path, written from the server's thread, hence a concurrent map.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	private File info;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when info.xml is written.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/", exchange -> {
			// The name is the path after /app/, e.g. /app/a.txt gives a.txt, matching the keys of
			// files and hits.
			String name = exchange.getRequestURI().getPath().substring("/app/".length());
			// merge starts a count at 1 and adds 1 on each later request.
			hits.merge(name, 1, Integer::sum);
			String body = files.get(name);
			byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A missing body gets 404 with length -1, meaning no body is sent; writing the empty
			// array then sends nothing.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		info = folder.newFile("info.xml");
		Files.write(info.toPath(), ("<MOML><APPLICATION><NAME name=\"upd\" appFolder=\"upd\"/>"
				+ "<BASE url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/app/\"/>"
				+ "<UPDATEINFO url=\"resources.xml\"/></APPLICATION></MOML>").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String list(String... entries) {
		StringBuilder sb = new StringBuilder("<RESOURCES version=\"1\">");
		// Entries come as key and path pairs and must be even in number; e.g. list("a.txt", "a-1")
		// gives one RESOURCE with key a.txt and path a-1.
		for (int i = 0; i < entries.length; i += 2)
			sb.append("<RESOURCE key=\"").append(entries[i]).append("\" path=\"").append(entries[i + 1]).append("\"/>");
		return sb.append("</RESOURCES>").toString();
	}

	/** Starts the application and waits until its resources are installed or updated. */
	private MOMLContext start() throws Exception {
		MOMLView view = newView();
		view.loadApplication("storage:" + info.getPath());
		MOMLContext context = MOMLContextManager.getInstance().findMomlContext(view);
		// At least five rounds run before isUpdating is trusted, since the update may not have
		// begun yet; after that it polls up to 250 rounds of 20 ms, about five seconds.
		for (int i = 0; i < 250 && (i < 5 || context.getResFileManager().isUpdating()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("update ended", context.getResFileManager().isUpdating());
		return context;
	}

	private static String read(String dir, String name) throws Exception {
		File file = new File(dir, name);
		// Returns null when the file is absent, which the tests use to check that a file was
		// deleted.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	@Test
	public void installsThenFetchesOnlyNewerResources() throws Exception {
		files.put("resources.xml", list("a.txt", "a-1", "b.txt", "b-1", "d.txt", "d-1"));
		files.put("a.txt", "A1");
		files.put("b.txt", "B1");
		files.put("d.txt", "D1");
		// The data path from the first start is reused, so later starts write into the same
		// folder.
		String dir = start().getApplicationInfo().getDataPath();
		assertEquals("A1", read(dir, "a.txt"));
		assertEquals("D1", read(dir, "d.txt"));
		// The installed list is kept in Version/version.xml with each resource's key and path.
		assertTrue(read(dir, "Version/version.xml").contains("key=\"b.txt\" path=\"b-1\""));

		// a.txt changes, c.txt comes, d.txt goes, b.txt stays
		files.put("resources.xml", list("a.txt", "a-2", "b.txt", "b-1", "c.txt", "c-1"));
		files.put("a.txt", "A2");
		files.put("c.txt", "C1");
		// a.txt's path changes from a-1 to a-2, so it is fetched again; b.txt keeps b-1 and is
		// not.
		start();
		assertEquals("A2", read(dir, "a.txt"));
		assertEquals("C1", read(dir, "c.txt"));
		assertNull("gone from the list, gone from the phone", read(dir, "d.txt"));
		assertEquals("B1", read(dir, "b.txt"));
		assertEquals("unchanged resource fetched once", 1, (int) hits.get("b.txt"));

		// nothing changed: nothing fetched but the list
		start();
		// The third start requested only resources.xml again: three list fetches, while a.txt
		// stays at two.
		assertEquals(2, (int) hits.get("a.txt"));
		assertEquals(1, (int) hits.get("c.txt"));
		assertEquals(3, (int) hits.get("resources.xml"));
		// Entries in version.xml also carry url and modified attributes.
		assertTrue(read(dir, "Version/version.xml").contains("key=\"a.txt\" path=\"a-2\" url=\"\" modified=\"false\""));
	}

	@Test
	public void resourceMissingOnTheServerStaysPendingUntilItComes() throws Exception {
		files.put("resources.xml", list("a.txt", "a-1"));
		String dir = start().getApplicationInfo().getDataPath();
		// The server answers 404 for a.txt, so nothing has been written yet.
		assertNull(read(dir, "a.txt"));

		files.put("a.txt", "A1");
		// Once the body exists, the next start fetches it even though the list is unchanged.
		start();
		assertEquals("A1", read(dir, "a.txt"));
	}
}
