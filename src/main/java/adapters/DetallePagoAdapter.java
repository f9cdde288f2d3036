/*
 * Turns one ProductInfo into receipt rows. The list's shape comes entirely from the rowTypes array
 * the caller builds: getItemViewType and getItemCount read it. onBindViewHolder finds each row's
 * data by subtracting the rows that come before it. All rows share one layout, so the view type
 * only steers binding.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import app.model.InfoRecord;
import app.model.LabelValue;
import app.model.ProductInfo;

/**
 * The rows of a receipt, one type each in rowTypes: 0 header, 1 concept, 2 concepts footer (base
 * total), 3 VAT line, 4 total. The progress bar goes when the total row is shown.
 */
public class DetallePagoAdapter extends RecyclerView.Adapter<DetallePagoAdapter.Holder> {
    private final ProductInfo info;
    /**
     * Must be ordered as header, one row per concept, footer, one row per VAT line, then total.
     * Otherwise the index arithmetic in onBindViewHolder picks the wrong entry or runs past a
     * list.
     */
    private final int[] rowTypes;
    private final ProgressBar progressBar;

    public DetallePagoAdapter(ProductInfo info, int[] rowTypes, ProgressBar progressBar) {
        this.info = info;
        this.rowTypes = rowTypes;
        this.progressBar = progressBar;
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes[position];
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detalle_pago, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Context c = holder.itemView.getContext();
        switch (rowTypes[position]) {
            case 0:
                holder.etiqueta.setText(c.getString(R.string.pago_recibo) + " " + info.receiptNumber + "\n" + info.receiptDate);
                holder.valor.setText(c.getString(R.string.pago_cliente) + " " + info.clientCode);
                break;
            case 1:
                // The header takes position 0, so concept i sits at position i + 1.
                LabelValue concepto = info.concepts.get(position - 1);
                holder.etiqueta.setText(concepto.label);
                holder.valor.setText(concepto.value + "€");
                break;
            case 2:
                holder.etiqueta.setText(R.string.pago_base_imponible);
                holder.valor.setText(String.format("%.02f", info.baseTotal) + "€");
                break;
            case 3:
                // Skips the header, the concepts and the footer. With two concepts and one VAT
                // line, rowTypes is {0,1,1,2,3,4}, and position 4 reads vatLines index 4 - 2 - 2 =
                // 0.
                InfoRecord iva = info.vatLines.get(position - info.concepts.size() - 2);
                holder.etiqueta.setText(c.getString(R.string.pago_iva) + " " + iva.rate + "% (" + iva.base + "€)");
                holder.valor.setText(iva.vatAmount + "€");
                break;
            // Any type outside 0 to 3 is bound as the total. String.format without a locale uses
            // the device's, so the decimal separator may be a comma.
            default:
                holder.etiqueta.setText(R.string.pago_total);
                holder.valor.setText(String.format("%.02f", info.grandTotal) + "€");
                // Runs only when the total row is bound, which happens once it scrolls into view.
                progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return rowTypes.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView etiqueta, valor;

        Holder(View v) {
            super(v);
            etiqueta = v.findViewById(R.id.etiqueta);
            valor = v.findViewById(R.id.valor);
        }
    }
}
