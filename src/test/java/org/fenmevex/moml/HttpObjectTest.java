/*
 * Runs the page's http script functions against a local HttpServer bound to a free port on the
 * loopback address. Every request to /echo is logged as one line in requests and answered with
 * "got" and the method, with a 404 status when the URI contains missing, so the tests check both
 * what the page sent and what it made of the answer. The server starts and the page loads before
 * each test, and the server stops after it. done polls the page for requests whose end script runs
 * asynchronously.
 */
package org.fenmevex.moml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.fenmevex.moml.ScriptObjectsTest.shownError;
import static org.junit.Assert.*;

/** The http script object against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpObjectTest {

	private HttpServer server;
	private String base;
	/** "METHOD path?query content-type x-test | body" of each request. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private MOMLView view;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", this::echo);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		view = newView();
		view.loadUrl(url("data/http.xml"));
		waitFor(view, "root.w");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void echo(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			// The whole body is read before responding so it can be logged.
			in.transferTo(body);
		}
		String uri = exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "");
		// A missing header appears as null in the line, as the POST expectations show for X-Test.
		String line = exchange.getRequestMethod() + " " + uri + " " + exchange.getRequestHeaders().getFirst("Content-Type")
				+ " " + exchange.getRequestHeaders().getFirst("X-Test") + " | " + body.toString("UTF-8");
		requests.add(line);
		byte[] answer = ("got " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
		// Any URI containing missing gets 404 while still carrying the same body.
		int code = uri.contains("missing") ? 404 : 200;
		// The body length is declared up front, so the response is sent with a fixed length.
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String run(String function, Object... args) {
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function, args);
	}

	/** Waits for the end script of a request started by the page. */
	private String done() throws Exception {
		// At most ten settle rounds while done is still empty; the final read is returned as is,
		// even if it is still empty.
		for (int i = 0; i < 10 && run("done").isEmpty(); i++)
			settle();
		return run("done");
	}

	@Test
	public void getAndPostReachTheServer() throws Exception {
		assertEquals("got GET|200|true", run("get", base + "/echo"));
		// The query was encoded by the page: the space became + and the ampersand became %26.
		assertEquals("GET /echo?q=a+b%26c application/x-www-form-urlencoded yes | ", requests.get(0));

		assertEquals("got POST", run("post", base + "/echo", "<a>1</a>"));
		assertEquals("content and its type", "POST /echo text/xml null | <a>1</a>", requests.get(1));

		run("postForm", base + "/echo");
		assertEquals("true|true|200|got POST|", done());
		assertEquals("POST /echo application/x-www-form-urlencoded null | name=kim&n=1", requests.get(2));
	}

	@Test
	public void uploadSendsFieldsAndFileAsMultipart() throws Exception {
		MOMLHelper.runFunction(view.getRoot(), "file.write", "storage:up/note.txt", "file body");
		run("upload", base + "/echo", "storage:up/note.txt");
		assertEquals("true|true|200|got POST|OK", done());
		String request = requests.get(0);
		// Only the text up to the boundary is compared, leaving the boundary value free; each
		// part's headers and CRLF separators are then checked in full.
		assertTrue(request, request.startsWith("POST /echo multipart/form-data; boundary="));
		assertTrue(request, request.contains("name=\"title\"\r\nContent-Type: text/html; charset=UTF-8\r\n\r\nhello\r\n"));
		assertTrue(request, request.contains("name=\"doc\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"));
	}

	@Test
	public void failedRequestsTellWhy() throws Exception {
		run("getLater", base + "/echo/missing");
		assertEquals("no data, the status message", "true|false|404||Not Found", done());
		MOMLHelper.runFunction(view.getRoot(), "file.write", "storage:up/note.txt", "file body");
		run("upload", base + "/echo/missing", "storage:up/note.txt");
		assertEquals("a refused upload", "true|false|404||Not Found", done());

		// nothing listens on a port just closed
		int port;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the request below cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A connection failure gives -1 and false, and the page then shows an error whose text
		// starts with the network key.
		assertEquals("|-1|false", run("get", "http://127.0.0.1:" + port + "/x"));
		String error = shownError();
		assertTrue(error, error.startsWith("[network]"));
	}
}
