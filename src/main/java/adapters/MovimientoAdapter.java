/*
 * Shows AccountMovement entries one per row, inflating item_movimiento through the given context.
 * Each stored date is rearranged for display.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import app.model.AccountMovement;

import java.util.List;

/**
 * The credit account's movements of one month: date (dd/MM/yyyy), concept and amount.
 */
public class MovimientoAdapter extends RecyclerView.Adapter<MovimientoAdapter.Holder> {
    private final Context context;
    private final List<AccountMovement> movimientos;

    public MovimientoAdapter(Context context, List<AccountMovement> movimientos) {
        this.context = context;
        this.movimientos = movimientos;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_movimiento, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AccountMovement m = movimientos.get(position);
        // Needs a date of at least ten characters laid out as yyyy-MM-dd. The pieces are reordered
        // to dd/MM/yyyy and anything after them, such as a time, is dropped. A shorter string
        // throws.
        holder.fecha.setText(m.date.substring(8, 10) + "/" + m.date.substring(5, 7) + "/" + m.date.substring(0, 4));
        holder.concepto.setText(m.concept);
        // Two decimals, formatted in the device's default locale.
        holder.importe.setText(String.format("%.02f", m.amount) + "€");
    }

    @Override
    public int getItemCount() {
        return movimientos.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView fecha, concepto, importe;

        Holder(View v) {
            super(v);
            fecha = v.findViewById(R.id.fecha);
            concepto = v.findViewById(R.id.concepto);
            importe = v.findViewById(R.id.importe);
        }
    }
}
