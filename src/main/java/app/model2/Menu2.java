/*
 * A Parcelable menu made of a title and MenuItem2 entries. writeToParcel writes the title and then
 * the list, and readFromParcel reads them back in that order, rebuilding each item through
 * MenuItem2's class loader.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Menu2 implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        public Menu2 createFromParcel(Parcel in) {
            return new Menu2(in);
        }

        public Menu2[] newArray(int size) {
            return new Menu2[size];
        }
    };
    public String title;
    public List<MenuItem2> items;

    /**
     * Leaves title and items null until they are set or read from a Parcel.
     */
    public Menu2() {

    }

    public void readFromParcel(Parcel in) {
        this.title = in.readString();
        // Reads into a new list, replacing any items set before this call.
        this.items = new ArrayList<>();
        in.readList(items, MenuItem2.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // writeList records each element's class along with its data, and readList resolves that
        // class through the MenuItem2 class loader passed in readFromParcel.
        dest.writeList(items);
    }

    public Menu2(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Static nested class, so readList can recreate its instances through CREATOR.
     */
    public static class MenuItem2 implements Parcelable {
        public int id;
        public String name;

        public static final Creator CREATOR = new Parcelable.Creator() {
            public MenuItem2 createFromParcel(Parcel in) {
                return new MenuItem2(in);
            }

            public MenuItem2[] newArray(int size) {
                return new MenuItem2[size];
            }
        };

        public MenuItem2() {
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
        }

        /**
         * Reads id and then name, which matches writeToParcel; each list element in Menu2 depends
         * on this pairing.
         */
        public MenuItem2(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }
    }
}
