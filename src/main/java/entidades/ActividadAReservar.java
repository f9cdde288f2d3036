package entidades;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An activity the person may book (an entry of "listaActividadesAReservar"), bookable from today
 * up to diasAntelacion days ahead. A JSONException leaves the fields read so far.
 */
public class ActividadAReservar implements Serializable {
    public int id;
    public String nombre;
    public int diasAntelacion;

    public ActividadAReservar(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            id = obj.getInt("idActividad");
            nombre = obj.getString("nombre");
            diasAntelacion = obj.getInt("diasAntelacion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
