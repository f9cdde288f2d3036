package app.model;

import java.util.List;

/**
 * A paid receipt as DetallesPagoActivity fills it: concepts (label, base), VAT lines, and the totals
 * of base, VAT and base plus VAT.
 */
public class ProductInfo {
    public int invoiceId;
    public String receiptNumber;
    public String receiptDate;
    public String clientCode;
    public List<LabelValue> concepts;
    public List<InfoRecord> vatLines;
    public float baseTotal;
    public float grandTotal;
    public float vatTotal;
}
