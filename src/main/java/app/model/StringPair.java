/*
 * A mutable pair of strings whose key and value stay null until set.
 */
package app.model;

public class StringPair {
	public String key;
	public String value;
}
