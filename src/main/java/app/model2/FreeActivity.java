/*
 * Holds a free activity with its id, group, name, image and colour, parsed from JSON or restored
 * from a Parcel. writeToParcel and the Parcel constructor share one field order. compareTo matches
 * the normalized name against a plain string, ignoring case.
 */
package app.model2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppUtils;

public class FreeActivity implements Comparable<String>, Parcelable {

    public static final Creator<FreeActivity> CREATOR = new Creator<FreeActivity>() {
        @Override
        public FreeActivity createFromParcel(Parcel in) {
            return new FreeActivity(in);
        }

        @Override
        public FreeActivity[] newArray(int size) {
            return new FreeActivity[size];
        }
    };
    public int id;
    public int groupId;
    public String name;
    public String imageUrl;
    public String colorHex;

    public FreeActivity() {

    }

    public int compareTo(String descripcion) {
        return (AppUtils.normalize(getName()).compareToIgnoreCase(AppUtils.normalize(descripcion)));
    }

    /**
     * Null when neither colour key held a usable value.
     */
    public String getColorHex() {
        return this.colorHex;
    }

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Converts imageUrl through AppUtils.toBitmap on every call, and this class keeps no copy of
     * the result.
     */
    public Bitmap loadBitmap() {
        return AppUtils.toBitmap(imageUrl);
    }

    public String getName() {
        return name;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(colorHex);
    }

    /**
     * The two int keys and "nombre" are required. A JSONException is printed and leaves every
     * field after the failing key unset.
     */
    public FreeActivity(JSONObject json) {
        try {
            this.id = json.getInt("idActividadLibre");
            this.groupId = json.getInt("idAgrupacion");
            this.name = json.getString("nombre");
            // Optional strings stay null when absent, empty or the text "null", e.g. "imagen":
            // "NULL" leaves imageUrl null.
            if (json.has("imagen") && !TextUtils.isEmpty(json.getString("imagen")) && !json.getString("imagen").equalsIgnoreCase("null")) {
                this.imageUrl = json.getString("imagen");
            }
            if (json.has("colorHex") && !TextUtils.isEmpty(json.getString("colorHex")) && !json.getString("colorHex").equalsIgnoreCase("null")) {
                this.colorHex = json.getString("colorHex");
            }

            // Both spellings of the key are checked. When both hold a usable value, "ColorHex"
            // wins because it is read last.
            if (json.has("ColorHex") && !TextUtils.isEmpty(json.getString("ColorHex")) && !json.getString("ColorHex").equalsIgnoreCase("null")) {
                this.colorHex = json.getString("ColorHex");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads in the same order writeToParcel writes: id, groupId, name, imageUrl, colorHex.
     */
    protected FreeActivity(Parcel in) {
        this.id = in.readInt();
        this.groupId = in.readInt();
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.colorHex = in.readString();
    }
}
