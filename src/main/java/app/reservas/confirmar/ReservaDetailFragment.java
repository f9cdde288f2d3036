/*
 * Shows one ReservaActiva received through the Bundle of newInstance: the activity, the date and
 * time, the duration in minutes, the zone, and the amount in euros with the payment method. The
 * cancel button takes the configured primary colours. It only forwards the tap to the host's
 * anular; the fragment cancels nothing itself.
 */
package app.reservas.confirmar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.psapp_gaia.R;

import app.config.AppConfig;
import entidades.ReservaActiva;

/**
 * One reservation in full, with the button that cancels it.
 */
public class ReservaDetailFragment extends Fragment {

    private static final String RESERVA = "reserva";

    public interface ReservaDetailListener {
        /**
         * Receives the tapped button view, not the reservation.
         */
        void anular(View v);
    }

    private ReservaDetailListener listener;

    public static ReservaDetailFragment newInstance(ReservaActiva reserva) {
        ReservaDetailFragment fragment = new ReservaDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESERVA, reserva);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ReservaDetailListener, or this cast throws ClassCastException on
        // attach.
        listener = (ReservaDetailListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reserva_detail, container, false);
        // fechaHora must have at least 16 characters: yyyy-MM-ddTHH:mm:ss is shown as yyyy-MM-dd
        // HH:mm once T becomes a space and the seconds are cut off.
        ReservaActiva reserva = (ReservaActiva) getArguments().getSerializable(RESERVA);

        ((TextView) v.findViewById(R.id.actividad)).setText(reserva.actividad);
        ((TextView) v.findViewById(R.id.fecha)).setText(getString(R.string.Fecha) + ": " + reserva.fechaHora.replace("T", " ").substring(0, 16));
        ((TextView) v.findViewById(R.id.duracionTv)).setText(getString(R.string.Duracion) + " " + reserva.duracion + " min");
        ((TextView) v.findViewById(R.id.zona)).setText(getString(R.string.Zona) + ": " + reserva.zona);
        ((TextView) v.findViewById(R.id.precioTotalTv)).setText(reserva.importe + " \u20ac - " + reserva.formaPago);

        Button anular = v.findViewById(R.id.anularButton);
        anular.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        anular.setTextColor(AppConfig.configuration.getPrimaryTextColor());
        anular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.anular(view);
            }
        });
        return v;
    }
}
