package entidades;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One of the person's coming reservations (an entry of "listaReservasActivas"). fechaHora is
 * "yyyy-MM-ddTHH:mm:ss"; formaPago is the server's text for how it was or will be paid.
 */
public class ReservaActiva implements Serializable {
    public int id;
    public String actividad;
    public String zona;
    public String fechaHora;
    public int duracion;
    public String importe;
    public String formaPago;

    public int getId() {
        return id;
    }

    public void parseJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        id = obj.getInt("IdReserva");
        actividad = obj.getString("NombreActividad");
        zona = obj.getString("NombreZona");
        fechaHora = obj.getString("FechaHoraInicio");
        duracion = obj.getInt("Duracion");
        importe = obj.getString("Importe");
        formaPago = obj.getString("FormaPago");
    }
}
