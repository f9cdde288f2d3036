/*
 * Holds the shared start-screen views and runs two network flows. fetchInstallData asks the server
 * for the current centre's registration URLs in the background and stores them in AppConfig. If
 * that leaves registrationUrls set, it opens LoginActivity. LoadCentersTask fills centerSpinner
 * from the reply at the URL it is given. Picking a centre writes its id and name to AppConfig,
 * clears registrationUrls and calls the subclass's entrar.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.alralia.activity.LoginActivity;
import com.alralia.gestores.SecretKeyProvider;
import com.psapp_gaia.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.net.HttpClient2;

/**
 * Start screen of the generic app: buttons (enter, group classes, change centre) and the panels
 * where the member chooses a centre from InstalacionesApp/GetInstalacionesApp.
 */
public abstract class MainMenuActivity extends ToolbarActivity {

    /**
     * Not assigned here: a subclass must set it before LoadCentersTask finishes, as onPostExecute
     * uses it.
     */
    protected Spinner centerSpinner;
    protected View buttonsLayout;
    protected View step1Layout;
    protected View step2Layout;
    protected View questionsLayout;
    protected ProgressBar progressBar;
    protected boolean centersLoaded = false;
    protected boolean hiding = false;
    /**
     * The application context, used for the toasts.
     */
    protected Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        appContext = getApplicationContext();
        buttonsLayout = findViewById(R.id.layout_botones);
        step1Layout = findViewById(R.id.layout_paso1);
        step2Layout = findViewById(R.id.layout_paso2);
        questionsLayout = findViewById(R.id.layout_preguntas);
        progressBar = findViewById(R.id.pb1);
    }

    public abstract void entrar(View v);

    public abstract void clasesColectivas(View v);

    public void irAlLogin(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Loads the chosen centre's registration URLs, then opens its login.
     */
    public void fetchInstallData() {
        // Built from the configured API host, the generic path resource and the current
        // AppConfig.installationId with that centre's secret key. So the request is for whichever
        // centre is set when this is called.
        String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica)
                + "InstalacionesApp/GetUrlsRegistroApp?idInstalacion=" + AppConfig.installationId + "&secretKey="
                + new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this).getSecretKey(AppConfig.installationId);
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // request stays off the UI thread while the result touches views safely.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return HttpClient2.get(params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                AppConfig.loadRegistrationUrls(result);
                // Login opens only when loading left registrationUrls set; otherwise nothing
                // visible happens.
                if (AppConfig.registrationUrls != null)
                    irAlLogin(null);
            }
        }.execute(url);
    }

    /**
     * Fills the centre spinner with the reply of GetInstalacionesApp; choosing a centre stores it
     * and enters it.
     */
    public class LoadCentersTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar hides whatever the result.
            progressBar.setVisibility(View.GONE);
            if (result == null) {
                Toast.makeText(appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            } else if (result.equalsIgnoreCase("null")) {
                Toast.makeText(appContext, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONArray jArray = new JSONArray(result);
                    final List<JSONObject> centers = new ArrayList<JSONObject>();
                    List<String> names = new ArrayList<String>();
                    // Index 0 is a prompt, so spinner position p maps to centers[p - 1]. With a
                    // reply of two centres A and B, names is [prompt, A, B], and choosing position
                    // 2 reads centers[1], which is B.
                    names.add(getString(R.string.selecciona_centro));
                    for (int i = 0; i < jArray.length(); i++) {
                        centers.add(jArray.getJSONObject(i));
                        names.add(jArray.getJSONObject(i).getString("Nombre"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainMenuActivity.this,
                            android.R.layout.simple_spinner_item, names);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    centerSpinner.setAdapter(adapter);
                    centersLoaded = true;
                    centerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A spinner reports position 0 as selected once the adapter is set, so
                            // this return stops the prompt from entering a centre.
                            if (position == 0)
                                return;
                            JSONObject center = centers.get(position - 1);
                            AppConfig.setInstallationId(center.optInt("IdInstalacion"));
                            AppConfig.setInstallationName(center.optString("Nombre"));
                            // Cleared so the previous centre's registration URLs are not reused
                            // for the new one.
                            AppConfig.registrationUrls = null;
                            entrar(view);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } catch (Exception e) {
                    // Any parse error, such as a missing Nombre, shows the server-problem toast
                    // and leaves the spinner unchanged.
                    Toast.makeText(appContext, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
