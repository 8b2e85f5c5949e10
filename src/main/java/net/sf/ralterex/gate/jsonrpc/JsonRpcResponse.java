package net.sf.ralterex.gate.jsonrpc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.ralterex.converter.json.JsTypeObject;
import net.sf.ralterex.converter.json.JsonConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A JSON-RPC response: {"id":.., "result":.., "error":null, "header":{..}} or
 * {"id":.., "result":null, "error":{"name":.., "message":.., "code":..},
 * "header":{..}}
 */
public class JsonRpcResponse implements Serializable {

	private static final long serialVersionUID = 7754206322071436529L;

	private String id;

	private JsTypeObject result;

	/**
	 * Tells which constructor made the response, and so which members toJSON fills.
	 */
	private boolean error;

	private String errorName;

	private String errorMessage;

	private int errorCode;

	// values are converted when put, so the response stays serializable
	private Map<String, JsTypeObject> header = new LinkedHashMap<String, JsTypeObject>();

	/**
	 * Creates a successful response.
	 * 
	 * @param id
	 *            the request id
	 * @param result
	 *            the result, null is written as JSON null
	 */
	public JsonRpcResponse(String id, JsTypeObject result) {
		this.id = id;
		this.result = result;
	}

	/**
	 * Creates an error response.
	 * 
	 * @param id
	 *            the request id
	 * @param name
	 *            the error name
	 * @param message
	 *            the error message
	 * @param code
	 *            the error code
	 */
	public JsonRpcResponse(String id, String name, String message, int code) {
		this.id = id;
		this.error = true;
		this.errorName = name;
		this.errorMessage = message;
		this.errorCode = code;
	}

	/**
	 * Puts a header entry, its value converted to JSON now.
	 * 
	 * @param key
	 *            the header key
	 * @param value
	 *            the header value
	 */
	public void putToHeader(String key, Object value) {
		// Putting a key again replaces its value but keeps its first position in the header.
		header.put(key, new JsonConverter().toTargetType(value));
	}

	/**
	 * @return the response as JSON, null members written as JSON null
	 */
	public JsTypeObject toJSON() {
		JsonObject obj = new JsonObject();
		obj.addProperty("id", id);
		// Both result and error are always written, and exactly one of them is non-null.
		if (error) {
			JsonObject err = new JsonObject();
			err.addProperty("name", errorName);
			err.addProperty("message", errorMessage);
			// The code is written as a JSON number; it is 0 only if the error constructor was
			// given 0.
			err.addProperty("code", errorCode);
			obj.add("result", JsonNull.INSTANCE);
			obj.add("error", err);
		} else {
			obj.add("result", toElement(result));
			obj.add("error", JsonNull.INSTANCE);
		}
		JsonObject head = new JsonObject();
		for (Map.Entry<String, JsTypeObject> entry : header.entrySet()) {
			head.add(entry.getKey(), toElement(entry.getValue()));
		}
		obj.add("header", head);
		return new JsTypeObject(obj);
	}

	private static JsonElement toElement(JsTypeObject value) {
		// The value goes through its JSON text to become a Gson element; a null value becomes JSON
		// null.
		return value == null ? JsonNull.INSTANCE : JsonParser.parseString(value.toJsonString());
	}
}
