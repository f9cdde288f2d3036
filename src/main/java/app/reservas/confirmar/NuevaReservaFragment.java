/*
 * Collects the activity and the day for a new reservation, then hands the host a timetable request
 * URL. The activity spinner drives the day spinner: each choice rebuilds the shared dias list,
 * whose yyyy-MM-dd values sit at the same positions as the spinner's readable labels. The button
 * builds the GetHorariosXActividadYFecha request, signed with a centre-scoped secret key, and
 * calls onHorariosRequested. The host must implement NuevaReservaListener, or the cast on attach
 * throws.
 */
package app.reservas.confirmar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.alralia.gestores.SecretKeyProvider;
import com.psapp_gaia.R;

import app.config.AppConfig;
import entidades.ActividadAReservar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * First step of a new reservation: the activity and the day, then the activity loads that day's
 * time slots.
 */
public class NuevaReservaFragment extends Fragment {

    private static final String ACTIVIDADES = "actividades";

    /**
     * The activity also hears when the form is closed (HorariosBackListener).
     */
    public interface NuevaReservaListener extends HorariosFragment.HorariosBackListener {
        /**
         * fechaHora is the chosen day (yyyy-MM-dd); idZona 0 means any zone.
         */
        void onHorariosRequested(String url, String fechaHora, int idActividad, int idZona);
    }

    private ArrayList<ActividadAReservar> actividades;
    private NuevaReservaListener listener;
    private Spinner actividadesSp;
    private Spinner diasSp;
    /**
     * Holds the request values of the days, at the same positions as the labels in diasSp.
     * mostrarDias clears and refills it on each change of activity.
     */
    private final ArrayList<String> dias = new ArrayList<>();

    public static NuevaReservaFragment newInstance(ArrayList<ActividadAReservar> actividades) {
        NuevaReservaFragment fragment = new NuevaReservaFragment();
        Bundle args = new Bundle();
        args.putSerializable(ACTIVIDADES, actividades);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activities are read in onCreate so they are ready before onCreateView fills the
        // spinners.
        actividades = (ArrayList<ActividadAReservar>) getArguments().getSerializable(ACTIVIDADES);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (NuevaReservaListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nueva_reserva, container, false);
        actividadesSp = v.findViewById(R.id.actividadesSp);
        diasSp = v.findViewById(R.id.diasSp);

        ArrayList<String> nombres = new ArrayList<>();
        for (ActividadAReservar a : actividades)
            nombres.add(a.nombre);
        actividadesSp.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, nombres));
        actividadesSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new activity rebuilds the days from its own diasAntelacion, so the day
                // choice resets.
                mostrarDias(actividades.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fills the days for the first activity at once, so the day spinner has entries before any
        // selection event. With no activities, both spinners stay empty.
        if (!actividades.isEmpty())
            mostrarDias(actividades.get(0));

        Button button = v.findViewById(R.id.button);
        button.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        button.setTextColor(AppConfig.configuration.getPrimaryTextColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no activities, the spinner has no selection and reports -1
                // (INVALID_POSITION), so the click is ignored.
                if (actividadesSp.getSelectedItemPosition() < 0)
                    return;
                ActividadAReservar a = actividades.get(actividadesSp.getSelectedItemPosition());
                // This index is valid because dias and the day spinner's adapter were built
                // together by mostrarDias.
                String fecha = dias.get(diasSp.getSelectedItemPosition());
                SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, requireContext());
                // The query carries the installation, the activity id, the chosen yyyy-MM-dd day
                // and the secret key for that installation.
                String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetHorariosXActividadYFecha?idInstalacion=" + AppConfig.installationId + "&idActividad=" + a.id + "&fecha=" + fecha + "&secretKey=" + skp.getSecretKey(AppConfig.installationId);
                listener.onHorariosRequested(url, fecha, a.id, 0);
            }
        });
        return v;
    }

    /**
     * Today and the next diasAntelacion days.
     */
    private void mostrarDias(ActividadAReservar actividad) {
        // Without a Locale, SimpleDateFormat uses the device default, so the weekday names in the
        // labels follow the device language.
        SimpleDateFormat valor = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat texto = new SimpleDateFormat("EEEE dd/MM/yyyy");
        ArrayList<String> textos = new ArrayList<>();
        dias.clear();
        Calendar cal = Calendar.getInstance();
        // The bound is inclusive: diasAntelacion 2 gives three days (today, tomorrow and the day
        // after), and 0 gives today only.
        for (int i = 0; i <= actividad.diasAntelacion; i++) {
            dias.add(valor.format(cal.getTime()));
            textos.add(texto.format(cal.getTime()));
            // Calendar.add rolls over month and year, so the last day of a month is followed by
            // the first of the next.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        diasSp.setAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, textos));
    }

    /**
     * Leaving the form for the list (nothing left on the back stack) brings the new-reservation
     * button back, also when there is no list to show.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getParentFragmentManager().getBackStackEntryCount() == 0)
            listener.showNuevoButton(0);
    }
}
