/*
 * fromJson builds a Supplement from a JSON object. It returns null instead of a partly filled
 * object when any required key is missing or malformed. For example, an "Importe" of "abc" makes
 * parseFloat throw, so fromJson returns null.
 */
package app.model2;

import org.json.JSONObject;

public class Supplement {
    public int id;
    public String name;
    public float price;
    public boolean mandatory;

    public static Supplement fromJson(JSONObject json) {
        Supplement supplement = new Supplement();
        try {
            supplement.id = json.getInt("IDSuplemento");
            supplement.name = json.getString("NombreSuplemento");
            // The amount is read as text and then parsed, so "12.50" gives 12.5f.
            supplement.price = Float.parseFloat(json.getString("Importe"));
            supplement.mandatory = json.getBoolean("Obligatorio");
            // the following keys must be readable, their values are not kept
            if (json.has("NumeroPersonas")) {
                if (!json.isNull("NumeroPersonas")) {
                    json.getInt("NumeroPersonas");
                }
            }
            json.getInt("IDActividadLibreArticulo");
            json.getInt("IDArticuloImporte");
        } catch (Exception e) {
            return null;
        }
        return supplement;
    }
}
