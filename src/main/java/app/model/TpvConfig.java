package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment service's answer for the card gateway: "Codigo" (0 = go to the gateway, 1 = paid,
 * -1 = failed), and for code 0 the gateway's "Url" and the form body "DatosPost" to post to it.
 */
public class TpvConfig implements Parcelable {

    public static final Creator<TpvConfig> CREATOR = new Creator<TpvConfig>() {
        public TpvConfig createFromParcel(Parcel in) {
            return new TpvConfig(in);
        }

        public TpvConfig[] newArray(int size) {
            return new TpvConfig[size];
        }
    };

    public int resultCode;
    public String url;
    public String postData;

    public TpvConfig(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        resultCode = obj.getInt("Codigo");
        url = obj.optString("Url");
        postData = obj.optString("DatosPost");
    }

    private TpvConfig(Parcel in) {
        resultCode = in.readInt();
        url = in.readString();
        postData = in.readString();
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public String getPostData() {
        return postData;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(url);
        dest.writeString(postData);
    }
}
