/*
 * Opens from notification extras. When a "tipo" extra is present and is not "Personalizada", it
 * forwards at once to WebViewActivity (if an "ir" URL is given) or to UnificadaActivity, and
 * finishes before any layout is set. Otherwise it shows the "title" extra and fetches the body
 * text for "idTexto" with a secret key. Before display, the body is cleaned of quotes and escaped
 * line breaks. Home goes back to UnificadaActivity.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;

import app.net.HttpClient2;

public class NotificationActivity extends ToolbarActivity {

    TextView titleText, bodyText;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String title = "";
        // Used when there are no extras or no "idTexto" key, so the request always has an id.
        String idText = "1";
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.keySet().contains("tipo") && !extras.getString("tipo").equals("Personalizada")) {
                Intent intent;
                if (extras.keySet().contains("ir")) {
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("esNotificacion",true);
                    intent.putExtra("ir",extras.getString("ir"));
                } else {
                    intent = new Intent(this, UnificadaActivity.class);
                }
                startActivity(intent);
                finish();
                // Returning here skips setContentView and the views, so nothing below may run on
                // this path.
                return;
            }
            title = extras.getString("title");
            idText = extras.getString("idTexto", idText);

        }


        setContentView(R.layout.activity_notification);
        initToolbar();

        progressBar = findViewById(R.id.pb1);
        titleText = findViewById(R.id.titulo);
        bodyText = findViewById(R.id.body);

        // actualizar colores
        titleText.setTextColor(AppConfig.configuration.getTextColor());
        bodyText.setTextColor(AppConfig.configuration.getTextColor());
        this.findViewById(R.id.scrollView1).setBackgroundColor(AppConfig.configuration.getBackgroundColor());
        titleText.setBackgroundColor(AppConfig.configuration.getBackgroundColor());
        titleText.setTextColor(AppConfig.configuration.getTextColor());



        titleText.setText(title);

        // Unlike the login and menu requests, the key is requested without an installation id
        // here.
        SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,this);

        String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "Notificaciones/GetTextoNotificacionAppXID?"
                + "idTexto=" + idText
                + "&secretKey="+ secretKeyProvider.getSecretKey();

        new NotificationTextTask().execute(url);
    }

    class NotificationTextTask extends AsyncTask<String, String, String> {

        public NotificationTextTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {

                try {
                    // Each double quote becomes a space, each literal backslash-r pair is removed,
                    // and each literal backslash-n pair becomes the system line separator. For
                    // example, "\"Hola\\nadios\"" becomes " Hola", a line break, then "adios ".
                    result = result.replace('"', ' ');
                    result = result.replace("\\r", "");
                    result = result.replace("\\n", System.getProperty("line.separator"));
                } catch(Exception e){
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Exception - GetTextoNotificacionAppXID - " + e.getMessage() + " - " + result);
                }

                bodyText.setText(result);
            } else {
                Toast.makeText(NotificationActivity.this, R.string.NoRecuperadoElMensaje, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                //acción para el .home
                Intent intent = new Intent(this, UnificadaActivity.class);
                startActivity(intent);
                finish();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppConfig.init(this);
    }
}
