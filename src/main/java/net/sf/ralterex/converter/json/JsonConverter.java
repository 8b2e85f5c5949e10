package net.sf.ralterex.converter.json;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Converts between Java values and {@link JsTypeObject}s with Gson.
 */
public class JsonConverter {

	/**
	 * LONG_OR_DOUBLE reads a number bound to Object or Number as Long when it is integral and as
	 * Double otherwise: 3 gives 3L, 3.5 gives 3.5.
	 */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ClassHintFactory())
	        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/**
	 * Creates a converter.
	 */
	public JsonConverter() {
		super();
	}

	/**
	 * Tells, by the shape of the JSON value, whether it can be converted to the
	 * given type: null to any non-primitive; true/false to boolean types; a
	 * number to numeric types; a string to String, char types and enums; an
	 * array to arrays and collections; an object to maps and beans; anything
	 * to Object.
	 * 
	 * @param type
	 *            the target type
	 * @param value
	 *            the JSON value (null is taken as JSON null)
	 * @return true when convertible
	 */
	public boolean isConvertible(Class<?> type, JsTypeObject value) {
		if (type == null) {
			return false;
		}
		// Checked before null, so JSON null also fits Object.
		if (type == Object.class) {
			return true;
		}
		if (value == null || value.isNull()) {
			// A primitive cannot hold null.
			return !type.isPrimitive();
		}
		JsonElement e = value.getElement();
		if (e.isJsonArray()) {
			return type.isArray() || Collection.class.isAssignableFrom(type);
		}
		if (e.isJsonObject()) {
			return Map.class.isAssignableFrom(type) || isBean(type);
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return type == boolean.class || type == Boolean.class;
		}
		if (p.isNumber()) {
			return isNumeric(type);
		}
		if (type == char.class || type == Character.class) {
			// Exactly one character: "a" fits char, "ab" and "" do not.
			return p.getAsString().length() == 1;
		}
		// An enum passes by shape only; whether the string names a constant is not checked here.
		return type == String.class || type.isEnum();
	}

	/**
	 * Converts the JSON value to the given type; a primitive type gives its
	 * wrapper. A "javaClass" member is ignored when mapping to a bean.
	 * 
	 * @param type
	 *            the target type
	 * @param value
	 *            the JSON value
	 * @return the Java value, null for JSON null
	 * @throws com.google.gson.JsonParseException
	 *             when the value does not fit the type
	 */
	public Object toJava(Class<?> type, JsTypeObject value) {
		if (value == null || value.isNull()) {
			return null;
		}
		return GSON.fromJson(value.getElement(), type);
	}

	/**
	 * Converts a Java value to JSON. While class hints are enabled, each object
	 * made from a bean (not from a map) gets a "javaClass" member holding the
	 * bean's class name.
	 * 
	 * @param value
	 *            the Java value, may be null
	 * @return the JSON value
	 */
	public JsTypeObject toTargetType(Object value) {
		return new JsTypeObject(GSON.toJsonTree(value));
	}

	private static boolean isNumeric(Class<?> type) {
		return type == byte.class || type == short.class || type == int.class || type == long.class || type == float.class || type == double.class
		        || type == Byte.class || type == Short.class || type == Integer.class || type == Long.class || type == Float.class || type == Double.class
		        || type == Number.class || type == BigDecimal.class || type == BigInteger.class;
	}

	private static boolean isBean(Class<?> type) {
		// Anything not excluded here counts as a bean, interfaces and abstract classes included.
		return !type.isPrimitive() && !type.isArray() && !type.isEnum() && type != String.class && type != Character.class && type != Boolean.class
		        && !Number.class.isAssignableFrom(type) && !Collection.class.isAssignableFrom(type);
	}

	/**
	 * Adds the class hint to the objects written for non-map values.
	 */
	private static class ClassHintFactory implements TypeAdapterFactory {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null leaves maps to Gson's own adapter, so a map never gets a hint.
			if (Map.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			// The delegate skips this factory, so writing through it does not come back into this
			// wrapper.
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
			return new TypeAdapter<T>() {

				@Override
				public void write(JsonWriter out, T value) throws IOException {
					// The flag is read on every write, so disableClassHint also affects adapters
					// Gson has already cached.
					if (value == null || !JsTypeObject.isClassHintEnabled()) {
						delegate.write(out, value);
						return;
					}
					// Field values are written through adapters from this factory too, so nested
					// beans get their own hint.
					JsonElement tree = delegate.toJsonTree(value);
					if (tree.isJsonObject()) {
						// The runtime class is named, which may be a subclass of the declared
						// type.
						tree.getAsJsonObject().addProperty(JsTypeObject.CLASS_HINT, value.getClass().getName());
					}
					elementAdapter.write(out, tree);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					// Reading ignores the hint; Gson's bean adapter skips the unknown "javaClass"
					// member.
					return delegate.read(in);
				}
			};
		}
	}
}
