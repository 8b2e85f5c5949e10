package net.sf.ralterex.gate.jsonrpc;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ralterex.converter.json.JsTypeObject;
import net.sf.ralterex.converter.json.JsonConverter;
import net.sf.ralterex.exception.ExceptionBuilder;
import net.sf.ralterex.gate.CallDelegator;
import net.sf.ralterex.gate.IClientContext;
import net.sf.ralterex.gate.Registry;
import net.sf.ralterex.gate.ServiceDefinition;
import net.sf.ralterex.gate.ServiceRequest;
import net.sf.ralterex.gate.ServiceResponse;
import net.sf.ralterex.gate.shared.GateException;
import net.sf.ralterex.gate.shared.IOperationDefinition;
import net.sf.ralterex.gate.web.GateContextInitializer;
import net.sf.ralterex.gate.web.WebClientContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the entry point to all the Registry services with JSON-RPC way.
 * it is expected to provide either URL parameters (id, header and params or the
 * parameters itself) or all the request in single json string to be parsed as
 * JsonRpcRequest. JsonRpcRequest is actually {"method":"Service.Operation",
 * "params": [args..], "id":"generated id", "header":{"key1":"value1", "key2":
 * "value2"}
 */
@WebServlet(name = "JsonRpcDispatcher", displayName = "JsonRpcDispatcher", asyncSupported = false, loadOnStartup = 1, urlPatterns = { "/jsonrpc/*" })
public class JsonRpcDispatcher extends HttpServlet {

	private static final long serialVersionUID = -4475649233825151185L;

	private static Log log = LogFactory.getLog(JsonRpcDispatcher.class);

	// Cache of served resources keyed by the requested name: text files hold a String, images hold
	// a decoded BufferedImage, and the file extension decides which cast applies on read. Entries
	// are added after a first successful send and never removed; the concurrent map lets request
	// threads read and write it without extra locking.
	private static Map<String, Object> resources = new ConcurrentHashMap<String, Object>();

	// Number of chars read per call while draining a POST body; it only sizes the copy buffer, not
	// the body limit.
	private static final int buf_size = 4096;

	// Chooses between keep-alive and close Connection headers on every response; only init changes
	// it.
	private static boolean keepalive = false;

	// When false, the "services" GET falls through to the 400 answer instead of listing services.
	private static boolean showRegistry = true;

	// Controls whether the three Access-Control headers are sent on every response.
	private static boolean allowCORS = true;

	private static final String C_UTF = "UTF-8";

	private static final String C_DEFAULT_CONTENT = "text/plain;charset=utf-8";

	private static final String C_CONNECTION_KEY = "Connection";

	private static final String C_CONNECTION_VAL_CLOSE = "close";

	private static final String C_CONNECTION_VAL_KEEP_ALIVE = "keep-alive";

	private static final String C_CACHE_CONTROL_KEY = "Cache-Control";

	private static final String C_CACHE_CONTROL_VAL = "no-cache";

	private static final String C_EXPIRES_KEY = "Expires";

	// A fixed past date, so clients treat each answer as already expired, together with the
	// no-cache header.
	private static final String C_EXPIRES_VAL = " Thu, 01 Dec 1974 16:00:00 GMT";

	// Names of the JSON-RPC request members; the same names are looked up as plain request
	// parameters when the JSON string is built from parameters.
	private static final String C_HEADER = "header";

	private static final String C_PARAMS = "params";

	private static final String C_NULL = "null";

	private static final String C_METHOD = "method";

	private static final String C_ID = "id";

	private static final String C_COMMA = ",";

	private static final String C_BRACKET_OPEN = "[";

	private static final String C_BRACKET_CLOSE = "]";

	private static final String C_QUOTE = "\"";

	private static final String C_CBRACKET_OPEN = "{";

	private static final String C_CBRACKET_CLOSE = "}";

	private static final String C_COLON = ":";

	private static final String C_SLASH = "/";

	private static final String C_DOT = ".";

	// Query parameter names that pick the three GET modes handled without path info; only their
	// presence is tested, the values of check and services are ignored.
	private static final String C_RESOURCE_PARAMETER = "resource";

	private static final String C_SERVICES_PARAMETER = "services";

	private static final String C_CHECK_PARAMETER = "check";

	// Session attribute keys holding the last executed request and its response, used to answer
	// identical repeated calls without running the service again.
	private static final String LAST_REQUEST = "JSONRPC_LastRequest";

	private static final String LAST_RESPONSE = "JSONRPC_LastResponse";

	@Override
	public void init(ServletConfig config) {
		GateContextInitializer.initializeAsWebApp(config.getServletContext());
		// responses carry no class hints
		JsTypeObject.disableClassHint();
		log.info("Initializing JsonRpcDispatcher...");

		if (config.getInitParameter("keepalive") != null) {
			// Any value other than exactly "0" or a trimmed, case-insensitive "false" enables
			// keep-alive, so " 0" enables it while "FALSE " disables it.
			keepalive = !(config.getInitParameter("keepalive").equals("0") || config.getInitParameter("keepalive").trim().equalsIgnoreCase("false"));
		}
		log.info("keepalive=" + keepalive);

		// Uses the same rule as keepalive but can only switch the listing off.
		if (config.getInitParameter("showRegistry") != null && (config.getInitParameter("showRegistry").equals("0") || config.getInitParameter("showRegistry").trim().equalsIgnoreCase("false"))) {
			showRegistry = false;
		}
		log.info("showRegistry=" + showRegistry);

		// Only the exact string "0" disables CORS; "false" leaves it enabled.
		if (config.getInitParameter("allowCORS") != null && config.getInitParameter("allowCORS").equals("0")) {
			allowCORS = false;
		}
		log.info("allowCORS=" + allowCORS);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGetPost(request, response, true);
	}

	@Override
	protected void doOptions(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("method :" + httpRequest.getMethod());
		}

		if (keepalive) {
			httpResponse.setHeader("Keep-Alive", "300");
			httpResponse.setHeader(C_CONNECTION_KEY, C_CONNECTION_VAL_KEEP_ALIVE);
		} else {
			httpResponse.setHeader(C_CONNECTION_KEY, C_CONNECTION_VAL_CLOSE);
		}
		if (allowCORS) {
			httpResponse.setHeader("Access-Control-Allow-Origin", "*");
			httpResponse.setHeader("Access-Control-Allow-Headers", "Cache-Control, Pragma, Origin, Authorization, Content-Type, X-Requested-With");
			httpResponse.setHeader("Access-Control-Allow-Methods", "GET, PUT, POST");
		}
		httpResponse.setHeader(C_CACHE_CONTROL_KEY, C_CACHE_CONTROL_VAL);
		httpResponse.setHeader(C_EXPIRES_KEY, C_EXPIRES_VAL);

		super.doOptions(httpRequest, httpResponse);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGetPost(request, response, false);
	}

	private void doGetPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean isGet) throws ServletException, IOException {

		JsTypeObject json_res = null;

		if (log.isDebugEnabled()) {
			log.debug("method :" + httpRequest.getMethod() + ", isGet:" + isGet);
		}

		if (keepalive) {
			httpResponse.setHeader("Keep-Alive", "300");
			httpResponse.setHeader(C_CONNECTION_KEY, C_CONNECTION_VAL_KEEP_ALIVE);
		} else {
			httpResponse.setHeader(C_CONNECTION_KEY, C_CONNECTION_VAL_CLOSE);
		}

		if (allowCORS) {
			httpResponse.setHeader("Access-Control-Allow-Origin", "*");
			httpResponse.setHeader("Access-Control-Allow-Headers", "Cache-Control, Pragma, Origin, Authorization, Content-Type, X-Requested-With");
			httpResponse.setHeader("Access-Control-Allow-Methods", "GET, PUT, POST");
		}

		httpResponse.setHeader(C_CACHE_CONTROL_KEY, C_CACHE_CONTROL_VAL);
		httpResponse.setHeader(C_EXPIRES_KEY, C_EXPIRES_VAL);

		// Only a GET without path info takes these routes, tested in the order resource, check,
		// services; a POST without path info goes on and must name its method in the body.
		if (httpRequest.getPathInfo() == null && isGet) {
			// service listing, file demand or check
			if (httpRequest.getParameter(C_RESOURCE_PARAMETER) != null) {
				if (log.isDebugEnabled()) {
					log.debug(httpRequest.getParameter(C_RESOURCE_PARAMETER) + " requested");
				}
				sendRequestedResource(httpRequest, httpResponse);
				return;
			} else if (httpRequest.getParameter(C_CHECK_PARAMETER) != null) {
				if (log.isDebugEnabled()) {
					log.debug("ping request!");
				}
				sendCheckResponse(httpRequest, httpResponse);
				return;
			} else if (httpRequest.getParameter(C_SERVICES_PARAMETER) != null && showRegistry) {
				if (log.isDebugEnabled()) {
					log.debug("service list requested");
				}
				sendServiceList(httpRequest, httpResponse);
				return;
			} else {
				// Bad request since target is not determined
				httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, " The requested url must contain a service target and method name for Http/Get.");
				return;
			}
		}

		// Every failure inside request processing is reported as a JSON-RPC error object rather
		// than an HTTP error, so the answer here is written with status 200.
		json_res = processServletRequest(httpRequest, httpResponse, isGet);

		if (json_res != null && log.isDebugEnabled()) {
			log.debug("Json-Rpc Response: " + json_res.toString());
		}

		OutputStream out = httpResponse.getOutputStream();
		// The body is always encoded as UTF-8, whatever charset the request used, matching the
		// charset named in the content type.
		byte[] bout = json_res.toJsonString().getBytes(C_UTF);

		httpResponse.setContentType(C_DEFAULT_CONTENT);

		out.write(bout);
		httpResponse.setContentLength(bout.length);
		out.flush();
		out.close();
	}

	private void sendServiceList(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {

		httpResponse.setContentType("text/html");
		OutputStream out = httpResponse.getOutputStream();

		StringBuilder sb = new StringBuilder();
		// write service and operations to http response
		sb.append("<!doctype html><head><title>Gate Service List</title></head><body><ol>");
		WebClientContext context = new WebClientContext(httpRequest);
		// The listing is produced for the calling client's context, so the services shown come
		// from what the registry returns for that context.
		Map<String, ServiceDefinition> services = Registry.getServiceDefinitions(context);

		for (ServiceDefinition sdef : services.values()) {
			// Services restricted to local calls are left out of the list entirely.
			if (!sdef.isRemoteAccessEnabled()) {
				continue;
			}

			sb.append("<li>").append("<b style=\"color:red\">").append(sdef.getName()).append("</b>").append((sdef.getDescription() == null) ? "" : ": " + sdef.getDescription()).append("<br>");

			if (sdef.getOperations().size() > 0) {
				sb.append("<ul>");
				for (IOperationDefinition opdef : sdef.getOperations()) {
					sb.append("<li>");
					sb.append("<i style=\"color:Blue\">").append(opdef.getName()).append("</i>").append((opdef.getDescription() == null) ? "" : ":" + opdef.getDescription()).append("<br>");
					sb.append("<ul>").append("<code>");
					try {
						// A GateException from the lookup is ignored, leaving that operation shown
						// with an empty signature list rather than failing the whole page.
						List<Method> methods = Registry.findNameMatchingMethods(sdef.getName(), opdef.getName(), context);

						for (Method method : methods) {
							sb.append("<li style=\"color:DarkBlue\">");
							sb.append(method.getReturnType().getName()).append(" ");
							sb.append(opdef.getName()).append("(");
							boolean first = true;
							for (Class<?> pclazz : method.getParameterTypes()) {
								if (!first) {
									sb.append(C_COMMA);
								}
								sb.append(pclazz.getName());
								first = false;
							}

							sb.append(")</li>");
						}
					} catch (GateException e) {
						// IGNORE
					}
					sb.append("</code>").append("</ul>").append("</li>");
				}
				sb.append("</ul>");
			}
			sb.append("</li>");
		}
		sb.append("</ol></body>");

		byte[] bout = sb.toString().getBytes(C_UTF);
		out.write(bout);
		httpResponse.setContentLength(bout.length);
		out.flush();
		out.close();
	}

	private void sendCheckResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {

		httpResponse.setContentType("text/javascript");
		OutputStream out = httpResponse.getOutputStream();

		String text = "\"OK\"";

		byte[] bout = text.getBytes(C_UTF);
		out.write(bout);
		httpResponse.setContentLength(bout.length);
		out.flush();
		out.close();
	}

	private void sendRequestedResource(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {

		String resource = httpRequest.getParameter(C_RESOURCE_PARAMETER);
		String extension = null;
		boolean isText = false;
		// Rejects empty names, absolute names and any ".." path segment; wrapping the name in
		// slashes catches a segment at either end, so "../x" becomes "/../x/" and "a/.." becomes
		// "/a/../" and both are refused, while "a..b" passes.
		if (resource == null || resource.trim().length() == 0 || resource.startsWith(C_SLASH) || (C_SLASH + resource + C_SLASH).contains("/../")) {
			// bad request, or a name outside the dispatcher's own classpath folder
			httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, " The requested resource " + resource + " is not found!");
			return;
		}

		OutputStream out = httpResponse.getOutputStream();

		// The extension sets both the content type and the ImageIO format name; unknown extensions
		// get 404 before anything is read.
		if (resource.endsWith(".js")) {
			httpResponse.setContentType("text/javascript");
			extension = "js";
			isText = true;
		} else if (resource.endsWith(".css")) {
			httpResponse.setContentType("text/css");
			extension = "css";
			isText = true;
		} else if (resource.endsWith(".gif")) {
			httpResponse.setContentType("image/gif");
			extension = "gif";
			isText = false;
		} else if (resource.endsWith(".png")) {
			httpResponse.setContentType("image/png");
			extension = "png";
			isText = false;
		} else if (resource.endsWith(".jpg") || resource.endsWith(".jpeg")) {
			httpResponse.setContentType("image/jpeg");
			extension = "jpg";
			isText = false;
		} else if (resource.endsWith(".xml") || resource.endsWith(".xsl") || resource.endsWith(".xsd")) {
			httpResponse.setContentType("text/xml");
			extension = "xml";
			isText = true;
		} else if (resource.endsWith(".htm")) {
			httpResponse.setContentType("text/html");
			extension = "htm";
			isText = true;
		} else if (resource.endsWith(".html")) {
			httpResponse.setContentType("text/html");
			extension = "html";
			isText = true;
		} else {
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, resource + " not found.");
			return;
		}

		if (isText) {
			// A cached text entry is written whole, with its exact encoded length as the content
			// length.
			if (resources.containsKey(resource)) {
				String text = (String) resources.get(resource);
				byte[] bout = text.getBytes(C_UTF);

				out.write(bout);
				httpResponse.setContentLength(bout.length);
				out.flush();
				out.close();
			} else {
				// A name without a leading slash is resolved relative to this class's package,
				// which the leading-slash check above enforces.
				InputStream is = getClass().getResourceAsStream(resource);

				if (is == null) {
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, resource + " is not found");
					return;
				}
				InputStreamReader lsInputReader = new InputStreamReader(is, C_UTF);
				BufferedReader lsBufferedReader = new BufferedReader(lsInputReader);
				String lsInput = null;

				StringBuilder sb = new StringBuilder();

				int len = 0;
				// readLine drops line terminators, so each line is re-terminated with "\n"; CRLF
				// files therefore go out with LF endings, and the length counts the rewritten
				// bytes.
				while ((lsInput = lsBufferedReader.readLine()) != null) {
					lsInput = lsInput + "\n";
					sb.append(lsInput);
					byte[] bout = lsInput.getBytes(C_UTF);

					len += bout.length;
					out.write(bout);
				}
				lsBufferedReader.close();
				httpResponse.setContentLength(len);
				out.flush();
				out.close();
				// The text is cached only after being fully sent, so a failure while reading
				// leaves no cache entry.
				resources.put(resource, sb.toString());
			}

		} else {
			// Images are always re-encoded from the decoded BufferedImage with ImageIO, so the
			// bytes sent can differ from the file, and no content length is set.
			if (resources.containsKey(resource)) {
				BufferedImage img = (BufferedImage) resources.get(resource);
				ImageIO.write(img, extension, out);
				out.flush();
				out.close();
			} else {
				InputStream is = getClass().getResourceAsStream(resource);
				if (is == null) {
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, resource + " is not found");
					return;
				}
				BufferedImage img = ImageIO.read(is);
				is.close();
				ImageIO.write(img, extension, out);
				out.flush();
				out.close();
				resources.put(resource, img);
			}
		}

	}

	private JsTypeObject processServletRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean isGet) throws ServletException, IOException {

		JsTypeObject json_res = null;

		String charset = httpRequest.getCharacterEncoding();
		// Without a declared request charset, the body and URL-encoded values are decoded as
		// UTF-8.
		if (charset == null) {
			charset = C_UTF;
		}

		String operationName = null;
		String serviceName = null;

		// check pathinfo for /servicename.operationname
		if (httpRequest.getPathInfo() != null) {
			serviceName = httpRequest.getPathInfo().substring(1).replace(C_SLASH, C_DOT);
			int serviceDelim = serviceName.indexOf(C_DOT);

			// Refuses a path with no dot, one starting with the dot, or one ending with it, such
			// as "/Mail", "/.send" or "/Mail.".
			if (serviceDelim < 0 || serviceDelim >= serviceName.length() - 1 || serviceDelim == 0) {
				json_res = new JsonRpcResponse(null, "InvalidArgument", "There is no operation exist as " + httpRequest.getPathInfo(), -32601).toJSON();
				return json_res;
			}

			operationName = serviceName.substring(serviceDelim + 1);
			serviceName = serviceName.substring(0, serviceDelim);
		}

		String jsonString = null;
		// A POST body is read completely into memory before deciding whether it is JSON or form
		// data.
		if (!isGet) {
			BufferedReader in = new BufferedReader(new InputStreamReader(httpRequest.getInputStream(), charset));
			CharArrayWriter postedData = new CharArrayWriter();

			char[] buf = new char[buf_size];
			int ret;

			while ((ret = in.read(buf, 0, buf_size)) != -1) {
				postedData.write(buf, 0, ret);
			}

			jsonString = postedData.toString();
		}

		// if not json string consider it as parameters
		if (jsonString == null || !jsonString.contains(C_METHOD)) {
			if (serviceName == null || operationName == null) {
				// target is not determined
				json_res = new JsonRpcResponse(null, "ParsingException", " The requested url must contain a service and an operation name ", -32601)
				        .toJSON();
				return json_res;
			}

			Map<String, String[]> parameters = null;
			if (jsonString != null) {
				// A POST body without "method" is parsed as URL-encoded pairs, while a GET uses
				// the container's parsed parameters.
				parameters = resolveParameters(charset, jsonString);
			} else {
				parameters = httpRequest.getParameterMap();
			}

			jsonString = convertParamsToJsonString(parameters, serviceName, operationName);

			if (jsonString == null) {
				json_res = new JsonRpcResponse(null, "InvalidArgument", " Incoming parameters couldn't be converted to json data.", -32602).toJSON();
				return json_res;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(httpRequest.getServletPath() + " recieved: " + jsonString);
		}

		JsonRpcRequest jsonReq = null;
		try {
			// Parsing failures of any kind become a ParsingException response with code -32602.
			jsonReq = new JsonRpcRequest(jsonString);
		} catch (Exception e) {
			log.error("Couldn't create the JsonRpcRequest", e);
			json_res = new JsonRpcResponse(null, "ParsingException", " Incoming parameters couldn't be converted to json rpc request.", -32602).toJSON();
			return json_res;
		}

		if (log.isDebugEnabled()) {
			log.debug("Json-Rpc Request: " + jsonReq.toString());
		}

		// if there is no request id generate one
		if (jsonReq.getRequestId() == null) {
			jsonReq.setRequestId(UUID.randomUUID().toString());
			if (log.isDebugEnabled()) {
				log.debug("A new id assigned : " + jsonReq.getRequestId());
			}
		}

		JsonRpcResponse rpcRes = processJsonRequest(httpRequest, jsonReq);

		json_res = rpcRes.toJSON();

		return json_res;
	}

	private static Map<String, String[]> resolveParameters(String charset, String strData) throws ServletException, IOException {
		// Splits an URL-encoded body into name/value pairs, keeping one value per name, so a
		// repeated name keeps the last value. StringTokenizer skips empty pieces, so "a=1&&b=2"
		// yields two pairs, and a lone name such as "flag" or "flag=" is dropped silently.
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		StringTokenizer st = new StringTokenizer(strData, "&");

		while (st.hasMoreTokens()) {
			String pairSt = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(pairSt, "=");

			// A piece with more than one "=" such as "a=b=c", or made of "=" only, is treated as
			// not form data: the map is emptied and parsing stops, so the call goes on with no
			// parameters.
			if (st2.countTokens() > 2 || st2.countTokens() < 1) {
				// one of the parameter pair contains illegal syntax! This may be json string without method, return empty
				// parameters
				parameters.clear();
				break;
			}

			if (st2.countTokens() == 2) {
				parameters.put(URLDecoder.decode(st2.nextToken(), charset), new String[] { URLDecoder.decode(st2.nextToken(), charset) });
			}

		}
		return parameters;
	}

	private String convertParamsToJsonString(Map<String, String[]> parameters, String serviceName, String operationName) {

		// json string can be created from parameters where those following are specially treated
		// method (mandatory), id (autogenerated if not specified)
		// header (as header string in json format)
		// params(1 parameter is used as unlabelled json array) (optional)
		// otherwise other parameters are used as unlabelled json array parameters in the order of
		// appending (may be unordered depending on information in servlet container)
		StringBuilder sb = new StringBuilder();

		sb.append(C_CBRACKET_OPEN);

		sb.append(C_QUOTE).append(C_METHOD).append(C_QUOTE).append(C_COLON).append(C_QUOTE).append(serviceName).append(C_DOT).append(operationName).append(C_QUOTE);

		// check for id
		String[] vals = parameters.get(C_ID);
		// Only the first value of a multi-valued parameter is used, for id, header and params
		// alike.
		String val = ((vals != null && vals.length > 0) ? vals[0] : null);
		if (val != null) {
			// The id value is wrapped in quotes without escaping, so the id is always a JSON
			// string here.
			sb.append(C_COMMA).append(C_QUOTE).append(C_ID).append(C_QUOTE).append(C_COLON).append(C_QUOTE).append(val).append(C_QUOTE);
		} else {
			sb.append(C_COMMA).append(C_QUOTE).append(C_ID).append(C_QUOTE).append(C_COLON).append(C_QUOTE).append(UUID.randomUUID()).append(C_QUOTE);
		}

		// check for header if specified it should not be the map but a json string so add it directly
		vals = parameters.get(C_HEADER);
		val = ((vals != null && vals.length > 0) ? vals[0] : null);
		if (val != null) {
			sb.append(C_COMMA).append(C_QUOTE).append(C_HEADER).append(C_QUOTE).append(C_COLON);
			// A header value not starting with "{" is wrapped in braces, so header=a:1 becomes
			// {a:1}; a value that does start with "{" is inserted unchanged.
			if (val.startsWith(C_CBRACKET_OPEN)) {
				sb.append(val);
			} else {
				sb.append(C_CBRACKET_OPEN).append(val).append(C_CBRACKET_CLOSE);
			}
		} else {
			sb.append(C_COMMA).append(C_QUOTE).append(C_HEADER).append(C_QUOTE).append(C_COLON).append(C_NULL);
		}

		// check for params array if specified it is expected that it does not contain other arguments directly from
		// parameters
		// if not specified then it will be created as a combination ordered from parameters of http request
		// may be not ordered depending on servlet container!
		boolean paramsAdded = false;
		vals = parameters.get(C_PARAMS);
		val = ((vals != null && vals.length > 0) ? vals[0] : null);
		if (val != null) {
			// An explicit params value supplies the whole array contents, so params=1,"x" gives
			// [1,"x"], and any other parameters are then ignored.
			sb.append(C_COMMA).append(C_QUOTE).append(C_PARAMS).append(C_QUOTE).append(C_COLON).append(C_BRACKET_OPEN).append(val).append(C_BRACKET_CLOSE);
			paramsAdded = true;
		} else {
			boolean first = true;
			// Without a params parameter, every other parameter becomes one array element; names
			// are lowercased only for this test, so "ID" or "Header" are also excluded here,
			// although only the exact lowercase names were read as id and header above.
			for (String key : parameters.keySet()) {
				vals = parameters.get(key);
				val = vals[0];
				key = key.toLowerCase();
				if (!key.equals(C_ID) && !key.equals(C_HEADER)) {
					if (first) {
						sb.append(C_COMMA).append(C_QUOTE).append(C_PARAMS).append(C_QUOTE).append(C_COLON).append(C_BRACKET_OPEN);
					}
					if (!first) {
						sb.append(C_COMMA);
					}
					sb.append(val);
					first = false;
					paramsAdded = true;
				}
			}
			if (paramsAdded) {
				sb.append(C_BRACKET_CLOSE);
			}
		}
		// With no arguments at all, params is written as JSON null.
		if (!paramsAdded) {
			sb.append(C_COMMA).append(C_QUOTE).append(C_PARAMS).append(C_QUOTE).append(C_COLON).append(C_NULL);
		}

		sb.append(C_CBRACKET_CLOSE);

		return sb.toString();
	}

	/**
	 * Processes the jsonReq
	 */
	private JsonRpcResponse processJsonRequest(HttpServletRequest httpRequest, JsonRpcRequest jsonReq) throws IOException {
		// Runs one parsed request: checks for an identical repeat in the session, verifies remote
		// access, picks a Java method whose parameter types fit the arguments, executes it and
		// wraps the result or error. Any step that fails sets json_res and clears continueState,
		// which skips later steps and the final session save.
		JsonRpcResponse json_res = null;
		boolean continueState = true;

		boolean repetitiveCall = false;
		// getSession() creates a session when none exists, so repeat detection effectively depends
		// on the client having sent a session id the container still accepts.
		if (httpRequest.getSession() != null && httpRequest.isRequestedSessionIdValid()) {
			JsonRpcRequest lastReq = (JsonRpcRequest) httpRequest.getSession().getAttribute(LAST_REQUEST);
			// A repeat needs the same id, service and operation, and either no parameters on both
			// sides or lists of equal size whose elements compare equal in order.
			if (lastReq != null && lastReq.getRequestId().equals(jsonReq.getRequestId()) && lastReq.getServiceName().equals(jsonReq.getServiceName())
			        && lastReq.getOperationName().equals(jsonReq.getOperationName())) {

				if (lastReq.getParameters() == null && jsonReq.getParameters() == null) {
					repetitiveCall = true;
				} else if (lastReq.getParameters() != null && jsonReq.getParameters() != null && lastReq.getParameters().size() == jsonReq.getParameters().size()) {
					repetitiveCall = true;
					for (int i = 0; i < lastReq.getParameters().size(); i++) {
						JsTypeObject lastReqObj = lastReq.getParameters().get(i);
						Object reqObj = jsonReq.getParameters().get(i);
						if (!lastReqObj.equals(reqObj)) {
							repetitiveCall = false;
							break;
						}
					}
				}
			}
		}
		if (repetitiveCall) {
			// The saved response is returned as is; because continueState is cleared, the session
			// entries are not rewritten for the repeat.
			json_res = (JsonRpcResponse) httpRequest.getSession().getAttribute(LAST_RESPONSE);
			if (json_res != null && log.isDebugEnabled()) {
				log.debug("A call has been made with same id and parameters to the same service and op. Same saved result will be returned");
			}
			continueState = false;
		}

		IClientContext clientContext = null;

		// One slot per incoming argument; after matching a varargs method it is shrunk to the
		// candidate's own parameter count.
		Object[] parameters = new Object[jsonReq.getParameters().size()];

		if (continueState) {
			WebClientContext webContext = new WebClientContext(httpRequest);

			Map<String, Object> header = jsonReq.getHeader();

			// Every header entry from the request is copied into the client context, and the
			// request id is added under "requestId" so services can read it.
			for (String key : header.keySet()) {
				webContext.addToRequestHeader(key, header.get(key));
			}

			webContext.addToRequestHeader("requestId", jsonReq.getRequestId());

			clientContext = webContext;

			String serviceName = jsonReq.getServiceName();
			String operationName = jsonReq.getOperationName();

			ServiceDefinition serviceDef = null;
			IOperationDefinition operationDef = null;

			JsonConverter converter = new JsonConverter();

			Method targetMethod = null;

			List<Method> methodCandidates = null;

			try {

				// Lookup and access checks run before matching; any GateException here becomes a
				// "GateException-<code>" error with code -32500 and the root cause's message.
				serviceDef = Registry.getServiceDefinition(serviceName, clientContext);
				if (!serviceDef.isRemoteAccessEnabled()) {
					ExceptionBuilder.with(GateException.class).fill("Service %1! is only allowed to use for local calls", serviceName).code(GateException.CODE_SERVICE_LOCAL_USE_ONLY).throwIt();
				}
				operationDef = serviceDef.getOperation(operationName);
				if (operationDef == null) {
					throw new GateException("The requested operation " + serviceName + "." + operationName + " is not found!").code(GateException.CODE_REGISTRY_OPERATION_NOT_FOUND);
				}
				if (!operationDef.isRemoteAccessEnabled()) {
					ExceptionBuilder.with(GateException.class).fill("Operation %1!.%2! is only allowed to use for local calls", serviceName, operationName).code(GateException.CODE_SERVICE_LOCAL_USE_ONLY).throwIt();
				}

			} catch (GateException e) {
				continueState = false;
				Throwable t = digCause(e);
				log.error("An error occured while trying to access Service " + jsonReq.getServiceName() + "." + jsonReq.getOperationName(), t);
				json_res = new JsonRpcResponse(jsonReq.getRequestId(), "GateException-" + e.getCode(), t.getMessage(), -32500);
			}

			if (continueState) {
				try {
					methodCandidates = Registry.findNameMatchingMethods(jsonReq.getServiceName(), jsonReq.getOperationName(), clientContext);

					// Candidates are tried in the registry's order and the first that converts
					// every argument wins. Counts filter first: with two arguments, foo() and a
					// non-varargs foo(String) are skipped, while foo(String,int) and
					// foo(String,int...) are tried.
					for (Method candidate : methodCandidates) {
						if ((jsonReq.getParameters() == null || jsonReq.getParameters().size() == 0) && candidate.getParameterTypes().length > 0) {
							continue;
						}
						if (jsonReq.getParameters() != null && jsonReq.getParameters().size() > 0 && candidate.getParameterTypes().length == 0) {
							continue;
						}
						if (candidate.getParameterTypes().length > jsonReq.getParameters().size()) {
							continue; // deficient parameters
						}
						if (candidate.getParameterTypes().length < jsonReq.getParameters().size() && !candidate.isVarArgs()) {
							continue; // excessive parameters
						}
						boolean allMatched = true;
						// match like C
						int cinx = 0;
						int pinx = 0;

						Object vargs = null;

						for (; pinx < parameters.length && cinx < candidate.getParameterTypes().length; pinx++) {

							try {
								Class<?> paramClass = candidate.getParameterTypes()[cinx];
								JsTypeObject source = jsonReq.getParameters().get(pinx);

								Class<?> sourceClass = source.getJavaClass();
								// A JSON null matches any parameter type and leaves its slot null;
								// on the varargs slot cinx does not advance.
								if (sourceClass == null && source.isNull()) {
									// null can be passed as anything
									// ProcessBuilder.*.redirectInput((File) null) can be an example where there are two
									// alternatives
									// SKIP further checks and assign as null, moving on to the next parameter type
									if (cinx != candidate.getParameterTypes().length - 1 || !candidate.isVarArgs()) {
										cinx++;
									}
								} else {

									// special consideration for last parameter which is array
									if (cinx != candidate.getParameterTypes().length - 1 || !candidate.isVarArgs() || !paramClass.isArray()) {
										cinx++;
									} else {
										// in case of object arrays or single object instances of different types in the
										// array a nested recursive array type detector should be implemented
										// now it assumes direct class or array match
										// allowing null element(s) to pass
										if (!source.isArray()) {
											paramClass = paramClass.getComponentType();
											if (vargs == null) { // create varargs array
												vargs = Array.newInstance(paramClass, parameters.length - pinx);
											}
										} else // check for array compatibility
										if (candidate.getParameterTypes().length != jsonReq.getParameters().size()) {
											allMatched = false;
											break;
										}
									}

									// A known source class must be assignable to the target type,
									// and the converter must also accept the value; either failure
									// rejects the candidate.
									if (sourceClass != null && !paramClass.isAssignableFrom(sourceClass)) {
										allMatched = false;
										break;
									}
									if (!converter.isConvertible(paramClass, source)) {
										allMatched = false;
										break;
									}

									if (vargs == null) {
										// The more specific source class is used for conversion
										// when known, so the value keeps its own type instead of
										// the declared parameter type.
										paramClass = sourceClass != null ? sourceClass : paramClass; // use more specific type if possible
										parameters[pinx] = converter.toJava(paramClass, source);
									} else {
										Array.set(vargs, pinx - cinx, converter.toJava(paramClass, source));
										parameters[cinx] = vargs;
									}
								}
							} catch (Exception e) {
								// Any exception during conversion rejects only this candidate; the
								// next one is still tried.
								allMatched = false;
								log.warn("An exception occured while type  conversion", e);
								break;
							}

						}
						if (!allMatched) {
							continue;
						} else {
							// The for loop leaves pinx one past the last argument consumed, so it
							// is moved back; in the varargs example it goes from 3 to 2.
							pinx--; // decrease the last extra increase
							// candidate is found exit loop
							targetMethod = candidate;

							// When several arguments were packed into one varargs array, cinx is
							// smaller than pinx, and the argument array is cut to cinx + 1
							// entries; the example keeps {"a", String[2]}.
							if (cinx < pinx) {
								// all destination parameters are filled but source param is ready to fill
								// like in the case of more than one varargs scheme
								Object[] arr = new Object[cinx + 1];
								for (int i = 0; i < cinx + 1; i++) {
									arr[i] = parameters[i];
								}
								parameters = arr;
							}

							break; // do selection first came first served
						}
					}

					// No fitting candidate gives an OperationNotFound error with code -32601.
					if (targetMethod == null) {
						continueState = false;
						log.error("Service " + jsonReq.getServiceName() + " does not contain the method " + jsonReq.getOperationName() + " that matched to the requested signature");

						json_res = new JsonRpcResponse(jsonReq.getRequestId(), "OperationNotFound", "Service " + jsonReq.getServiceName() + " does not contain the method "
						        + jsonReq.getOperationName() + " that matched to the requested signature", -32601);

					} else {
						if (log.isDebugEnabled()) {
							log.debug("Request:" + jsonReq.getRequestId() + ":Method signature is matched " + targetMethod.toString());
						}
					}
				} catch (GateException e) {
					continueState = false;
					Throwable t = digCause(e);
					log.error("An error occured while trying to access Service " + jsonReq.getServiceName() + "." + jsonReq.getOperationName(), t);
					json_res = new JsonRpcResponse(jsonReq.getRequestId(), "GateException-" + e.getCode(), "An error occured while trying to access Service "
					        + jsonReq.getServiceName() + "." + jsonReq.getOperationName() + "\n" + t.getMessage(), -32500);
				}

			}
		}

		ServiceRequest serviceRequest = null;

		// Execution runs only when matching produced no error response.
		if (continueState && json_res == null) {
			try {

				serviceRequest = new ServiceRequest(jsonReq.getServiceName(), jsonReq.getOperationName(), parameters, clientContext);

				// Request headers are added to the ServiceRequest as well as to the client
				// context, so the service sees them through either path.
				Map<String, Object> header = jsonReq.getHeader();

				for (String key : header.keySet()) {
					serviceRequest.addToHeader(key, header.get(key));
				}

				ServiceResponse executionResponse = CallDelegator.execute(serviceRequest);
				// A returned value is converted back to JSON; if that conversion throws, the
				// deepest cause's class name and message are returned with code -32603.
				if (executionResponse.hasResult()) {
					try {
						JsonConverter converter = new JsonConverter();
						// create JsonRpcResponse successfully
						json_res = new JsonRpcResponse(jsonReq.getRequestId(), converter.toTargetType(executionResponse.getReturnedValue()));

					} catch (Exception e) {
						continueState = false;
						Throwable t = digCause(e);
						log.error("An error occured while transforming the result of the service operation '" + jsonReq.getServiceName() + "." + jsonReq.getOperationName(), t);

						json_res = new JsonRpcResponse(jsonReq.getRequestId(), t.getClass().getName(), t.getMessage(), -32603);
					}
				} else {
					// service has thrown an exception
					Throwable t = digCause(executionResponse.getReturnedException());

					if (log.isDebugEnabled()) {
						log.debug("Service operation '" + jsonReq.getServiceName() + "." + jsonReq.getOperationName() + "' threw an exception", t);
					}

					json_res = new JsonRpcResponse(jsonReq.getRequestId(), t.getClass().getName(), t.getMessage(), -32500);
				}
				// Response headers that the service set on the client context are copied into the
				// JSON-RPC response header.
				for (String key : clientContext.responseHeaderKeySet()) {
					json_res.putToHeader(key, clientContext.getFromResponseHeader(key));
				}

			} catch (Exception e) {
				continueState = false;
				Throwable t = digCause(e);
				log.error("Service operation '" + jsonReq.getServiceName() + "." + jsonReq.getOperationName() + "' threw an unexpected exception", t);
				json_res = new JsonRpcResponse(jsonReq.getRequestId(), t.getClass().getName(), t.getMessage(), -32500);
			}

		}

		// save last request JSONRPC_LastRequest
		if (continueState && httpRequest.getSession() != null) {
			httpRequest.getSession().setAttribute(LAST_REQUEST, jsonReq);
			httpRequest.getSession().setAttribute(LAST_RESPONSE, json_res);
		}

		return json_res;

	}

	private static Throwable digCause(Throwable e) {
		// Follows getCause() to the end of the chain and returns the innermost throwable, or the
		// argument itself when it has no cause; null input returns null.
		if (e == null) {
			return e;
		}
		if (e.getCause() == null) {
			return e;
		}
		return digCause(e.getCause());
	}

}
