/*
 * Fills a bonus price record from a server JSON object. Each field is read only when its key is
 * present and non-null, so absent keys leave the field's previous or default value. After the
 * plain fields, optional per-language maps under "Idiomas" can replace the name and description
 * with the text for the device's default language.
 */
package app.model;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class BonusAmount {
	public int bonusId;
	public int amountId;
	public int activityId;
	public double sessionsTotal;
	public int expiryDays;
	public String name;
	public String description;
	public double amount;
	public void readFromJson(JSONObject json) {
        try {
            if (!json.isNull("IDBono"))
                this.bonusId = json.getInt("IDBono");
            if (!json.isNull("IDBonoImporte"))
                amountId = json.getInt("IDBonoImporte");
            if (!json.isNull("Actividad"))
                activityId = json.getInt("Actividad");
            if (!json.isNull("Nombre"))
                name = json.getString("Nombre");
            if (!json.isNull("Descripcion"))
                description = json.getString("Descripcion");
            if (!json.isNull("DiasCaducidad"))
                expiryDays = json.getInt("DiasCaducidad");
            if (!json.isNull("SesionesTotales"))
                sessionsTotal = json.getDouble("SesionesTotales");
            if (!json.isNull("Importe"))
                amount = json.getDouble("Importe");
            // Each map maps language keys to text. Keys are matched by prefix against the bare
            // language code, so with language "es" a key such as "es-ES" also matches.
            if (json.has("Idiomas") && !json.isNull("Idiomas")) {
                String lang = Locale.getDefault().getLanguage();
                JSONObject langs = json.getJSONObject("Idiomas");
                if (langs.has("Nombre") && !langs.isNull("Nombre")) {
                    Iterator<String> langsIt = langs.getJSONObject("Nombre").keys();
                    while(langsIt.hasNext()) {
                        String key = langsIt.next();
                        // Each matching key overwrites the field, so when several keys share the
                        // prefix the last one in iteration order wins.
                        if (key.startsWith(lang)) {
                            name = langs.getJSONObject("Nombre").getString(key);
                        }
                    }
                }
                if (langs.has("Descripcion") && !langs.isNull("Descripcion")) {
                    Iterator<String> langsIt = langs.getJSONObject("Descripcion").keys();
                    while(langsIt.hasNext()) {
                        String key = langsIt.next();
                        if (key.startsWith(lang)) {
                            description = langs.getJSONObject("Descripcion").getString(key);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
	}
}
