package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One access ticket (a fee, a bonus or a reservation) whose QR the member can show. The ticket's
 * JSON text is kept as the server sent it, since that text is what asks the server for its QR.
 */
public class QrTicket {
	public String nombre;
	public String fecha;
	public String sesiones;
	public String json;

	public static List<QrTicket> parseList(JSONArray array) throws JSONException {
		List<QrTicket> tickets = new ArrayList<QrTicket>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			QrTicket ticket = new QrTicket();
			ticket.nombre = item.getString("Nombre");
			ticket.fecha = item.optString("Fecha");
			ticket.sesiones = item.optString("Sesiones");
			ticket.json = item.toString();
			tickets.add(ticket);
		}
		return tickets;
	}
}
