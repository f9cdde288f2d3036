/*
 * Lists QrTicket entries, binding name, date and sessions as text. The row and its button share
 * one listener. It starts VerQR with the ticket's JSON under "QRItem" and its name under "Nombre",
 * so either tap opens the same screen.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.QR.VerQR;
import com.psapp_gaia.R;

import java.util.List;

import app.model.QrTicket;

/**
 * The tickets of one section of the QR screen; a tap on a row opens its QR (VerQR).
 */
public class EntradasAdapter extends RecyclerView.Adapter<EntradasAdapter.ViewHolder> {
	private final Context context;
	private final List<QrTicket> tickets;

	public EntradasAdapter(Context context, List<QrTicket> tickets) {
		this.context = context;
		this.tickets = tickets;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_entrada, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Final so the listener built below captures this row's ticket. A reused holder gets a new
		// listener on every bind.
		final QrTicket ticket = tickets.get(position);
		holder.nombre.setText(ticket.nombre);
		holder.fecha.setText(ticket.fecha);
		holder.sesiones.setText(ticket.sesiones);
		View.OnClickListener open = v -> {
			Intent intent = new Intent(context, VerQR.class);
			intent.putExtra("QRItem", ticket.json);
			intent.putExtra("Nombre", ticket.nombre);
			// The context may be the application's, which needs a new task to start a screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		};
		// Both views get the listener, since the button handles its own taps and does not pass
		// them on to the row.
		holder.itemView.setOnClickListener(open);
		holder.verQR.setOnClickListener(open);
	}

	@Override
	public int getItemCount() {
		return tickets.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView nombre;
		final TextView fecha;
		final TextView sesiones;
		final Button verQR;

		ViewHolder(View view) {
			super(view);
			nombre = view.findViewById(R.id.nombreQR);
			fecha = view.findViewById(R.id.fechaQR);
			sesiones = view.findViewById(R.id.sesionesQR);
			verQR = view.findViewById(R.id.btnVerQR);
		}
	}
}
