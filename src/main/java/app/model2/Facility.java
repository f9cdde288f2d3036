/*
 * Holds a facility's id, name and image URL, built from JSON or from a Parcel. writeToParcel
 * writes id, name and imageUrl in the order the Parcel constructor reads them. compareTo compares
 * the normalized name to a plain string, ignoring case.
 */
package app.model2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppUtils;

public class Facility implements Comparable<String>, Parcelable {

    public static final Creator<Facility> CREATOR = new Creator<Facility>() {
        @Override
        public Facility createFromParcel(Parcel in) {
            return new Facility(in);
        }

        @Override
        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };
    public int id;
    public String name;
    public String imageUrl;

    public Facility() {
    }

    public int compareTo(String descripcion) {
        return (AppUtils.normalize(getName()).compareToIgnoreCase(AppUtils.normalize(descripcion)));
    }

    public Bitmap loadBitmap() {
        return AppUtils.toBitmap(imageUrl);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return this.name;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
    }

    protected Facility(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.imageUrl = in.readString();
    }

    /**
     * All three keys are required and none is filtered. Because name is read first, a missing
     * "idInstalacion" keeps the name but leaves id 0 and imageUrl null once the stack trace is
     * printed.
     */
    public Facility(JSONObject json) {
        try {
            this.name = json.getString("nomInstalacion");
            this.id = json.getInt("idInstalacion");
            this.imageUrl = json.getString("imagen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
