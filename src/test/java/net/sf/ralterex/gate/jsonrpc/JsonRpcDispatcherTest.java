/*
 * Runs Jetty on a free port with the JSON-RPC dispatcher servlet and a small login servlet, then
 * drives them with HttpURLConnection and reads the JSON or text replies. The class setup installs
 * a cookie manager and registers an execution advice before any test runs. All tests share one
 * server, one session cookie and the static last connection, which lets a test read the status and
 * headers of its previous request.
 */
package net.sf.ralterex.gate.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ralterex.gate.IExecutionAdvice;
import net.sf.ralterex.gate.Registry;
import net.sf.ralterex.gate.ServiceFilter;
import net.sf.ralterex.gate.ServiceRequest;
import net.sf.ralterex.gate.ServiceResponse;
import net.sf.ralterex.gate.ServiceTargetDefinition;
import net.sf.ralterex.gate.shared.GateException;
import net.sf.ralterex.gate.web.GateContextInitializer;
import net.sf.ralterex.gate.web.WebClientContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The dispatcher's jobs over HTTP, in Jetty, with the test descriptor folder
 * loaded by GateContextInitializer as in a deployment
 */
public class JsonRpcDispatcherTest {

	private static Server server;
	private static String base;
	private static HttpURLConnection last;

	@BeforeClass
	public static void start() throws Exception {
		// Keeps the session cookie across connections, so consecutive calls share one HTTP
		// session; the saved-response test depends on this.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		server = start(false);
		base = server.getURI().toString().replaceAll("/$", "");

		ServiceTargetDefinition echo = new ServiceTargetDefinition("Shop");
		echo.addOperationTarget("echo");
		// The advice runs before Shop.echo and puts the "ping" value into an "echo" response
		// header twice, once from the call's JSON header and once from the client context's
		// request header, separated by a slash; the header test expects "pong/pong".
		Registry.registerFilter(new ServiceFilter().addServiceTarget(echo).addAdvice(new IExecutionAdvice() {
			public void before(ServiceRequest request) {
				request.getClientContext().addToResponseHeader("echo", request.getFromHeader("ping") + "/" + request.getClientContext().getFromRequestHeader("ping"));
			}

			public void after(ServiceRequest request, ServiceResponse response) {
			}
		}));
	}

	/**
	 * Port 0 lets Jetty choose a free port, so the second server started by the listing test does
	 * not clash with the first.
	 */
	private static Server start(boolean hideRegistry) throws Exception {
		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Points the initializer at the test classpath folder /gate, where it reads the service
		// descriptors as in a deployment.
		context.setInitParameter("GateConfigPath", new File(JsonRpcDispatcherTest.class.getResource("/gate").toURI()).getPath());
		context.addEventListener(new GateContextInitializer());
		ServletHolder dispatcher = context.addServlet(JsonRpcDispatcher.class, "/jsonrpc/*");
		if (hideRegistry) {
			dispatcher.setInitParameter("showRegistry", "0");
		}
		// Attempts a login through WebClientContext and prints either "logged in" or the
		// GateException code; the container's refusal gives "204".
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					new WebClientContext(request).login("ann", "secret");
					response.getWriter().print("logged in");
				} catch (GateException e) {
					response.getWriter().print(e.getCode());
				}
			}
		}), "/login");
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String http(String method, String url, String body) throws IOException {
		// Relative paths go to the shared server; absolute URLs let a test reach the second
		// server.
		last = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
		last.setRequestMethod(method);
		if (body != null) {
			last.setDoOutput(true);
			last.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// A status of 400 or above has its body only in the error stream, which may be null; the
		// loop below then returns an empty string.
		InputStream in = last.getResponseCode() < 400 ? last.getInputStream() : last.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static JsonObject rpc(String method, String params, String id) throws IOException {
		// The id is always sent as a JSON string and params as raw JSON text; for example
		// ("Shop.add", "[2,3]", "7") posts {"method":"Shop.add","params":[2,3],"id":"7"}.
		return json("POST", "/jsonrpc", "{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":\"" + id + "\"}");
	}

	private static JsonObject json(String method, String url, String body) throws IOException {
		return JsonParser.parseString(http(method, url, body)).getAsJsonObject();
	}

	/**
	 * A failed call must still carry a result member, set to JSON null, next to its error object.
	 */
	private static JsonObject error(JsonObject response) {
		assertTrue(response.get("result").isJsonNull());
		return response.getAsJsonObject("error");
	}

	@Test
	public void postedJsonCallAnswersResult() throws IOException {
		JsonObject response = rpc("Shop.add", "[2,3]", "7");
		assertEquals("7", response.get("id").getAsString());
		assertEquals(5, response.get("result").getAsInt());
		assertTrue(response.get("error").isJsonNull());

		assertEquals("ab", rpc("Shop.add", "[\"a\",\"b\"]", "8").get("result").getAsString());
		assertEquals(6, rpc("Shop.total", "[1,2,3]", "9").get("result").getAsInt());
		assertEquals("{\"name\":\"pen\",\"quantity\":2}", rpc("Shop.item", "[]", "10").get("result").toString());
		// A JSON null reaches tag as a null String, which concatenation turns into "null2".
		assertEquals("null2", rpc("Shop.tag", "[null,2]", "11").get("result").getAsString());
	}

	@Test
	public void headerReachesTheCallAndAdvicesHeaderComesBack() throws IOException {
		JsonObject response = json("POST", "/jsonrpc", "{\"method\":\"Shop.echo\",\"params\":[1,1],\"id\":\"h\",\"header\":{\"ping\":\"pong\"}}");
		assertEquals(2, response.get("result").getAsInt());
		assertEquals("pong/pong", response.getAsJsonObject("header").get("echo").getAsString());
	}

	@Test
	public void getAndFormCalls() throws IOException {
		// Four request shapes are tested: service and operation as path segments with a
		// comma-separated params list, a named query parameter, form fields in a POST body, and
		// URL-encoded JSON strings. The last one decodes to "x=&" and "y", so the '=' and '&'
		// inside a value do not split the form fields.
		assertEquals(3, json("GET", "/jsonrpc/Shop/add?params=1,2", null).get("result").getAsInt());
		assertEquals(4, json("GET", "/jsonrpc/Shop.total?a=4", null).get("result").getAsInt());
		assertEquals(3, json("POST", "/jsonrpc/Shop.add", "a=1&b=2").get("result").getAsInt());
		assertEquals("x=&y", json("POST", "/jsonrpc/Shop.add", "a=%22x%3D%26%22&b=%22y%22").get("result").getAsString());
	}

	@Test
	public void failuresAnswerJsonRpcErrors() throws IOException {
		// Naming only a service gives the JSON-RPC method-not-found code; a truncated JSON body
		// gives the invalid-params code.
		assertEquals(-32601, error(json("GET", "/jsonrpc/Shop?params=1", null)).get("code").getAsInt());
		assertEquals(-32602, error(json("POST", "/jsonrpc", "{\"method\":\"Shop.add\",\"params\":[1,")).get("code").getAsInt());
		assertEquals("GateException-304", error(rpc("Nowhere.add", "[1,2]", "e1")).get("name").getAsString());
		assertEquals("GateException-303", error(rpc("Shop.nothing", "[1,2]", "e2")).get("name").getAsString());
		assertEquals("GateException-403", error(rpc("LocalShop.add", "[1,2]", "e3")).get("name").getAsString());
		assertEquals("GateException-403", error(rpc("Shop.local", "[1,2]", "e4")).get("name").getAsString());
		// Shop.add with one string argument matches neither add overload.
		assertEquals("OperationNotFound", error(rpc("Shop.add", "[\"x\"]", "e5")).get("name").getAsString());
		// An undeclared runtime exception is reported under its class name with code -32500.
		JsonObject thrown = error(rpc("Shop.fail", "[false]", "e6"));
		assertEquals(IllegalStateException.class.getName(), thrown.get("name").getAsString());
		assertEquals(-32500, thrown.get("code").getAsInt());
	}

	@Test
	public void sameCallAgainInOneSessionAnswersTheSavedResponse() throws IOException {
		// Repeating id r1 for the same operation returns the saved reply, so the counter is not
		// called again; the new id r2 makes a real call.
		int first = rpc("Shop.count", "[]", "r1").get("result").getAsInt();
		assertEquals(first, rpc("Shop.count", "[]", "r1").get("result").getAsInt());
		assertEquals(first + 1, rpc("Shop.count", "[]", "r2").get("result").getAsInt());
		// same id and operation, other parameter counts: new calls
		assertEquals(6, rpc("Shop.total", "[1,2,3]", "r3").get("result").getAsInt());
		assertEquals(3, rpc("Shop.total", "[1,2]", "r3").get("result").getAsInt());
		assertEquals(6, rpc("Shop.total", "[1,2,3]", "r3").get("result").getAsInt());
	}

	@Test
	public void serviceListCheckResourcesAndOptions() throws Exception {
		// The HTML listing shows Shop with its description and signatures, and leaves out the
		// LocalShop and Hidden services.
		String list = http("GET", "/jsonrpc?services", null);
		assertTrue(list.contains("Shop</b>: Test shop") && list.contains("int add(int,int)"));
		assertFalse(list.contains("LocalShop") || list.contains("Hidden"));
		assertEquals("\"OK\"", http("GET", "/jsonrpc?check", null));
		assertEquals("body { color: red; }\n", http("GET", "/jsonrpc?resource=style.css", null));
		// A resource that does not exist is answered with 404; a path outside the dispatcher's
		// folder is answered with 400.
		http("GET", "/jsonrpc?resource=none.css", null);
		assertEquals(404, last.getResponseCode());
		// only the dispatcher's own classpath folder is served
		http("GET", "/jsonrpc?resource=/gate/Gate.test.xml", null);
		assertEquals(400, last.getResponseCode());
		// A preflight OPTIONS request is answered with a wildcard Access-Control-Allow-Origin
		// header.
		http("OPTIONS", "/jsonrpc", null);
		assertEquals("*", last.getHeaderField("Access-Control-Allow-Origin"));

		// showRegistry=0 turns the listing off for the whole JVM, so it is checked last
		Server hidden = start(true);
		try {
			// getURI() already ends with a slash, so the path is appended without a leading one.
			http("GET", hidden.getURI() + "jsonrpc?services", null);
			assertEquals(400, last.getResponseCode());
		} finally {
			// Stopped in finally, so a failing assertion does not leave the second server running.
			hidden.stop();
		}
	}

	@Test
	public void loginRefusedByTheContainerIsGateException204() throws IOException {
		assertEquals("204", http("GET", "/login", null));
		// /login is served by the plain servlet, not the dispatcher, so its reply carries no CORS
		// header.
		assertNull(last.getHeaderField("Access-Control-Allow-Origin"));
	}
}
