/*
 * Declares a source giving current text, a pending value, and string-listener callbacks.
 */
package app.callbacks;

import tasks.PendingValue;

public interface AsyncStringSource {
	String getText();
	PendingValue<String> getValues();
	void addListener(StringListener listener);

    public interface StringListener {
		void onValue(String value);
	}
}
