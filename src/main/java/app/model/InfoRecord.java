package app.model;

/**
 * One VAT line of a receipt: title = rate, subtitle = base, detail = VAT amount, extra = subtotal.
 */
public class InfoRecord {
    public String title;
    public String subtitle;
    public String detail;
    public String extra;
}
