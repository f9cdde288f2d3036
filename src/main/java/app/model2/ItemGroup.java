/*
 * Plain holder for one reservation group's duration, price, session counts and supplements;
 * supplements starts as an empty list.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    public int duration;
    public List<Supplement> supplements;
    public float price;
    public float sessions;
    public float quotaSessions;

    public ItemGroup() {
        supplements = new ArrayList<>();
    }
}
