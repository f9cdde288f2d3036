/*
 * Shows the logged user's active reservations and drives the flows to book a new one, pick an hour
 * and zone, review prices and pay or confirm, and cancel an existing reservation. Fragments placed
 * in container fl1 call back into this activity through the listener interfaces it implements.
 * Each callback starts an AsyncTask that builds an API URL from AppConfig and an installation key,
 * fetches JSON through HttpClient2, and swaps the next fragment in onPostExecute. The shared
 * loading and dataLoaded flags gate most user actions through isBusy. A booking moves through the
 * list load, NuevaReserva, the schedule, activity selection, the details load, and then
 * abrirUrlPago.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.model.TpvConfig;
import app.model2.ItemGroup;
import app.model2.Menu2;
import app.model2.Reservation;
import app.model2.SupplementItem;
import app.model2.Supplement;
import app.reservas.confirmar.HorariosFragment;
import app.reservas.confirmar.NuevaReservaFragment;
import app.reservas.confirmar.ReservaConfirmarDetalleFragment;
import app.reservas.confirmar.ReservaDetailFragment;
import app.reservas.confirmar.ReservasListFragment;
import entidades.ActividadAReservar;
import entidades.ReservaActiva;
import payment.RedsysPayment;
import pago.TpvFormData;
import app.net.HttpClient2;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the list, detail, new-reservation, schedule and confirmation
 * fragments, so every screen change is routed through this class.
 */
public class ReservasActivity extends ToolbarActivity implements ReservaConfirmarDetalleFragment.OnFragmentInteractionListener, HorariosFragment.HorariosListener, NuevaReservaFragment.NuevaReservaListener, ReservasListFragment.ReservasListListener, ReservaDetailFragment.ReservaDetailListener, HorariosFragment.HorariosBackListener, ReservasListFragment.ReservasListCallback
{
    /**
     * Stays 0 until onCreate copies the configured installation id. reloadReservas, anular and the
     * cancellation dialog use it both in URLs and to obtain the key.
     */
    int idInstalacion = 0;
    Fragment listFragment;
    Fragment detailFragment;
    Button nuevoButton;
    TextView noReservasText;
    /**
     * Both lists stay null until the first successful LoadReservasTask. Each later load assigns
     * new list objects instead of clearing the old ones.
     */
    ArrayList<ReservaActiva> reservasActivas;
    ArrayList<ActividadAReservar> actividadesAReservar;
    Context context;
    ProgressBar progressBar;
    FrameLayout fragmentContainer;
    /**
     * Stays -1 until a reservation is opened in onReservaSelected. anular sends this value as the
     * reservation to cancel.
     */
    public int idReserva=-1;
    /**
     * Set just before TPVActivity is launched, so that onResume refreshes the list once the user
     * returns from the payment screen.
     */
    boolean reloadOnResume=false;
    /**
     * Set to true by every task and cleared at the end of its onPostExecute. ConfirmarReservaTask
     * sets it in its constructor; the other tasks set it only once doInBackground starts.
     */
    boolean loading=false;
    /**
     * Becomes true only after both lists parse successfully, and no shown code resets it. Until
     * then, NuevaReserva and the other guarded actions do nothing.
     */
    boolean dataLoaded=false;
    /**
     * Set by anular so that the next onResume reloads the list; onResume then clears it.
     */
    boolean reservaAnulada=false;

    /**
     * The View parameter matches the shape of a click handler. Returns early before the first
     * load, because actividadesAReservar would still be null and the new-reservation fragment
     * needs it.
     */
    public void NuevaReserva( View v){
        if(isBusy() || !dataLoaded)
            return;
        Fragment newFragment = NuevaReservaFragment.newInstance(actividadesAReservar);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_left);
        transaction.replace(R.id.fl1, newFragment);
        // Adding the transaction to the back stack lets Back return to the list. reloadReservas
        // later pops every such entry.
        transaction.addToBackStack(null);
        transaction.commit();

        // Hidden while the new-reservation screen is shown; showNuevoButton makes it visible
        // again.
        nuevoButton.setVisibility(View.INVISIBLE);
        noReservasText.setVisibility(View.INVISIBLE);
        if(reservasActivas!=null)
            reservasActivas.size();

    }

    /**
     * Returns true while a task is running or before the first load has succeeded. In both cases
     * it shows a "loading" toast, so callers can simply return without giving feedback of their
     * own.
     */
    public boolean isBusy()
    {
        if(loading || !dataLoaded)
            Toast.makeText(context, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();

        return loading || !dataLoaded;
    }

    public void reloadReservas()
    {
        // Pops the whole back stack, including its first entry, so any detail, schedule or
        // confirmation screen closes before the list is rebuilt.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,context);
        new LoadReservasTask().execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + idInstalacion + "&idPersona=" + AppConfig.loggedUser.getId() + "&tipoDeCliente=" + AppConfig.loggedUser.getTipoCliente().getId() + "&secretKey=" + skp.getSecretKey(idInstalacion));

    }

    /**
     * Sends the same four values twice: once in the POST body through params and once in the query
     * string. It does not consult isBusy. reservaAnulada is set before the request so that a later
     * onResume also reloads.
     */
    public void anular(View v)
    {
        reservaAnulada=true;
        SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,this);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idInstalacion", Integer.toString(idInstalacion)));
        params.add(new BasicNameValuePair("idReserva", Integer.toString(idReserva)));
        params.add(new BasicNameValuePair("idPersona", Integer.toString(AppConfig.loggedUser.getId())));
        params.add(new BasicNameValuePair("secretKey", skp.getSecretKey(idInstalacion)));
        new AnularReservaTask(params).execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/PostAnularReserva?idInstalacion=" + idInstalacion + "&idReserva=" + idReserva + "&idPersona=" + AppConfig.loggedUser.getId() + "&secretKey=" + skp.getSecretKey(idInstalacion));
    }

    @Override
    public void onReservaSelected(ReservaActiva reserva,int action) {
        // Only action 0, which opens the detail screen, is handled; any other value does nothing.
        switch(action)
        {
            case 0:
            {
                if(isBusy())
                    return;

                detailFragment= ReservaDetailFragment.newInstance(reserva);
                // Remembered so that anular, which is triggered from the detail screen, knows
                // which reservation to cancel.
                idReserva=reserva.getId();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.right_to_center, R.anim.center_to_top, R.anim.top_to_center, R.anim.center_to_right);
                transaction.replace(R.id.fl1, detailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                nuevoButton.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * The fragment supplies the full URL. idZona is not used here; fechaHora and idActividad
     * travel with the task so they can be handed to the schedule fragment.
     */
    @Override
    public void onHorariosRequested(String url, String fechaHora, int idActividad,int idZona) {
        if(!isBusy())
            new LoadHorariosTask(fechaHora,idActividad).execute(url);
    }

    /**
     * The chosen slot arrives in desiredDateTime and zoneId. LoadDetallesTask later fills in the
     * remaining fields.
     */
    @Override
    public void onActividadSelected(Reservation actividad,int action) {
        if(isBusy())
            return;
        // Copies the display name from the loaded list entry with the same id. If there is no
        // match, activityName is left as it is; if several entries match, the last one wins.
        for (ActividadAReservar a : actividadesAReservar)
            if (a.id == actividad.id)
                actividad.activityName = a.nombre;

        SecretKeyProvider skp=new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,ReservasActivity.this);
        // Unlike reloadReservas, this call takes the key from AppConfig.installationId rather than
        // idInstalacion. The desired date/time and zone are passed exactly as the fragment stored
        // them.
        new LoadDetallesTask(actividad).execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDetallesNuevaReservaXActividadYPersona?idInstalacion=" + idInstalacion + "&idActividad=" + actividad.id + "&idPersona=" + AppConfig.loggedUser.getId() + "&idTipoCliente=" + AppConfig.loggedUser.getTipoCliente().getId() + "&fechaHoraDeseada=" + actividad.desiredDateTime +"&secretKey="+ skp.getSecretKey(AppConfig.installationId)+ "&idZona=" + actividad.zoneId);
    }

    @Override
    public void showNuevoButton(int action) {
        nuevoButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);

        initToolbar();

        setTitle(AppConfig.configuration.getCenterName());
        // Must be assigned before any task or isBusy call, because toasts and the
        // ConfirmarReservaTask dialog use this field.
        context=this;

        noReservasText = findViewById(R.id.noReservas);
        progressBar = findViewById(R.id.progressBar1);
        fragmentContainer = findViewById(R.id.fl1);
        nuevoButton = findViewById(R.id.nuevoButton);

        // The numbers 11 and 12 are passed through unchanged to AppUtils.getDrawable.
        findViewById(R.id.relres).setBackground(AppUtils.getDrawable(11, getResources(), getApplicationContext()));
        findViewById(R.id.relres2).setBackground(AppUtils.getDrawable(12, getResources(), getApplicationContext()));

        // DST_ATOP with the primary colour fills the frame drawable's opaque area with that
        // colour. MULTIPLY tints the white plus icon with the configured icon colour.
        Drawable d = getResources().getDrawable(R.drawable.marco_transparente);
        d.setColorFilter(AppConfig.configuration.getPrimaryColor(), PorterDuff.Mode.DST_ATOP);
        nuevoButton.setBackground(d);
        Drawable icon = getResources().getDrawable(R.drawable.mas_blanco);
        icon.setColorFilter(AppConfig.configuration.getIconColor(), PorterDuff.Mode.MULTIPLY);

        // getCompoundDrawables returns the left, top, right and bottom drawables in that order.
        // Only the left one is replaced, so any drawables set in the layout on the other sides are
        // kept.
        Drawable[] drawables = nuevoButton.getCompoundDrawables();
        nuevoButton.setCompoundDrawablesWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);

        idInstalacion = AppConfig.configuration.getInstallationId();

        SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,ReservasActivity.this);

        // First load of the list. This URL uses AppConfig.installationId, whereas reloadReservas
        // uses the idInstalacion copy made just above.
        new LoadReservasTask().execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + AppConfig.installationId + "&idPersona=" + AppConfig.loggedUser.getId() + "&tipoDeCliente=" + AppConfig.loggedUser.getTipoCliente().getId() + "&secretKey=" + skp.getSecretKey(AppConfig.installationId));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both flags are cleared after a single reload, so returning from payment or a
        // cancellation refreshes the list exactly once.
        if (reloadOnResume || reservaAnulada) {
            reloadReservas();
            reservaAnulada=false;
            reloadOnResume = false;
        }
    }

    @Override
    public void abrirUrlPago(String url,int pago,int type) {

        if(!isBusy())
            new ConfirmarReservaTask(pago).execute(url);
    }

    /**
     * Fetches the user's active reservations together with the activities that can still be
     * booked, then shows the list or the empty-state text.
     */
    class LoadReservasTask extends AsyncTask<String, String, String> {

        /**
         * The constructor runs on the caller's thread when the task is created, so the progress
         * bar appears and the container hides before the request starts.
         */
        public LoadReservasTask() {
            progressBar.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            loading = true;

            try {
                String result = HttpClient2.get(urls[0]);
                return result;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(RecuperarReservas) - " + e.getMessage());
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            fragmentContainer.setVisibility(View.VISIBLE);

            if (result != null) {
                try {
                    // On a JSONException the lists may be left partly filled; an error toast is shown.
                    JSONObject json = new JSONObject(result);

                    // If listaReservasActivas is missing, the exception is thrown before the new
                    // lists are assigned, so the previous lists and dataLoaded keep their values.
                    JSONArray reservas = json.getJSONArray("listaReservasActivas");
                    actividadesAReservar = new ArrayList<>();
                    reservasActivas = new ArrayList<>();

                    for (int i = 0; i < reservas.length(); i++) {
                        ReservaActiva robj = new ReservaActiva();
                        // Each array element is read as a string, and ReservaActiva parses it.
                        robj.parseJson(reservas.getString(i));
                        reservasActivas.add(robj);
                    }

                    JSONArray actividades = json.getJSONArray("listaActividadesAReservar");
                    for (int i = 0; i < actividades.length(); i++) {
                        ActividadAReservar a = new ActividadAReservar(actividades.getString(i));
                        actividadesAReservar.add(a);
                    }
                    dataLoaded=true;

                    // The list fragment is only replaced when reservations exist. With zero
                    // reservations the previous list is removed from the container.
                    if (reservasActivas.size() > 0) {
                        noReservasText.setVisibility(View.INVISIBLE);
                        listFragment = ReservasListFragment.newInstance(reservasActivas);
                        ((ReservasListFragment) listFragment).setReservas(reservasActivas);
                        // Clears any stacked detail or new-reservation screens before the list
                        // fragment replaces the container. The list itself is not put on the back
                        // stack.
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.top_to_center, R.anim.center_to_top);
                        transaction.replace(R.id.fl1, listFragment);
                        transaction.commit();
                    }
                    else {
                        if (listFragment != null)
                            getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
                        // The "no reservations" text is only shown when the configuration does not
                        // allow an empty list.
                        if(!AppConfig.configuration.allowsEmptyReservas())noReservasText.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e)
                {
                    Toast.makeText(ReservasActivity.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(ReservasActivity.this,R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            // Cleared on every path, including errors, so the user can retry.
            loading=false;
        }
    }

    /**
     * Loads pricing and payment options for the chosen activity. The returned values are stored
     * into the fields of the Reservation before the confirmation screen opens.
     */
    class LoadDetallesTask extends AsyncTask<String, String, String> {

        /**
         * The same Reservation object that came from the fragment; onPostExecute fills it in and
         * then passes it to the confirmation screen.
         */
        private final Reservation actividad;

        public LoadDetallesTask(Reservation a) {
            actividad=a;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            loading=true;

            String result=HttpClient2.get(urls[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                try
                {
                    JSONObject json = new JSONObject(result);
                    // When puedeReservar is false, nothing is filled in and the server's mensaje
                    // is shown as a toast instead.
                    if(json.getBoolean("puedeReservar"))
                    {
                        // Amounts arrive as strings and are parsed to float, for example "2"
                        // becomes 2.0.
                        actividad.bonusSessions = Float.parseFloat(json.getString("cantidadBonos"));
                        actividad.creditAmount = Float.parseFloat(json.getString("cantidadCredito"));
                        actividad.allowsPendingPayment = json.getBoolean("permitirPagosPendientes");
                        actividad.allowsPaypal = json.getBoolean("permitirPagarPaypal");
                        actividad.allowsCardPayment = json.getBoolean("permitirPagarTPV");
                        actividad.allowsBonusPayment = json.getBoolean("permitirPagarBonos");
                        // Both quota keys are optional. When they are absent, the object keeps
                        // whatever values those fields already had.
                        if(json.has("permitirPagarBonosCuota"))
                            actividad.allowsQuotaPayment = json.getBoolean("permitirPagarBonosCuota");
                        if(json.has("cantidadBonosCuota"))
                            actividad.quotaSessions = Float.parseFloat(json.getString("cantidadBonosCuota"));
                        // New lists replace any left over from an earlier load of the same
                        // Reservation, so repeated loads do not add duplicate entries.
                        actividad.groups = new ArrayList<>();
                        actividad.supplements = new ArrayList<SupplementItem>();
                        JSONArray preciosJson = json.getJSONArray("listaPrecios");
                        for (int i = 0; i < preciosJson.length(); i++) {
                            JSONObject obj = preciosJson.getJSONObject(i);
                            ItemGroup ig = new ItemGroup();
                            ig.duration = obj.getInt("duracion");

                            // -1 marks a null amount. For example, an entry
                            // {"duracion":60,"importe":null,"sesiones":"1"} gives a duration of
                            // 60, a price of -1, sessions of 1.0, and a quota session value of -1
                            // if that key is also null.
                            if (obj.isNull("importe"))
                                ig.price = -1;
                            else
                                ig.price = Float.parseFloat(obj.getString("importe"));

                            if (obj.isNull("sesiones"))
                                ig.sessions = -1;
                            else
                                ig.sessions = Float.parseFloat(obj.getString("sesiones"));

                            if (obj.isNull("sesionesCuota"))
                                ig.quotaSessions = -1;
                            else
                                ig.quotaSessions = Float.parseFloat(obj.getString("sesionesCuota"));

                            // Supplements are attached per price group, and only when the list is
                            // present and not null.
                            if(!obj.isNull("listaSuplementos"))
                            {
                                JSONArray json2 = obj.getJSONArray("listaSuplementos");
                                for(int j=0;j<json2.length();j++)
                                {
                                    JSONObject obj2 = json2.getJSONObject(j);
                                    Supplement s= Supplement.fromJson(obj2);
                                    ig.supplements.add(s);
                                }
                            }
                            actividad.groups.add(ig);
                        }

                        // Unlike the quota keys, listaArticulos must be present; if it is missing,
                        // a JSONException produces the generic error toast.
                        JSONArray itemsJson = json.getJSONArray("listaArticulos");
                        for (int i = 0; i < itemsJson.length(); i++) {
                            JSONObject obj = itemsJson.getJSONObject(i);
                            SupplementItem si = new SupplementItem();
                            si.id = obj.getInt("idArticulo");
                            si.name = obj.getString("nombre");
                            si.price = Float.parseFloat(obj.getString("importe"));
                            si.mandatory = obj.getBoolean("esObligatorio");

                            actividad.supplements.add(si);
                        }

                        // The confirmation screen opens only when at least one price group exists;
                        // otherwise the user is told that there are no prices.
                        if (actividad.groups.size() > 0)
                        {
                            Fragment newFragment = ReservaConfirmarDetalleFragment.newInstance(actividad);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                            transaction.replace(R.id.fl1, newFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        else
                        {
                            Toast.makeText(ReservasActivity.this,R.string.SinImportes, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(ReservasActivity.this,json.getString("mensaje"),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e)
                {
                    Log.e("error loading", e.getMessage());
                    Toast.makeText(ReservasActivity.this, R.string.respuesta_ko_reservas, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(ReservasActivity.this,R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
            loading=false;
        }
    }

    /**
     * Loads the available hours and the zones for each hour, then opens the schedule fragment with
     * them.
     */
    class LoadHorariosTask extends AsyncTask<String, String, String> {

        private final String fechaHora;
        private final int idActividad;

        public LoadHorariosTask(String fecha,int id) {
            progressBar.setVisibility(View.VISIBLE);
            fechaHora=fecha;
            idActividad=id;
        }

        @Override
        protected String doInBackground(String... urls) {
            loading=true;
            String result = HttpClient2.get(urls[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                try {
                    JSONArray json = new JSONArray(result);
                    ArrayList<Menu2> horarios = new ArrayList<Menu2>();

                    // Each element becomes one Menu2 whose title is the hour and whose items are
                    // its zones. For example, {"hora":"10:00","listaZonas":[{"IDZona":3,...}]}
                    // yields title "10:00" with one item whose id is 3.
                    for (int i = 0; i <= json.length() - 1; i++) {
                        JSONObject obj = json.getJSONObject(i);

                        Menu2 m = new Menu2();
                        m.title=obj.getString("hora");
                        m.items=new ArrayList<Menu2.MenuItem2>();

                        JSONArray zonas = obj.getJSONArray("listaZonas");
                        for(int j=0;j<zonas.length();j++)
                        {
                            JSONObject json2=zonas.getJSONObject(j);
                            Menu2.MenuItem2 mi=new Menu2.MenuItem2();
                            mi.id=json2.getInt("IDZona");
                            mi.name=json2.getString("NombreZona");
                            m.items.add(mi);
                        }

                        horarios.add(m);
                    }
                    // The requested fechaHora and idActividad are handed back to the fragment
                    // along with the parsed hours.
                    Fragment newFragment = HorariosFragment.newInstance(horarios,fechaHora,idActividad);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_to_center, R.anim.center_to_right, R.anim.right_to_center, R.anim.center_to_left);
                    transaction.replace(R.id.fl1, newFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                } catch (JSONException e) {
                    Toast.makeText(ReservasActivity.this, R.string.ErrorGenerico, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(ReservasActivity.this,R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            loading=false;
        }
    }

    /**
     * Sends the confirmation or payment request and, depending on the payment kind, either opens
     * TPVActivity or shows the server's result in a dialog.
     */
    class ConfirmarReservaTask extends AsyncTask<String, String, String> {

        private final int tipo;

        public ConfirmarReservaTask(int type) {
            tipo=type;
            // Unlike the other tasks, this one sets loading on the UI thread at construction, so
            // isBusy blocks any further action at once.
            loading=true;

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = HttpClient2.get(urls[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                // Known failures arrive as a bare quoted JSON string. They are compared with the
                // quotes included and ignoring case, before any object parsing is attempted.
                if(result.equalsIgnoreCase("\"ImporteIncorrecto\""))
                {
                    Toast.makeText(ReservasActivity.this,R.string.ImporteIncorrecto, Toast.LENGTH_LONG).show();
                }
                else if(result.equalsIgnoreCase("\"ReservaOcupada\""))
                {
                    Toast.makeText(ReservasActivity.this,R.string.ReservaOcupada, Toast.LENGTH_LONG).show();
                }
                else if(result.equalsIgnoreCase("\"CreditoInsuficiente\""))
                {
                    Toast.makeText(ReservasActivity.this,R.string.CreditoInsuficiente, Toast.LENGTH_LONG).show();
                }
                else
                {
                    try
                    {
                        // Parsing also runs for case 0, which then passes the raw text on; text
                        // that is not a JSON object ends in the errorRespuestaReserva toast.
                        JSONObject json = new JSONObject(result);
                        Log.e("RECILAR", result);
                        switch (tipo)
                        {
                            case 0:
                            {
                                Intent tpv = new Intent(ReservasActivity.this, TPVActivity.class);
                                tpv.putExtra("tipoDePago", 0);
                                tpv.putExtra("pagoViene", 1);

                                reloadOnResume = true;

                                // Which payment object wraps the raw response depends on the
                                // configured TPV type and on whether the demo string resource is
                                // empty.
                                if(AppConfig.configuration.getTpvType()<=-1 && getString(R.string.demo).isEmpty())
                                    tpv.putExtra("TPVOperacion", new RedsysPayment(result));
                                else
                                    tpv.putExtra("TPVOperacion", new TpvConfig(result));
                                startActivity(tpv);
                                break;
                            }
                            case 1:
                            {
                                // Stored in a static field of TPVActivity before the activity
                                // starts, so the value must be set before startActivity.
                                TPVActivity.pendingMessage = json.getString("DS_MERCHANT_MERCHANTCODE");

                                TpvFormData conf = new TpvFormData();
                                conf.parseJson(result);

                                Intent tpv = new Intent(ReservasActivity.this, TPVActivity.class);
                                tpv.putExtra("TPVOperacion", conf);
                                tpv.putExtra("tipoDePago", 1);
                                tpv.putExtra("pagoViene", 1);
                                reloadOnResume = true;
                                startActivity(tpv);
                                break;
                            }
                            default:
                            {
                                // The title is chosen from reservaRealizada if present, otherwise
                                // from status equal to "ok". If neither key exists, the title
                                // stays empty.
                                String s="";

                                if (json.has("reservaRealizada")) {
                                    boolean correcta=json.getBoolean("reservaRealizada");
                                    if(correcta)s=getString(R.string.ReservaRealizadaCorrectamente);
                                    else s=getString(R.string.NoHaPodidoRealizarReserva);
                                }else if(json.has("status")){
                                    boolean correcta=json.getString("status").equalsIgnoreCase("ok");
                                    if(correcta)s=getString(R.string.ReservaRealizadaCorrectamente);
                                    else s=getString(R.string.NoHaPodidoRealizarReserva);
                                }

                                // mensaje is required; if it is missing, the JSONException leads
                                // to the errorRespuestaReserva toast and no dialog is shown.
                                String m=json.getString("mensaje");

                                new AlertDialog.Builder(context)
                                        .setTitle(s)
                                        .setMessage(m)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                // Confirming the dialog reloads the list, which also
                                                // pops the back stack and returns to the list
                                                // screen.
                                                reloadReservas();
                                            }
                                        })
                                        .create()
                                        .show();
                                break;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Toast.makeText(ReservasActivity.this, R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                Toast.makeText(ReservasActivity.this,R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            loading=false;
        }
    }

    /**
     * Posts the cancellation, shows the result in a dialog, and refreshes the list.
     */
    class AnularReservaTask extends AsyncTask<String, String, String> {

        ArrayList<NameValuePair> params;

        public AnularReservaTask(ArrayList<NameValuePair> pa)
        {
            params= pa;

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            loading=true;

            // The stored params are sent as the POST body.
            String result = HttpClient2.post(urls[0],params);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null)
            {
                try
                {
                    JSONObject json = new JSONObject(result);

                    String s="";
                    // The cancellation result is read from the same reservaRealizada key that
                    // booking uses.
                    boolean correcta=json.getBoolean("reservaRealizada");
                    if(correcta)s=getString(R.string.ReservaAnuladaCorrectamente);
                    else s=getString(R.string.NoHaPodidoAnularReserva);

                    String m=json.getString("mensaje");

                    new AlertDialog.Builder(ReservasActivity.this.context)
                            .setTitle(s)
                            .setMessage(m)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // Removes the detail screen with a slide animation and starts
                                    // a fresh LoadReservasTask using idInstalacion.
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_to_center, R.anim.center_to_right).remove(detailFragment).commit();
                                    SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,ReservasActivity.this.context);
                                    new LoadReservasTask().execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + idInstalacion + "&idPersona=" + AppConfig.loggedUser.getId() + "&tipoDeCliente=" + AppConfig.loggedUser.getTipoCliente().getId() + "&secretKey=" + skp.getSecretKey(idInstalacion));
                                    //volvemos a mostrar el boton nueva reserva
                                    nuevoButton.setVisibility(View.VISIBLE);
                                }
                            })
                            .create()
                            .show();
                }
                catch (Exception e)
                {
                    Toast.makeText(ReservasActivity.this, R.string.errorRespuestaReserva, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(ReservasActivity.this,R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }

            loading=false;

            // Runs as soon as the dialog is shown, whatever the result; pressing OK afterwards
            // starts one more list load.
            ReservasActivity.this.reloadReservas();
        }
    }
}
