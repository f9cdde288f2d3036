package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credit offer of the centre: paying "Credito" adds it plus the bonus "Incremento"; the credit
 * expires after "DiasCaducidad" days (null: never, kept as -1).
 */
public class CreditBonus {
    public float credit;
    public float increment;
    public int daysExpiry;

    public CreditBonus(JSONObject json) throws JSONException {
        credit = (float) json.getDouble("Credito");
        increment = (float) json.getDouble("Incremento");
        daysExpiry = json.isNull("DiasCaducidad") ? -1 : json.getInt("DiasCaducidad");
    }

    public float getTotal() {
        return credit + increment;
    }
}
