package app.model2;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts with an empty supplement list so callers can add without a null check.
 */
public class ItemGroup {
    public int id;
    public List<Supplement> supplements;
    public float positionX;
    public float positionY;
    public float scale;

    public ItemGroup() {
        supplements = new ArrayList<>();
    }
}
