/*
 * Copies each address part from the JSON into a string field. Each key is tested with isNull
 * first, so an absent key and a JSON null both leave the field null instead of throwing. The
 * getters and setters then read and write those fields directly.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of a person's address ("DireccionDetallada" of the login reply); absent or null parts
 * stay null.
 */
public class Address2 {
    public String tipoVia;
    public String nombreVia;
    public String numero;
    public String piso;
    public String puerta;
    public String escalera;
    public String bloque;

    public Address2(JSONObject json) throws JSONException {
        // isNull is true for a missing key as well as for a JSON null, so getString never meets
        // either case. A number value comes back as its text, for example 3 as "3".
        if (!json.isNull("TipoVia"))
            tipoVia = json.getString("TipoVia");
        if (!json.isNull("NombreVia"))
            nombreVia = json.getString("NombreVia");
        if (!json.isNull("Numero"))
            numero = json.getString("Numero");
        if (!json.isNull("Piso"))
            piso = json.getString("Piso");
        if (!json.isNull("Puerta"))
            puerta = json.getString("Puerta");
        if (!json.isNull("Escalera"))
            escalera = json.getString("Escalera");
        if (!json.isNull("Bloque"))
            bloque = json.getString("Bloque");
    }

    /**
     * Any part the JSON lacked comes back as null, so code that joins the parts into one line has
     * to allow for that.
     */
    public String getTipoVia() {
        return tipoVia;
    }

    public void setTipoVia(String tipoVia) {
        this.tipoVia = tipoVia;
    }

    public String getNombreVia() {
        return nombreVia;
    }

    public void setNombreVia(String nombreVia) {
        this.nombreVia = nombreVia;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getPiso() {
        return piso;
    }

    public void setPiso(String piso) {
        this.piso = piso;
    }

    public String getPuerta() {
        return puerta;
    }

    public void setPuerta(String puerta) {
        this.puerta = puerta;
    }

    public String getEscalera() {
        return escalera;
    }

    public void setEscalera(String escalera) {
        this.escalera = escalera;
    }

    public String getBloque() {
        return bloque;
    }

    public void setBloque(String bloque) {
        this.bloque = bloque;
    }
}
