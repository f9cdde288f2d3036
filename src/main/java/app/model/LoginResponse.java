package app.model;

import org.json.JSONObject;

import users.Persona;

/**
 * Reply of login/GetPersonaXEmailPassword: {"PuedeAcceder":true,"Mensaje":"","Persona":{...}} or
 * {"PuedeAcceder":false,"Mensaje":"..."}. No reply or an unreadable one gives loginAllowed false
 * with a message to show.
 */
public class LoginResponse {
	public boolean loginAllowed;
	public Persona person;
	public String message;

	public LoginResponse(String json) {
		if (json == null) {
			message = "No se ha podido conectar con el centro";
			return;
		}
		try {
			JSONObject jObject = new JSONObject(json);
			loginAllowed = jObject.getBoolean("PuedeAcceder");
			if (!jObject.isNull("Mensaje"))
				message = jObject.getString("Mensaje");
			if (!jObject.isNull("Persona"))
				person = new Persona(jObject.getJSONObject("Persona"));
		} catch (Exception e) {
			loginAllowed = false;
			person = null;
			message = "Problema en la respuesta del servidor";
		}
	}
}
