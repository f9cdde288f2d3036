/*
 * Builds a person's bonus from a server JSON object. Along with the plain fields, it derives a
 * display text for the expiry date and a validity flag from comparing that date with the current
 * clock. It reads the session usages into an array sorted by SessionUsage's natural ordering.
 * Localised name and description entries for the device language can override the plain ones.
 */
package app.model;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonBonus {
	public int personBonusId;
	public String name;
	public String description;
	public double sessionsTotal;
	public double sessionsAvailable;
	public String expiryDate;
	public String expiryDateText;
	public String familyMemberName;
	public SessionUsage[] sessionsUsed;
	/**
	 * The flag starts false and becomes true only when there is no expiry date or the expiry lies
	 * in the future; an unparseable date leaves it false.
	 */
	public Boolean valid = false;
	
	/**
	 * The pattern gives full weekday and month names in the default locale.
	 */
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
	SimpleDateFormat isoDateFormat;
	public PersonBonus() {
		// This pattern requires a literal T between date and time, so an expiry written with a
		// space fails here and gets no display text.
		isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	private void updateValidity() {
		// Expected expiry date format -> yyyy-MM-dd HH:mm:ss
		SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Swapping T for a space lets this parser accept both the T-separated and
			// space-separated forms of the expiry.
			Date expiryDateObject = inFormat.parse(expiryDate.replace("T", " "));
			long currentTimestamp = System.currentTimeMillis();
			// The comparison is strict, so an expiry exactly equal to the current millisecond
			// counts as expired.
			if (currentTimestamp < expiryDateObject.getTime())
				valid = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void formatExpiryDate() {
		if (!TextUtils.isEmpty(expiryDate)) {
			try {
				// A failed parse leaves expiryDateText unchanged, null on a fresh object.
				expiryDateText = displayDateFormat.format(isoDateFormat.parse(expiryDate));
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Fields are read in order, so an exception before FechaCaducidad leaves valid false even when
	 * the bonus has no expiry.
	 */
	public void readFromJson(JSONObject json) {
		try {
			if (!json.isNull("IDBono"))
				json.getInt("IDBono");
			if (!json.isNull("IDBonoPersona"))
				personBonusId = json.getInt("IDBonoPersona");
			if (!json.isNull("Actividad"))
				json.getInt("Actividad");
			if (!json.isNull("Nombre"))
				name = json.getString("Nombre");
			if (!json.isNull("Descripcion"))
				description = json.getString("Descripcion");
			// A null or absent expiry means the bonus has no time limit, so it is valid without
			// any date check.
			if (!json.isNull("FechaCaducidad")) {
				expiryDate = json.getString("FechaCaducidad");
				formatExpiryDate();
				updateValidity();
			} else
				valid = true;
			if (!json.isNull("SesionesTotales"))
				sessionsTotal = json.getDouble("SesionesTotales");
			if (!json.isNull("SesionesDisponibles"))
				sessionsAvailable = json.getDouble("SesionesDisponibles");
			if (!json.isNull("IDPersonaFamiliar"))
				json.getInt("IDPersonaFamiliar");
			if (!json.isNull("NombreFamiliar"))
				familyMemberName = json.getString("NombreFamiliar");
			if (!json.isNull("sesionesUsadas")) {
				JSONArray usages = json.getJSONArray("sesionesUsadas");
				sessionsUsed = new SessionUsage[usages.length()];
				for (int i = 0; i < usages.length(); i++) {
					sessionsUsed[i] = SessionUsage.readFromJson(usages.getJSONObject(i));
				}
				// Arrays.sort on objects uses their compareTo, so SessionUsage must be Comparable
				// or this throws and aborts the rest of the parse.
				Arrays.sort(sessionsUsed);
			}
			// The same prefix-matching language override as in BonusAmount applies here: the last
			// key in iteration order that starts with the device language code wins.
			if (json.has("Idiomas") && !json.isNull("Idiomas")) {
		        String lang = Locale.getDefault().getLanguage();
                JSONObject langs = json.getJSONObject("Idiomas");
                if (langs.has("Nombre") && !langs.isNull("Nombre")) {
                    Iterator<String> langsIt = langs.getJSONObject("Nombre").keys();
                    while(langsIt.hasNext()) {
                        String key = langsIt.next();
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
			// Failures are logged here rather than dropped silently, and fields read before the
			// failure stay set.
			Log.wtf("PARSE", e.toString());
		}
	}
}
