/*
 * Reads a facility's name, id, active flag, province and optional external URL from a JSON object,
 * skipping keys that are missing or null.
 */
package app.model;

import org.json.JSONObject;

public class Facility {
	public String facilityName;
	public int facilityId;
	public String externalUrl;
	public boolean active;
	public String province;
	
	public void readFromJson(JSONObject json) {
		// A wrong-typed value aborts the remaining reads, and the exception is dropped without
		// logging.
		try {
			if (!json.isNull("NombreInstalacion"))
				facilityName = json.getString("NombreInstalacion");
			if (!json.isNull("IDInstalacion"))
				facilityId = json.getInt("IDInstalacion");
			if (!json.isNull("Activo"))
				active = json.getBoolean("Activo");
			if (!json.isNull("Provincia"))
				province = json.getString("Provincia");
			if (!json.isNull("TieneClasesColectivas"))
				json.getBoolean("TieneClasesColectivas");
			if (json.has("UrlExterna") && !json.isNull("UrlExterna")) {
				externalUrl = json.getString("UrlExterna");
			}
		} catch (Exception e) {
		}
	}
}
