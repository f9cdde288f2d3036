/*
 * Lists the person's active reservations, each row showing the activity, then the date and time
 * with the zone. The list starts from the Bundle given to newInstance, but setReservas can replace
 * it later, even before the view exists. The adapter works on its own copy of the list. onAttach
 * requires the host to implement both interfaces: a tap reports the adapter's item with action 0,
 * and every onResume asks for the new-reservation button.
 */
package app.reservas.confirmar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.psapp_gaia.R;

import entidades.ReservaActiva;

import java.util.ArrayList;

/**
 * The person's active reservations; a tap asks the activity to open one (action 0).
 */
public class ReservasListFragment extends Fragment {

    private static final String RESERVAS = "reservas";

    public interface ReservasListListener {
        void onReservaSelected(ReservaActiva reserva, int action);
    }

    /**
     * Told whenever the list is on screen again, so the new-reservation button comes back.
     */
    public interface ReservasListCallback {
        void showNuevoButton(int action);
    }

    private ArrayList<ReservaActiva> reservas;
    private ArrayAdapter<ReservaActiva> adapter;
    private ReservasListListener listener;
    private ReservasListCallback callback;

    public static ReservasListFragment newInstance(ArrayList<ReservaActiva> reservas) {
        ReservasListFragment fragment = new ReservasListFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESERVAS, reservas);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a list passed to setReservas before onCreate from being overwritten
        // by the original arguments.
        if (reservas == null)
            reservas = (ArrayList<ReservaActiva>) getArguments().getSerializable(RESERVAS);
    }

    /**
     * Before the view exists, only the field changes and onCreateView picks it up. Afterwards, the
     * adapter's contents are swapped, and addAll makes the list redraw.
     */
    public void setReservas(ArrayList<ReservaActiva> reservas) {
        this.reservas = reservas;
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(reservas);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ReservasListListener) context;
        // The host must implement both interfaces, or one of these casts throws
        // ClassCastException.
        callback = (ReservasListCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reservas_list, container, false);
        ListView lista = v.findViewById(R.id.listaReservas);
        // The adapter gets a copy. If it shared the list passed to setReservas, adapter.clear
        // would empty that list before addAll could read it.
        adapter = new ArrayAdapter<ReservaActiva>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(reservas)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates simple_list_item_2 and writes the item's toString into
                // text1. Both texts are then replaced, and fechaHora needs at least 16 characters.
                View row = super.getView(position, convertView, parent);
                ReservaActiva r = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(r.actividad);
                ((TextView) row.findViewById(android.R.id.text2)).setText(r.fechaHora.replace("T", " ").substring(0, 16) + " - " + r.zona);
                return row;
            }
        };
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, since its copy is what the list shows after
                // setReservas.
                listener.onReservaSelected(adapter.getItem(position), 0);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, so the button is restored whenever the list is
        // visible again.
        callback.showNuevoButton(0);
    }
}
