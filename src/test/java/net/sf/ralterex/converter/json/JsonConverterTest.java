/*
 * Checks JsonConverter's isConvertible and toJava against small parsed JSON values. It also checks
 * that a bean converted to JSON with toTargetType reads back with the same field values.
 */
package net.sf.ralterex.converter.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The shape rules that the dispatcher's overload matching rests on
 */
public class JsonConverterTest {

	private final JsonConverter converter = new JsonConverter();

	@Test
	public void convertibleByJsonShape() {
		JsTypeObject number = JsTypeObject.parse("3");
		JsTypeObject text = JsTypeObject.parse("\"3\"");
		JsTypeObject nothing = JsTypeObject.parse("null");
		// A JSON number fits a primitive int or a BigDecimal but not a String, and a JSON string
		// fits String or Object but not int, so text is never coerced into a number or the
		// reverse.
		assertTrue(converter.isConvertible(int.class, number) && converter.isConvertible(BigDecimal.class, number));
		assertFalse(converter.isConvertible(String.class, number));
		assertTrue(converter.isConvertible(String.class, text) && converter.isConvertible(Object.class, text));
		assertFalse(converter.isConvertible(int.class, text));
		// JSON null is accepted by the boxed Integer but refused by primitive int, which has no
		// null value.
		assertTrue(converter.isConvertible(Integer.class, nothing));
		assertFalse(converter.isConvertible(int.class, nothing));
		assertFalse(converter.isConvertible(String.class, JsTypeObject.parse("true")));
		// Arrays match both List and Java arrays, objects match Map, and a JSON string matches an
		// enum type such as Thread.State.
		assertTrue(converter.isConvertible(List.class, JsTypeObject.parse("[1]")) && converter.isConvertible(int[].class, JsTypeObject.parse("[1]")));
		assertTrue(converter.isConvertible(Map.class, JsTypeObject.parse("{}")) && converter.isConvertible(Thread.State.class, JsTypeObject.parse("\"NEW\"")));
		assertFalse(converter.isConvertible(String.class, JsTypeObject.parse("{}")));
	}

	@Test
	public void convertsToJavaAndBack() {
		assertEquals(Integer.valueOf(3), converter.toJava(int.class, JsTypeObject.parse("3")));
		assertArrayEquals(new int[] { 1, 2 }, (int[]) converter.toJava(int[].class, JsTypeObject.parse("[1,2]")));
		// A javaClass member in the object is read by getJavaClass as its class hint.
		assertEquals(Point.class, JsTypeObject.parse("{\"javaClass\":\"" + Point.class.getName() + "\"}").getJavaClass());
		// with or without its class hint, the bean written reads back as the same bean
		Point point = (Point) converter.toJava(Point.class, JsTypeObject.parse("{\"x\":1,\"y\":2}"));
		Point back = (Point) converter.toJava(Point.class, converter.toTargetType(point));
		assertEquals(1, back.x);
		assertEquals(2, back.y);
	}

	static class Point {
		int x;
		int y;
	}
}
