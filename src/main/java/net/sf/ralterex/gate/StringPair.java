/*
 * Annotation pairing a required string key with a required string value.
 */
package net.sf.ralterex.gate;

public @interface StringPair {
	String key();
	String value();
}
