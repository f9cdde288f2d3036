/*
 * Plain copy of a Supplement's id, name, price and mandatory flag, filled by
 * Reservation.getSupplementsForGroup.
 */
package app.model2;

public class SupplementItem {
    public int id;
    public String name;
    public float price;
    public boolean mandatory;
}
