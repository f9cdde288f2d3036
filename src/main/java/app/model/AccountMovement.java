package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One movement of the member's credit account: "Fecha" (yyyy-MM-ddTHH:mm:ss), "Concepto" and
 * "Importe" (positive adds credit, negative spends it).
 */
public class AccountMovement {
    public String date;
    public String concept;
    public double amount;

    public AccountMovement(JSONObject json) throws JSONException {
        date = json.getString("Fecha");
        concept = json.getString("Concepto");
        amount = json.getDouble("Importe");
    }
}
