package net.sf.ralterex.converter.json;

import java.io.Serializable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

/**
 * One JSON value: null, a boolean, a number, a string, an array or an object.
 * It is serialized as its JSON text, so it can be kept in an HTTP session.
 */
public class JsTypeObject implements Serializable {

	private static final long serialVersionUID = 4213937064525376816L;

	/**
	 * Name of the member that holds the class hint of a JSON object
	 */
	static final String CLASS_HINT = "javaClass";

	/**
	 * Static and volatile: one flag for the whole JVM, and a change made on one thread is seen by
	 * converters on every thread.
	 */
	private static volatile boolean classHint = true;

	// the JSON text, the serialized form of this value
	private final String json;

	// parsed again from json after deserialization
	private transient JsonElement element;

	/**
	 * Wraps the given JSON element; null is taken as JSON null.
	 * 
	 * @param element
	 *            the JSON value
	 */
	public JsTypeObject(JsonElement element) {
		this.element = element == null ? JsonNull.INSTANCE : element;
		// The text is taken once here; toString, toJsonString and serialization all give it.
		this.json = this.element.toString();
	}

	/**
	 * Parses the given JSON text (leniently, as Gson does).
	 * 
	 * @param json
	 *            JSON text
	 * @return the parsed value
	 * @throws com.google.gson.JsonParseException
	 *             when the text is not JSON
	 */
	public static JsTypeObject parse(String json) {
		return new JsTypeObject(JsonParser.parseString(json));
	}

	/**
	 * Turns class hints off for the whole JVM: from then on objects made from
	 * beans carry no "javaClass" member.
	 */
	public static void disableClassHint() {
		classHint = false;
	}

	static boolean isClassHintEnabled() {
		return classHint;
	}

	JsonElement getElement() {
		if (element == null) {
			// The element is transient, so it is null after deserialization and is parsed again
			// from the text on first use. Two threads may each parse once; both results are equal.
			element = JsonParser.parseString(json);
		}
		return element;
	}

	/**
	 * @return the JSON text of this value
	 */
	public String toJsonString() {
		return json;
	}

	/**
	 * Returns the class named by the "javaClass" string member of a JSON
	 * object, loaded (not initialized) through the thread context class
	 * loader, then through the loader of this class.
	 * 
	 * @return the hinted class, or null when this is not an object, has no hint
	 *         or the class is not found
	 */
	public Class<?> getJavaClass() {
		JsonElement e = getElement();
		if (!e.isJsonObject()) {
			return null;
		}
		JsonElement hint = e.getAsJsonObject().get(CLASS_HINT);
		// Only a string hint counts; a number, array or object under "javaClass" gives null.
		if (hint == null || !hint.isJsonPrimitive() || !hint.getAsJsonPrimitive().isString()) {
			return null;
		}
		String name = hint.getAsString();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				// Loaded without initializing, so reading a hint never runs the class's static
				// initializers.
				return Class.forName(name, false, loader);
			} catch (ClassNotFoundException ex) {
				// try the loader of this class
			}
		}
		try {
			return Class.forName(name, false, JsTypeObject.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * @return true when this is JSON null
	 */
	public boolean isNull() {
		return getElement().isJsonNull();
	}

	/**
	 * @return true when this is a JSON array
	 */
	public boolean isArray() {
		return getElement().isJsonArray();
	}

	/**
	 * Two instances are equal when they hold the same JSON value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JsTypeObject)) {
			return false;
		}
		// Compares the parsed values, not the text.
		return getElement().equals(((JsTypeObject) obj).getElement());
	}

	@Override
	public int hashCode() {
		// Built from the same element as equals, so equal instances have equal hashes.
		return getElement().hashCode();
	}

	/**
	 * @return the JSON text of this value
	 */
	@Override
	public String toString() {
		return json;
	}
}
