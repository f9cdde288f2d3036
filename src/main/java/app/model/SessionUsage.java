package app.model;

import org.json.JSONObject;

/**
 * One use of a bonus ("sesionesUsadas" of a person's bonus); sorts by date, oldest first.
 */
public class SessionUsage implements Comparable<SessionUsage> {
	/**
	 * "yyyy-MM-ddTHH:mm:ss", so text order is date order; empty when the key is absent or null.
	 */
	public String date = "";

	public static SessionUsage readFromJson(JSONObject json) {
		SessionUsage usage = new SessionUsage();
		if (!json.isNull("Fecha"))
			usage.date = json.optString("Fecha");
		return usage;
	}

	@Override
	public int compareTo(SessionUsage other) {
		return date.compareTo(other.date);
	}
}
