/*
 * Binds a flat list of Plaza cells, one per grid position, to one TextView each. The grid's shape
 * comes from the RecyclerView's layout manager and the list's order. Colours come from AppConfig's
 * configuration. Taps go to whichever OnPlazaClickListener was set through
 * setOnPlazaClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import java.util.List;

import app.config.AppConfig;
import app.entity.Plaza;

/**
 * The seat grid, row by row: a free seat in the centre's colour, a reserved one in grey, an empty
 * cell shows nothing. Tapping a seat hands it to the OnPlazaClickListener.
 */
public class PlazaGridAdapter extends RecyclerView.Adapter<PlazaGridAdapter.PlazaViewHolder> {
	public interface OnPlazaClickListener {
		void onPlazaClick(Plaza plaza);
	}

	Context context;
	List<Plaza> plazas;
	OnPlazaClickListener listener;

	public PlazaGridAdapter(Context context, List<Plaza> plazas, int columnas, int filas, int installationId) {
		this.context = context;
		this.plazas = plazas;
	}

	/**
	 * Must be called before the first tap on a seat, since the click handler calls the listener
	 * directly.
	 */
	public void setOnPlazaClickListener(OnPlazaClickListener listener) {
		this.listener = listener;
	}

	@Override
	public PlazaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PlazaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_plaza, parent, false));
	}

	@Override
	public void onBindViewHolder(PlazaViewHolder holder, int position) {
		final Plaza plaza = plazas.get(position);
		// A cell with no name is an empty slot. INVISIBLE keeps its space in the grid, and
		// removing the listener stops a reused view from keeping a previous seat's click.
		if (plaza.getName() == null) {
			holder.name.setVisibility(View.INVISIBLE);
			holder.name.setOnClickListener(null);
			return;
		}
		holder.name.setVisibility(View.VISIBLE);
		holder.name.setText(plaza.getName());
		holder.name.setBackgroundColor(plaza.isReserved() ? Color.GRAY : AppConfig.configuration.getPrimaryColor());
		holder.name.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		// Reserved seats get the listener too; the grey background is the only difference.
		holder.name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlazaClick(plaza);
			}
		});
	}

	@Override
	public int getItemCount() {
		return plazas.size();
	}

	static class PlazaViewHolder extends RecyclerView.ViewHolder {
		TextView name;

		PlazaViewHolder(View view) {
			super(view);
			name = view.findViewById(R.id.nombrePlaza);
		}
	}
}
