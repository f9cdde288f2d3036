/*
 * Holds reservation data: zone, activity, requested date and time, balances, accepted payment
 * methods, item groups and supplements. Only some fields survive a Parcel round trip.
 * getSupplementsForGroup turns the Supplement entries of one group into SupplementItem copies.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Reservation implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };
    public int id;
    public int zoneId;
    public String zoneName;
    public String activityName;
    public String footer;
    public String desiredDateTime;
    public float bonusSessions;
    public float creditAmount;
    public float quotaSessions;
    public boolean allowsPendingPayment;
    public boolean allowsPaypal;
    public boolean allowsCardPayment;
    public boolean allowsBonusPayment;
    public boolean allowsQuotaPayment;
    public List<ItemGroup> groups;
    public List<SupplementItem> supplements;

    public Reservation() {
        this.groups = new ArrayList<>();
        this.supplements = new ArrayList<>();
    }


    /**
     * groupIndex is a list index, not an ItemGroup id; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public List<SupplementItem> getSupplementsForGroup(int groupIndex) {
        // Because get throws on a bad index, the null check below only catches a null element
        // stored in the list.
        ItemGroup g = groups.get(groupIndex);
        List<SupplementItem> supplements = new ArrayList<>();
        if (g != null) {
            if (g.supplements.size() > 0) {
                for (Supplement s : g.supplements) {
                    // Each copy carries id, mandatory, price and name. A group with no supplements
                    // yields an empty list.
                    SupplementItem i = new SupplementItem();
                    i.id = s.id;
                    i.mandatory = s.mandatory;
                    i.price = s.price;
                    i.name = s.name;
                    supplements.add(i);
                }
            }
        }
        return supplements;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only id, zoneId and three strings are written; prices, flags and lists are not parcelled.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.zoneId);
        dest.writeString(zoneName);
        dest.writeString(desiredDateTime);
        dest.writeString(activityName);
    }

    /**
     * Calls this() first, so groups and supplements are empty lists after unparcelling. It then
     * reads zoneName, desiredDateTime and activityName in the order writeToParcel writes them.
     */
    public Reservation(Parcel in) {
        this();
        this.id = in.readInt();
        this.zoneId = in.readInt();
        this.zoneName = in.readString();
        this.desiredDateTime = in.readString();
        this.activityName = in.readString();
    }
}
