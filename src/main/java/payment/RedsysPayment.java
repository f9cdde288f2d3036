/*
 * Holds the three fields of a signed card-payment operation, read from the payment service's JSON
 * reply, and carries them between screens as a Parcelable. The values are only stored and
 * returned, never decoded.
 */
package payment;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed Redsys operation as the payment service hands it: "Ds_Signature",
 * "Ds_MerchantParameters" (Base64 JSON) and "Ds_SignatureVersion", posted as they are to Redsys.
 */
public class RedsysPayment implements Parcelable {

    public static final Creator<RedsysPayment> CREATOR = new Creator<RedsysPayment>() {
        public RedsysPayment createFromParcel(Parcel in) {
            return new RedsysPayment(in);
        }

        public RedsysPayment[] newArray(int size) {
            return new RedsysPayment[size];
        }
    };

    public String signature;
    public String merchantParameters;
    public String signatureVersion;

    /**
     * Each of the three keys must be present. A missing key or unparsable text throws
     * JSONException, and no object is built.
     */
    public RedsysPayment(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        signature = obj.getString("Ds_Signature");
        merchantParameters = obj.getString("Ds_MerchantParameters");
        signatureVersion = obj.getString("Ds_SignatureVersion");
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; changing one order without
     * the other swaps the values.
     */
    private RedsysPayment(Parcel in) {
        signature = in.readString();
        merchantParameters = in.readString();
        signatureVersion = in.readString();
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantParameters() {
        return merchantParameters;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signature);
        dest.writeString(merchantParameters);
        dest.writeString(signatureVersion);
    }
}
