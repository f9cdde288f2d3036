package app.model;

import java.util.List;

/**
 * A paid receipt as DetallesPagoActivity fills it: name = receipt number, description = date,
 * date = client code; sessions = concepts (label, base); categories = VAT lines; rating, weight and
 * score = the totals of base, VAT and base plus VAT.
 */
public class ProductInfo {
    public int typeId;
    public String name;
    public String description;
    public String date;
    public List<LabelValue> sessions;
    public List<InfoRecord> categories;
    public float rating;
    public float score;
    public float weight;
}
