/*
 * Simple pair of a display label and its string value.
 */
package app.model;

public class LabelValue {
	public String label;
	public String value;
}
