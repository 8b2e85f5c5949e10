package net.sf.ralterex.gate.jsonrpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ralterex.converter.json.JsTypeObject;
import net.sf.ralterex.converter.json.JsonConverter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A JSON-RPC request: {"method":"Service.operation", "params":[args..],
 * "id":"request id", "header":{"key1":"value1"}}
 */
public class JsonRpcRequest implements Serializable {

	private static final long serialVersionUID = -2514364307693018474L;

	private String requestId;

	private String serviceName;

	private String operationName;

	private List<JsTypeObject> parameters = new ArrayList<JsTypeObject>();

	private Map<String, Object> header = new LinkedHashMap<String, Object>();

	/**
	 * Parses the request. The method is split into service and operation at its
	 * first dot.
	 * 
	 * @param json
	 *            the request as JSON text
	 * @throws IllegalArgumentException
	 *             when the text is not a JSON object, the method is missing or
	 *             has no dot, params is not an array or header not an object
	 * @throws com.google.gson.JsonParseException
	 *             when the text is not JSON
	 */
	public JsonRpcRequest(String json) {
		// Malformed text throws from Gson here, before any of the checks below.
		JsonElement root = JsonParser.parseString(json);
		if (!root.isJsonObject()) {
			throw new IllegalArgumentException("A JSON-RPC request must be a JSON object");
		}
		JsonObject obj = root.getAsJsonObject();

		JsonElement method = obj.get("method");
		// Any primitive is taken, so a numeric method is read as its text and then fails the dot
		// check.
		if (method == null || !method.isJsonPrimitive()) {
			throw new IllegalArgumentException("The method of the JSON-RPC request is missing");
		}
		String name = method.getAsString();
		int dot = name.indexOf('.');
		// Split at the first dot: "Calc.add" gives Calc and add, "a.b.c" gives a and "b.c"; ".add"
		// and "Calc." are refused.
		if (dot <= 0 || dot == name.length() - 1) {
			throw new IllegalArgumentException("The method must be given as Service.operation: " + name);
		}
		serviceName = name.substring(0, dot);
		operationName = name.substring(dot + 1);

		JsonElement id = obj.get("id");
		if (id != null && !id.isJsonNull()) {
			// A numeric id 7 becomes "7"; an object or array id is kept as its JSON text.
			requestId = id.isJsonPrimitive() ? id.getAsString() : id.toString();
		}

		JsonElement params = obj.get("params");
		// A missing or null params leaves the parameter list empty.
		if (params != null && !params.isJsonNull()) {
			if (!params.isJsonArray()) {
				throw new IllegalArgumentException("The params of the JSON-RPC request must be an array");
			}
			for (JsonElement param : params.getAsJsonArray()) {
				parameters.add(new JsTypeObject(param));
			}
		}

		JsonElement head = obj.get("header");
		if (head != null && !head.isJsonNull()) {
			if (!head.isJsonObject()) {
				throw new IllegalArgumentException("The header of the JSON-RPC request must be an object");
			}
			JsonConverter converter = new JsonConverter();
			for (Map.Entry<String, JsonElement> entry : head.getAsJsonObject().entrySet()) {
				// Header values are turned into plain Java values now, so getHeader needs no
				// converter.
				header.put(entry.getKey(), converter.toJava(Object.class, new JsTypeObject(entry.getValue())));
			}
		}
	}

	/**
	 * @return the request id, null when not given
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId
	 *            the request id
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return the service name, the part of the method before its first dot
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the operation name, the part of the method after its first dot
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * @return the parameters, empty when none given
	 */
	public List<JsTypeObject> getParameters() {
		return parameters;
	}

	/**
	 * @return the header entries as plain Java values (strings, Long or Double
	 *         numbers, booleans, maps, lists), empty when none given
	 */
	public Map<String, Object> getHeader() {
		return header;
	}

	/**
	 * @return the request as JSON text
	 */
	@Override
	public String toString() {
		JsonObject obj = new JsonObject();
		// The method is rebuilt from its two parts; the id is always written as a string, or as
		// JSON null when absent.
		obj.addProperty("method", serviceName + "." + operationName);
		JsonArray params = new JsonArray();
		for (JsTypeObject param : parameters) {
			params.add(JsonParser.parseString(param.toJsonString()));
		}
		obj.add("params", params);
		obj.addProperty("id", requestId);
		obj.add("header", JsonParser.parseString(new JsonConverter().toTargetType(header).toJsonString()));
		return obj.toString();
	}
}
