/*
 * Holds one category that is parsed from a JSON object or restored from a Parcel. writeToParcel
 * writes groupId, name, color and imageUrl in the same order the Parcel constructor reads them.
 * compareTo matches the name against a plain string after AppUtils.normalize, ignoring case,
 * instead of comparing two categories.
 */
package app.model2;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppUtils;

public class Category implements Comparable<String>, Parcelable {

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
    public String name;
    public int groupId;
    public String color;
    public String imageUrl;

    public Category() {

    }

    public int compareTo(String descripcion) {
        return (AppUtils.normalize(getName()).compareToIgnoreCase(AppUtils.normalize(descripcion)));
    }

    public String getColor() {
        return this.color;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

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
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(imageUrl);
    }

    /**
     * A JSONException is only printed. A missing "nombre" leaves every field at its default, and a
     * missing "idAgrupacion" keeps the name but leaves groupId 0.
     */
    public Category(JSONObject json) {
        try {
            this.name = json.getString("nombre");
            this.groupId = json.getInt("idAgrupacion");
            if (json.has("color")) {
                this.color = json.getString("color");
            }
            // imageUrl stays null when the key is absent, empty, or the text "null" in any case.
            if (json.has("imagen") && !TextUtils.isEmpty(json.getString("imagen")) && !json.getString("imagen").equalsIgnoreCase("null")) {
                this.imageUrl = json.getString("imagen");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the order writeToParcel writes, so changing one side alone shifts every later
     * field.
     */
    protected Category(Parcel in) {
        this.groupId = in.readInt();
        this.name = in.readString();
        this.color = in.readString();
        this.imageUrl = in.readString();
    }
}
