package pago;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway form of a reservation paid by card (tipoDePago 1): the reply's JSON text, checked
 * when it is parsed and handed to TPVActivity as it came.
 */
public class TpvFormData implements Parcelable {

    public static final Creator<TpvFormData> CREATOR = new Creator<TpvFormData>() {
        public TpvFormData createFromParcel(Parcel in) {
            TpvFormData data = new TpvFormData();
            data.datos = in.readString();
            return data;
        }

        public TpvFormData[] newArray(int size) {
            return new TpvFormData[size];
        }
    };

    public String datos;

    public void parseJson(String json) throws JSONException {
        datos = new JSONObject(json).toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(datos);
    }
}
