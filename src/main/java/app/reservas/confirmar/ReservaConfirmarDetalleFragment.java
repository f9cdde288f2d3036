/*
 * Shows the details of one reservation passed in as a Parcelable and lets the user pick a duration
 * group, optional supplements and a payment method. onCreate reads the reservation, onCreateView
 * binds the views and fills the duration spinner, and mostrarDetalle redraws date, time, zone and
 * price for the chosen group on spinner changes and on every resume. The supplement adapter
 * reports selection changes back through onListaActualizada. The confirm button works out the
 * price and article list, asks for a payment method when needed, and solicitarPago hands a payment
 * URL to the host activity.
 */
package app.reservas.confirmar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.SecretKeyProvider;

import app.adapters.SupplementAdapter;
import app.config.AppConfig;
import app.model.PaymentEndpoints;
import app.model2.ItemGroup;
import app.model2.Reservation;
import app.model2.SupplementItem;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReservaConfirmarDetalleFragment extends Fragment implements SupplementAdapter.Listener {

    /**
     * Bundle key under which newInstance stores the reservation and onCreate reads it back.
     */
    private static final String RESERVA_DETALLADA = "reservaDetallada";

    private Reservation reserva;
    private Spinner duracionSpinner;
    private TextView fechaTv;
    private TextView horaTv;
    private TextView zonaTv;
    private TextView actividadTv;
    private TextView precioTotalTv;
    private RecyclerView recyclerView;
    private SupplementAdapter reservaAdapter;
    /**
     * Last spinner position rendered; starting at -1 makes the spinner's first selection callback
     * always render, and repeated positions are skipped afterwards.
     */
    int selectedDuracionIndex =-1;

    /**
     * sdf parses the reservation start once its "T" separator is replaced by a space; the other
     * formats give weekday with day, month name, bare day and hour:minute, all in the default
     * locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat sdfc = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
    SimpleDateFormat df2 = new SimpleDateFormat("dd");
    SimpleDateFormat timef = new SimpleDateFormat("HH:mm");
    /**
     * Host activity, set in onAttach and cleared in onDetach, so payment URLs reach it only while
     * the fragment is attached.
     */
    private OnFragmentInteractionListener listener;

    public ReservaConfirmarDetalleFragment() {
        // Required public no-argument constructor
        NumberFormat.getNumberInstance();
    }

    /**
     * Stores the reservation in the arguments bundle so it survives fragment re-creation; onCreate
     * restores it before any view code reads reserva.
     */
    public static ReservaConfirmarDetalleFragment newInstance(Reservation reserva) {
        ReservaConfirmarDetalleFragment fragment = new ReservaConfirmarDetalleFragment();
        Bundle args = new Bundle();
        args.putParcelable(RESERVA_DETALLADA, reserva);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the spinner's current position on each resume; relies on onCreateView
        // having bound duracionSpinner and the other views first.
        reloadDetalle();
    }

    private void reloadDetalle() {
        mostrarDetalle(duracionSpinner.getSelectedItemPosition());
    }

    /**
     * Renders the group at posicion: date, start and end time, zone, activity, a new supplement
     * adapter and the total price. The end time is the start plus the group's duration in minutes,
     * e.g. start 18:00 with duration 90 gives "18:00 - 19:30".
     */
    private void mostrarDetalle(int posicion){

        Date fecha = null;
        Date dateFin = null;
        try {
            fecha = sdf.parse(reserva.desiredDateTime.replace("T", " "));
            dateFin = sdf.parse(reserva.desiredDateTime.replace("T", " "));
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFin);
            cal.add(Calendar.MINUTE, reserva.groups.get(posicion).duration);
            dateFin = cal.getTime();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Capitalises the first letter of the weekday and of the month and joins them with the
        // localised "de" string, e.g. "lunes, 05" becomes "Lunes, 05".
        String fecha1 = sdfc.format(fecha).substring(0,1).toUpperCase() + sdfc.format(fecha).substring(1);
        fecha1 = fecha1 + " " + getString(R.string.de) + " " + month_date.format(fecha).substring(0,1).toUpperCase() + month_date.format(fecha).substring(1);

        // For days below 10 every "0" character is removed; the day holds the only digits in the
        // text, so "Lunes, 05" becomes "Lunes, 5".
        if(Integer.parseInt(df2.format(fecha)) < 10){
            fecha1 = fecha1.replace("0","");
        }
        fechaTv.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + fecha1));


        String hora = "<b>" + getString(R.string.hora) + ":</b> " + timef.format(fecha) + " - " + timef.format(dateFin);
        horaTv.setText(Html.fromHtml(hora));
        zonaTv.setText(Html.fromHtml("<b>"+ getString(R.string.Zona) + ": </b>" + reserva.zoneName));
        actividadTv.setText(reserva.activityName);

        String[] duraciones = new String[reserva.groups.size()];
        // Price kept in cents while adding up
        int precioCent=0;
        // The base is the selected group's price in cents; a negative group price keeps the total
        // negative unless mandatory supplements lift it.
        if(reserva.groups.size() >0) {
            precioCent = (int)(precioCent + reserva.groups.get(posicion).price *100);
        }
        int i =0;
        // Builds labels like "60 min - 12.5€ - 4 sesiones"; the price part appears only for
        // non-negative prices, and quota sessions take precedence over bonus sessions. These
        // labels are read only by the negative-total branch below.
        for(ItemGroup grupo : reserva.groups){
            duraciones[i] = String.valueOf(grupo.duration) + " min";
            if(grupo.price >= 0) {
                duraciones[i]= duraciones[i]+ " - " + grupo.price + "\u20ac";
            }
            if(grupo.quotaSessions > 0){
                duraciones[i] = duraciones[i]+ " - " + String.valueOf(grupo.quotaSessions) + " sesiones";
            }
            else if(grupo.sessions > 0){
                duraciones[i] = duraciones[i]+ " - " + String.valueOf(grupo.sessions) + " sesiones";
            }
            i++;
        }

        // Only mandatory supplements are added here; optional ones are added later by
        // onListaActualizada when the adapter reports selections.
        for(SupplementItem suplemento:reserva.getSupplementsForGroup(posicion)){
            if(suplemento.mandatory){
                precioCent=(int)(precioCent + suplemento.price *100);
            }
        }

        // Example: group price 10.0 plus a mandatory 2.5 gives 1250 cents, so precio is 12.5 and
        // the view shows "12.50 €".
        double precio = precioCent / 100D;

        // A fresh adapter per call replaces the previous one, so selections made under another
        // duration are dropped; the click handler reads selected items from this field.
        reservaAdapter = new SupplementAdapter(requireContext(), reserva.getSupplementsForGroup(posicion));
        reservaAdapter.setListener(this);
        LLayoutWrapContentManager manager2 = new LLayoutWrapContentManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager2);
        recyclerView.setAdapter(reservaAdapter);


        if(precio >=0) {
            precioTotalTv.setText(String.format("%.2f \u20ac", precio));
        }
        else{
            // With a negative total the text after the first '-' of the label is shown, e.g. "60
            // min - 4 sesiones" shows " 4 sesiones".
            precioTotalTv.setText(duraciones[posicion].substring(duraciones[posicion].indexOf('-')+ 1));
        }
    }

    /**
     * Implemented by the host activity; receives the payment URL, the payment option code and a
     * location value, which solicitarPago passes as 1.
     */
    public interface OnFragmentInteractionListener {
        public void abrirUrlPago(String url, int tipoDePago, int location);
    }

    /**
     * Recomputes the total from the selected group's price, clamped at 0, plus every supplement in
     * lista; null shows the base price alone. Example: base 10.0 with supplements 2.5 and 1.0
     * gives 1350 cents, shown as "13.50€".
     */
    @Override
    public void onListaActualizada(List<SupplementItem> lista) {
        if (lista != null) {
            int precioCent = (int) (Math.max(reserva.groups.get(duracionSpinner.getSelectedItemPosition()).price, 0) * 100);

            for (SupplementItem d : lista) {
                precioCent = (int) (precioCent + d.price * 100);
            }
            float precioRedondeado = precioCent / 100f;
            precioTotalTv.setText(String.format("%.2f", precioRedondeado) + "\u20ac");
        } else {
            float precioRedondeado = Math.max(reserva.groups.get(duracionSpinner.getSelectedItemPosition()).price, 0);
            precioTotalTv.setText(String.format("%.2f", precioRedondeado) + "\u20ac");
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach (context);
        // The host must implement the listener; a failing cast is rethrown with a message naming
        // the context.
        try {
             listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException (context.toString () + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments reserva stays null while onCreateView reads reserva.groups, so the
        // fragment has to be made through newInstance.
        if (getArguments () != null) {
            reserva = getArguments ().getParcelable(RESERVA_DETALLADA);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =inflater.inflate(R.layout.fragment_reservas_confirmar_detalle, container, false);

        fechaTv = v.findViewById(R.id.fecha);
        horaTv = v.findViewById(R.id.hora);
        zonaTv = v.findViewById(R.id.zona);
        actividadTv = v.findViewById(R.id.actividad);
        precioTotalTv = v.findViewById(R.id.precioTotalTv);
        duracionSpinner = v.findViewById(R.id.duracionesSp);
        recyclerView = v.findViewById(R.id.recycler_view);

        // Accent, primary and primary-text colours come from the app-wide configuration.
        actividadTv.setTextColor(AppConfig.configuration.getAccentColor());
        (v.findViewById(R.id.button)).setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        ((Button) v.findViewById(R.id.button)).setTextColor(AppConfig.configuration.getPrimaryTextColor());


        int numDurations = reserva.groups.size();
        String[] duraciones = new String[numDurations];
        int i =0;
        for(ItemGroup grupo : reserva.groups){

            duraciones[i] = String.valueOf(grupo.duration) + " min";
            if(grupo.price >= 0) {
                duraciones[i]= duraciones[i]+ " - " + grupo.price + " \u20ac";
            }
            // Unlike the labels in mostrarDetalle, sessions appear here only when the reservation
            // itself has sessions of that kind left and the group has no supplements.
            if(grupo.quotaSessions > 0 && reserva.quotaSessions >0 && grupo.supplements.size() ==0){
                duraciones[i] = duraciones[i]+ " - " + String.valueOf(grupo.quotaSessions) + " sesiones";
            }
            else if(grupo.sessions >0 && reserva.bonusSessions >0 && grupo.supplements.size() ==0){
                duraciones[i] = duraciones[i]+ " - " + String.valueOf(grupo.sessions) + " sesiones";
            }
            i++;
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(requireContext(),  android.R.layout.simple_spinner_item, duraciones);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duracionSpinner.setAdapter(adapter2);

        duracionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips re-rendering when the spinner reports the position already shown.
                if(selectedDuracionIndex != i) {
                    mostrarDetalle(i);
                    selectedDuracionIndex = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // With a single group the spinner stays selected at position 0 but hidden, and that
        // group's duration is appended to the label's existing text instead.
        if(numDurations == 1){
            duracionSpinner.setVisibility(View.GONE);
            TextView duracionTv = v.findViewById(R.id.duracionTv);
            duracionTv.setText(String.format("%s %s min", duracionTv.getText(), reserva.groups.get(0).duration));
        }

        (v.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects the payment options the reservation allows, sums the group price and
                // the selected supplements, then either requests payment directly or asks for a
                // method.
                double precio=0;
                String duraciones =duracionSpinner.getSelectedItem().toString();
                List<String> opcionesPagoList=new ArrayList<>();
                boolean boolDeuda=false, boolCuota=false, boolBono=false;
                // Each flag is set when any group qualifies; sessions and quota sessions count
                // from 0, so a group with 0 sessions still sets its flag.
                for(ItemGroup grupo : reserva.groups){
                    if(grupo.price >=0){
                     boolDeuda=true;
                    }
                }
                for(ItemGroup grupo : reserva.groups){
                    if(grupo.sessions >=0){
                        boolBono =true;
                    }
                }
                for(ItemGroup grupo : reserva.groups){
                    if(grupo.quotaSessions >=0){
                        boolCuota=true;
                    }
                }
                // Monetary options are offered only if some group has a non-negative price; the
                // credit label also shows the available amount.
                if(boolDeuda){
                    if(reserva.allowsCardPayment) {
                        String tpv = getString(R.string.PagarTarjeta);
                        opcionesPagoList.add(tpv);
                    }
                    if(reserva.allowsPaypal) {
                        String paypal = getString(R.string.PagarPaypal);
                        opcionesPagoList.add(paypal);
                    }
                    if(reserva.creditAmount > 0) {
                        String credito = getString(R.string.PagarCredito) + reserva.creditAmount+ "\u20ac";
                        opcionesPagoList.add(credito);
                    }
                }
                // Quota sessions win over bonus sessions, so at most one of the two options is
                // offered.
                if(boolCuota && reserva.quotaSessions >0){
                    String cuota = getString(R.string.PagarCuota) + reserva.quotaSessions+ " " + getString(R.string.sesiones);
                    opcionesPagoList.add(cuota);
                }
                else if(boolBono && reserva.bonusSessions >0){
                    String bono = getString(R.string.PagarBonos) + reserva.bonusSessions + " " + getString(R.string.sesiones);
                    opcionesPagoList.add(bono);
                }
                // Pay-at-reception is added after the other options, so it ends the list.
                if(boolDeuda) {
                    if(reserva.allowsPendingPayment) {
                        String recepcion = getString(R.string.PagarRecepcion);
                        opcionesPagoList.add(recepcion);
                    }
                }
                String articulos="";
                ItemGroup duracionGrupo = reserva.groups.get(duracionSpinner.getSelectedItemPosition());
                double duracionPrecio = Math.max(duracionGrupo.price, 0);
                precio += duracionPrecio;
                // Selected supplement ids are joined with "|", e.g. ids 3 and 7 give "3|7" once
                // the trailing separator is trimmed.
                for(SupplementItem suplemento :  reservaAdapter.getSelectedItems()){
                    precio += suplemento.price;
                    articulos += suplemento.id + "|";
                }
                if(articulos.length() >0) {
                    articulos = articulos.substring(0, articulos.length() - 1);
                }
                final String[] items = opcionesPagoList.toArray(new String[opcionesPagoList.size()]);
                final String arti = articulos;
                final double pre = precio;
                // Takes the minutes from the spinner label, e.g. "60 min - 12.5 €" becomes "60".
                duraciones = duraciones.split("-")[0].replace("min","").replace(" ", "");
                final String dur = duraciones;




                // A zero total for a group with a non-negative price skips the dialog and requests
                // option 5 directly.
                if(precio==0 && reserva.groups.size()>0 && duracionGrupo.price >= 0){
                    solicitarPago(5, dur, arti, pre);
                }
                else {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                            android.R.layout.simple_spinner_dropdown_item, items);

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                            .setTitle(requireActivity().getString(R.string.ElijeMetodoDePago))
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The option code is picked from words in the chosen label, so
                                    // the resource strings must contain them; a later check wins
                                    // when several match, and -1 stays when none does. Codes: 0
                                    // card, 1 Paypal, 2 credit, 3 bonus, 4 at the venue, 6 quota.
                                    int opcionPago=-1;
                                    if (items[which].contains("Tarjeta")) {
                                        // Tarjeta
                                        opcionPago = 0;
                                    }
                                    if (items[which].contains("Paypal")) {
                                        // Paypal
                                        opcionPago = 1;
                                    }
                                    if (items[which].contains("bonos")) {
                                        // Bonos
                                        opcionPago = 3;
                                    }
                                    if (items[which].contains("credito")) {
                                        // Credito
                                        opcionPago = 2;
                                    }
                                    if (items[which].contains("complejo")) {
                                        // En complejo
                                        opcionPago = 4;
                                    }
                                    if (items[which].contains("cuota")) {
                                        // Cuota
                                        opcionPago = 6;
                                    }
                                    // Session-based payment is refused with a toast instead of a
                                    // request when supplements are selected or no sessions of that
                                    // kind remain.
                                    if(opcionPago==3 || opcionPago==6){
                                        if(arti.length()>0){
                                            Toast.makeText(requireContext(), R.string.NosePuedePagarArticulosObligatorios, Toast.LENGTH_LONG).show();
                                        }
                                        else if(opcionPago==3 && reserva.bonusSessions<1){
                                            Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                        }
                                        else if(opcionPago==6 && reserva.quotaSessions<1){
                                            Toast.makeText(requireContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            solicitarPago(opcionPago, dur, arti, pre);
                                        }
                                    }
                                    else {
                                        solicitarPago(opcionPago, dur, arti, pre);
                                    }
                                    dialog.dismiss();

                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getListView().setSelection(0);
                }

            }
        });

       return v;
    }

    /**
     * Builds the payment URL with reservation, user, client type, duration, article ids and total
     * as query parameters and passes it to the host. Only articulos is URL-encoded, e.g. "3|7"
     * becomes "3%7C7"; the total uses two decimals in the default locale.
     */
    public void solicitarPago(int opcionPago, String duraciones, String articulos, double precio){
        // The key is fetched for the current installation and appended as the last query
        // parameter.
        SecretKeyProvider secretkey = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, requireContext());
        String UriPve = null;
    try {
        UriPve = new PaymentEndpoints(requireContext()).getPaymentUrl() + "?tipoDePago=" + opcionPago + "&idInstalacion=" + AppConfig.installationId + "&idActividad=" + reserva.id + "&idPersona=" + AppConfig.loggedUser.getId() + "&idTipoCliente=" + AppConfig.loggedUser.getTipoCliente().getId() + "&fechaHoraDeseada=" + reserva.desiredDateTime + "&duracion=" + duraciones + "&IDZona=" + reserva.zoneId + "&idArticulos=" + java.net.URLEncoder.encode(articulos, "UTF-8") + "&importeTotal=" + String.format("%.2f", precio) + "&secretKey=" + secretkey.getSecretKey(AppConfig.installationId);
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
    }


         // Once onDetach has run the listener is null and no URL is opened.
         if (listener != null) {
             listener.abrirUrlPago(UriPve, opcionPago,1);
         }
    }
}
