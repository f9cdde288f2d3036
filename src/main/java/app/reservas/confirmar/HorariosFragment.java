/*
 * Shows the free slots of one activity on one day as a flat list. Each Menu2 hour is expanded into
 * one row per zone. Each row is paired by index with a Reservation already holding the activity
 * id, the date and time, and the zone. The arguments travel in the Bundle built by newInstance.
 * The host must implement HorariosListener, and a tap passes it the matching Reservation with
 * action 0.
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

import androidx.fragment.app.Fragment;

import com.psapp_gaia.R;

import app.model2.Menu2;
import app.model2.Reservation;

import java.util.ArrayList;
import java.util.List;

/**
 * The free time slots of one activity on one day, a row per slot and zone (Menu2 title = hour,
 * items = zones). A tap hands the choice to the activity.
 */
public class HorariosFragment extends Fragment {

    private static final String HORARIOS = "horarios";
    private static final String FECHA_HORA = "fechaHora";
    private static final String ID_ACTIVIDAD = "idActividad";

    public interface HorariosListener {
        /**
         * actividad.id is the activity, desiredDateTime the date and time (yyyy-MM-ddTHH:mm:ss),
         * zoneId the zone id and zoneName the zone's name.
         */
        void onActividadSelected(Reservation actividad, int action);
    }

    /**
     * Told when the booking form is left for the list.
     */
    public interface HorariosBackListener {
        void showNuevoButton(int action);
    }

    private HorariosListener listener;

    public static HorariosFragment newInstance(List<Menu2> horarios, String fechaHora, int idActividad) {
        HorariosFragment fragment = new HorariosFragment();
        Bundle args = new Bundle();
        // putParcelableArrayList needs an ArrayList of Parcelable items, so the list is copied
        // into one and Menu2 must be Parcelable.
        args.putParcelableArrayList(HORARIOS, new ArrayList<>(horarios));
        args.putString(FECHA_HORA, fechaHora);
        args.putInt(ID_ACTIVIDAD, idActividad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement HorariosListener, or this cast throws
        // ClassCastException on attach.
        listener = (HorariosListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_horarios, container, false);
        final String fecha = getArguments().getString(FECHA_HORA);
        final int idActividad = getArguments().getInt(ID_ACTIVIDAD);
        List<Menu2> horarios = getArguments().getParcelableArrayList(HORARIOS);

        // opciones and textos grow in step, so a list position picks both the shown text and its
        // Reservation.
        final List<Reservation> opciones = new ArrayList<>();
        List<String> textos = new ArrayList<>();
        for (Menu2 hora : horarios) {
            for (Menu2.MenuItem2 zona : hora.items) {
                Reservation r = new Reservation();
                r.id = idActividad;
                // The hour title is joined to the yyyy-MM-dd day with a seconds suffix: the hour
                // 09:30 on day yyyy-MM-dd gives yyyy-MM-ddT09:30:00.
                r.desiredDateTime = fecha + "T" + hora.title + ":00";
                r.zoneId = zona.id;
                r.zoneName = zona.name;
                opciones.add(r);
                textos.add(hora.title + " - " + zona.name);
            }
        }

        ListView lista = v.findViewById(R.id.listaHorarios);
        // When no hour has a zone, the list stays empty and the noHorarios view shows instead.
        lista.setEmptyView(v.findViewById(R.id.noHorarios));
        lista.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, textos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onActividadSelected(opciones.get(position), 0);
            }
        });
        return v;
    }
}
