package app.model;

/**
 * One VAT line of a receipt: rate, base, VAT amount and subtotal.
 */
public class InfoRecord {
    public String rate;
    public String base;
    public String vatAmount;
    public String subtotal;
}
