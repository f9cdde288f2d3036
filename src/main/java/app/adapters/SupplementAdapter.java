/*
 * Keeps the user's optional choices in elegidos, while mandatory items are known from their flag.
 * getSelectedItems merges the two in list order. Each checkbox change updates elegidos and, when a
 * Listener is set, sends it the new selection.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import app.model2.SupplementItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The supplements of a reservation, one checkbox each. Mandatory ones are ticked and can't be
 * unticked, so they are always among the selected items.
 */
public class SupplementAdapter extends RecyclerView.Adapter<SupplementAdapter.ViewHolder> {

    public interface Listener {
        void onListaActualizada(List<SupplementItem> lista);
    }

    private final Context context;
    private final List<SupplementItem> items;
    /**
     * Only optional items get in here, because mandatory checkboxes are disabled. Membership is
     * tested with contains, so it relies on the items' equals.
     */
    private final List<SupplementItem> elegidos = new ArrayList<>();
    private Listener listener;

    public SupplementAdapter(Context context, List<SupplementItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<SupplementItem> getSelectedItems() {
        List<SupplementItem> selected = new ArrayList<>();
        for (SupplementItem item : items) {
            // Walking items rather than elegidos gives the selection in list order, not tap order.
            if (item.mandatory || elegidos.contains(item))
                selected.add(item);
        }
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_suplemento, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SupplementItem item = items.get(position);
        // Removed before setChecked; otherwise restoring a reused box's state would fire the
        // previous item's listener and add or remove the wrong entry.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(String.format("%s (%.2f \u20ac)", item.name, item.price));
        holder.check.setChecked(item.mandatory || elegidos.contains(item));
        holder.check.setEnabled(!item.mandatory);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The callback fires only when the state changes, so a tick adds the item once and
                // an untick removes that entry.
                if (checked)
                    elegidos.add(item);
                else
                    elegidos.remove(item);
                // Optional: without a listener, callers read getSelectedItems themselves.
                if (listener != null)
                    listener.onListaActualizada(getSelectedItems());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;

        ViewHolder(View v) {
            super(v);
            check = v.findViewById(R.id.suplemento);
        }
    }
}
