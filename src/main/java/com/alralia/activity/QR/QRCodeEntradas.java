/*
 * Lists the entry QR codes available to the logged-in user at the current installation, grouped
 * into fee, voucher and booking sections, plus an optional personal QR card. onCreate binds and
 * styles the views and hides every section. Each onResume starts a LoadQrTask that fetches the
 * list off the main thread and, back on the main thread, reveals only the sections that have data.
 * When the server offers only the personal QR and no tickets, the activity hands straight over to
 * the QRCode screen and closes itself. The view fields are shared state: they must be bound in
 * onCreate before any task is built, because the task's constructor already touches the progress
 * bar.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EntradasAdapter;
import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.net.HttpClient2;
import app.model.QrTicket;

import com.psapp_gaia.R;

import org.json.JSONObject;

import java.util.ArrayList;

public class QRCodeEntradas extends ToolbarActivity {

    /**
     * View fields are bound once in onCreate and later read and changed by
     * LoadQrTask.onPostExecute.
     */
    ProgressBar progressBar;
    RecyclerView recyclerCuotas;
    RecyclerView recyclerBonos;
    RecyclerView recyclerReservas;
    RelativeLayout layoutPersonas;

    TextView cuotasTitle;
    TextView bonosTitle;
    TextView reservasTitle;
    TextView personaTitle;
    TextView noQrText;

    /**
     * Application context, used for intents, adapters and drawables; starting an activity from it
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    Context appContext;

    /**
     * The request URL is built from the R.string.url_apibase host, AppConfig.installationId and
     * the logged user's id, so AppConfig.loggedUser must be set before this runs.
     */
    public void loadQrCodes() {
        String[] params = new String[1];
        params[0] = "https://" + getString(R.string.url_apibase) + "/api/access/qrcode/byid?installationid=" + AppConfig.installationId + "&personid=" + AppConfig.loggedUser.getId();
        // A new task is created per call because an AsyncTask instance can be executed only once;
        // the one-element array reaches doInBackground as args[0].
        new LoadQrTask().execute(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code_entradas);
        initToolbar();

        appContext = getApplicationContext();
        recyclerBonos=findViewById(R.id.listaQRBonos);
        recyclerCuotas=findViewById(R.id.listaQRCuotas);
        recyclerReservas=findViewById(R.id.listaQRReservas);
        layoutPersonas=findViewById(R.id.listaQRPersonas);
        progressBar=findViewById(R.id.pbqre);
        noQrText=findViewById(R.id.sinQR);

        cuotasTitle=findViewById(R.id.tituloCuotas);
        bonosTitle=findViewById(R.id.tituloBonos);
        reservasTitle=findViewById(R.id.tituloReservas);
        personaTitle=findViewById(R.id.tituloQRPersona);
        RelativeLayout layout = findViewById(R.id.frameQR);
        layout.setBackground(AppUtils.getDrawable(11,getResources(),appContext));

        // Section titles and the empty-state text use the configured primary colour for text and
        // secondary for background; the personal card later uses the reverse.
        personaTitle.setText(getString(R.string.qr_personal));
        cuotasTitle.setTextColor(AppConfig.configuration.getPrimaryColor());
        cuotasTitle.setBackgroundColor(AppConfig.configuration.getSecondaryColor());
        bonosTitle.setTextColor(AppConfig.configuration.getPrimaryColor());
        bonosTitle.setBackgroundColor(AppConfig.configuration.getSecondaryColor());
        reservasTitle.setTextColor(AppConfig.configuration.getPrimaryColor());
        reservasTitle.setBackgroundColor(AppConfig.configuration.getSecondaryColor());
        personaTitle.setTextColor(AppConfig.configuration.getPrimaryColor());
        personaTitle.setBackgroundColor(AppConfig.configuration.getSecondaryColor());
        noQrText.setTextColor(AppConfig.configuration.getPrimaryColor());
        noQrText.setBackgroundColor(AppConfig.configuration.getSecondaryColor());

        // Turns off nested scrolling on the three lists, so they do not dispatch nested scroll
        // events to a scrolling parent.
        recyclerBonos.setNestedScrollingEnabled(false);
        recyclerCuotas.setNestedScrollingEnabled(false);
        recyclerReservas.setNestedScrollingEnabled(false);

        // Everything starts hidden so that no empty section is seen while the first load is
        // running.
        bonosTitle.setVisibility(View.GONE);
        recyclerBonos.setVisibility(View.GONE);
        cuotasTitle.setVisibility(View.GONE);
        recyclerCuotas.setVisibility(View.GONE);
        reservasTitle.setVisibility(View.GONE);
        recyclerReservas.setVisibility(View.GONE);
        personaTitle.setVisibility(View.GONE);
        layoutPersonas.setVisibility(View.GONE);
        noQrText.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads every time the screen comes back to the foreground, for example after
        // returning from the QRCode screen.
        loadQrCodes();
    }

    /**
     * Inner task that takes one URL and yields the raw response body, or null; it reads and
     * updates the outer activity's views.
     */
    class LoadQrTask extends AsyncTask<String, String, String> {
        /**
         * Runs on the thread that creates the task, here the main thread, so the progress bar
         * shows before the request starts.
         */
        public LoadQrTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        private void openQrScreen(View v){
            Intent intent = new Intent(appContext, QRCode.class);
            // appContext is not an Activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }

        @Override
        protected String doInBackground(String... args) {
            // A null return is reported in onPostExecute as no connection to the centre.
            return HttpClient2.get(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; the spinner is hidden whether or not the response can be
            // used.
            progressBar.setVisibility(View.INVISIBLE);

            // A null body shows the no-connection toast; a body that cannot be parsed throws into
            // the catch, which shows the server-problem toast instead.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    Boolean mostrarQRPersonal = false;
                    ArrayList<QrTicket> lstQRBonos = new ArrayList<QrTicket>();
                    ArrayList<QrTicket> lstQRCuotas = new ArrayList<QrTicket>();
                    ArrayList<QrTicket> lstQRReservas = new ArrayList<QrTicket>();

                    // "result" is required, and getJSONObject throws if it is absent; the four
                    // keys inside it are optional, and any that are missing keep false or an empty
                    // list.
                    JSONObject jsonObject = json.getJSONObject("result");
                    if (jsonObject.has("mostrarQRPersonal"))
                        mostrarQRPersonal = jsonObject.getBoolean("mostrarQRPersonal");
                    if (jsonObject.has("cuotasQR"))
                        lstQRCuotas.addAll(QrTicket.parseList(jsonObject.getJSONArray("cuotasQR")));
                    if (jsonObject.has("bonosQR"))
                        lstQRBonos.addAll(QrTicket.parseList(jsonObject.getJSONArray("bonosQR")));
                    if (jsonObject.has("reservasQR"))
                        lstQRReservas.addAll(QrTicket.parseList(jsonObject.getJSONArray("reservasQR")));
                    Boolean entradas = false;
                    // True when at least one of the three lists has an entry.
                    if (lstQRBonos.size() > 0 || lstQRReservas.size() > 0 || lstQRCuotas.size() > 0) {
                        entradas = true;
                    }
                    //Escondemos todo
                    bonosTitle.setVisibility(View.GONE);
                    // Hides everything again because onResume re-runs this task, and an earlier
                    // result may have left sections visible.
                    recyclerBonos.setVisibility(View.GONE);
                    cuotasTitle.setVisibility(View.GONE);
                    recyclerCuotas.setVisibility(View.GONE);
                    reservasTitle.setVisibility(View.GONE);
                    recyclerReservas.setVisibility(View.GONE);
                    personaTitle.setVisibility(View.GONE);
                    layoutPersonas.setVisibility(View.GONE);
                    noQrText.setVisibility(View.GONE);

                    //Hay que poner el cartel de que no hay tickets
                    if (!mostrarQRPersonal && entradas == false) {
                        noQrText.setVisibility(View.VISIBLE);
                    }

                    //Si es solo personal, pues tenemos que ir directo
                    if (mostrarQRPersonal && entradas == false) {
                        // Only the personal QR and no tickets: opens QRCode with CLEAR_TOP, then
                        // finishes so Back does not land on an empty list, and returns before any
                        // adapters are set. Example: mostrarQRPersonal=true with all three lists
                        // empty takes this path, while false with all empty just shows noQrText.
                        Intent intent = new Intent(appContext, QRCode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // The personal card shows the user's first and last names; the date and
                    // sessions fields are blanked because no ticket data applies to it.
                    if (mostrarQRPersonal) {
                        TextView txtNombre=layoutPersonas.findViewById(R.id.nombreQR);
                        TextView txtFecha=layoutPersonas.findViewById(R.id.fechaQR);
                        TextView txtSesiones=layoutPersonas.findViewById(R.id.sesionesQR);
                        Button btnVerQR=layoutPersonas.findViewById(R.id.btnVerQR);
                        txtNombre.setText(AppConfig.loggedUser.getNombre() + " " + AppConfig.loggedUser.getApellidos());
                        txtFecha.setText("");
                        txtSesiones.setText("");

                        layoutPersonas.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
                        txtNombre.setTextColor(AppConfig.configuration.getSecondaryColor());
                        txtFecha.setTextColor(AppConfig.configuration.getSecondaryColor());
                        txtSesiones.setTextColor(AppConfig.configuration.getSecondaryColor());
                        btnVerQR.setTextColor(AppConfig.configuration.getPrimaryColor());
                        btnVerQR.setBackgroundColor(AppConfig.configuration.getSecondaryColor());

                        // The icon is tinted with the primary colour, and setBounds is required
                        // because setCompoundDrawables draws with whatever bounds the drawable
                        // already has.
                        Drawable qrIcon = AppUtils.getDrawable(122,appContext.getResources(),appContext);
                        qrIcon.setColorFilter(AppConfig.configuration.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                        qrIcon.setBounds(0, 0, 60, 60);
                        btnVerQR.setCompoundDrawables(qrIcon, null, null, null);

                        btnVerQR.setOnClickListener(v -> openQrScreen(v));

                        noQrText.setVisibility(View.GONE);
                        personaTitle.setVisibility(View.VISIBLE);
                        layoutPersonas.setVisibility(View.VISIBLE);
                    }
                    // Each non-empty list shows its own title and list. For example, personal true
                    // with two vouchers shows the personal card and the voucher section only.
                    if (lstQRBonos.size() > 0) {
                        noQrText.setVisibility(View.GONE);
                        bonosTitle.setVisibility(View.VISIBLE);
                        recyclerBonos.setVisibility(View.VISIBLE);
                    }
                    if (lstQRCuotas.size() > 0) {
                        noQrText.setVisibility(View.GONE);
                        cuotasTitle.setVisibility(View.VISIBLE);
                        recyclerCuotas.setVisibility(View.VISIBLE);
                    }
                    if (lstQRReservas.size() > 0) {
                        noQrText.setVisibility(View.GONE);
                        reservasTitle.setVisibility(View.VISIBLE);
                        recyclerReservas.setVisibility(View.VISIBLE);
                    }

                    // Adapters are set on all three lists, even empty or hidden ones, replacing
                    // any adapter from a previous load.
                    recyclerCuotas.setLayoutManager(new LinearLayoutManager(appContext));
                    EntradasAdapter cuotasAdapter = new EntradasAdapter(appContext, lstQRCuotas);
                    recyclerCuotas.setAdapter(cuotasAdapter);

                    recyclerBonos.setLayoutManager(new LinearLayoutManager(appContext));
                    EntradasAdapter bonosAdapter = new EntradasAdapter(appContext, lstQRBonos);
                    recyclerBonos.setAdapter(bonosAdapter);

                    recyclerReservas.setLayoutManager(new LinearLayoutManager(appContext));
                    EntradasAdapter reservasAdapter = new EntradasAdapter(appContext, lstQRReservas);
                    recyclerReservas.setAdapter(reservasAdapter);

                } catch (Exception ex) {
                    // Any exception from the parsing or view setup above ends here, after logging.
                    Log.e("QR", ex.toString());
                    Toast.makeText(getApplicationContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

}
