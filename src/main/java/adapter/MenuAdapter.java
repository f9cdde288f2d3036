/*
 * Binds a list of MenuItem2 entries to a grid, reusing any row view it is given. Each bind sets
 * the image, the title and the title's colour from AppConfig's shared configuration. It also
 * attaches a click listener that passes the item's target to openSection, which maps the target to
 * an Intent and starts that activity from the adapter's context.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.QR.QRCodeEntradas;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.WebViewActivity;
import com.psapp_gaia.R;

import java.util.List;

import app.config.AppConfig;
import app.model.MenuItem2;

/**
 * The main menu grid: each item shows the drawable named by its imageName and its title, and a tap
 * opens the section its target names (MiCuenta, ClasesColectivas, Reservas, Credito, QR) or, for a
 * web address, that page in WebViewActivity.
 */
public class MenuAdapter extends BaseAdapter {
	Context context;
	List<MenuItem2> items;

	public MenuAdapter(Context context, List<MenuItem2> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view still holds the previous item's image and listener, and the lines below
		// overwrite both for this item.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
		// Final so the click listener below captures this item. getIdentifier gives 0 for a name
		// with no drawable, and an id of 0 leaves the image empty.
		final MenuItem2 item = items.get(position);

		// The items MenuCenterActivity adds itself have no image.
		int imageId = item.imageName == null ? 0 : context.getResources().getIdentifier(item.imageName, "drawable", context.getPackageName());
		((ImageView) convertView.findViewById(R.id.imagenMenu)).setImageResource(imageId);
		TextView title = convertView.findViewById(R.id.tituloMenu);
		title.setText(item.title);
		title.setTextColor(AppConfig.configuration.getTextColor());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSection(item.target);
			}
		});
		return convertView;
	}

	private void openSection(String section) {
		Intent intent;
		// Any target starting with "http", https included, opens WebViewActivity with the address
		// in the "ir" extra. The other names must match exactly, case included.
		if (section.startsWith("http")) {
			intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("ir", section);
		} else if (section.equals("ClasesColectivas")) {
			intent = new Intent(context, ActividadesColectivasActivityGeneral.class);
		} else if (section.equals("MiCuenta")) {
			intent = new Intent(context, MiCuentaActivity.class);
		} else if (section.equals("Reservas")) {
			intent = new Intent(context, ReservasActivity.class);
		} else if (section.equals("Credito")) {
			intent = new Intent(context, CreditoActivity.class);
		} else if (section.equals("QR")) {
			intent = new Intent(context, QRCodeEntradas.class);
		} else {
			// An unknown target does nothing: no activity starts and no error is shown.
			return;
		}
		context.startActivity(intent);
	}
}
