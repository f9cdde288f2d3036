/*
 * Holds process-wide app state in static fields. init seeds them from the "AppPrefs"
 * SharedPreferences and from string resources, and the setters and saveConfiguration write them
 * back. init must run first, because it stores the context that loadRegistrationUrls and the
 * persisting setters use to reach preferences. Login posts credentials on a background task, waits
 * for the answer and, on success, keeps the user and password in memory. Passport mode fills
 * installations asynchronously through InstallationLoader, and getDistinctRegions reads that list.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import model.ConfigData;
import app.model.LoginResponse;
import app.model.MenuItem2;
import app.model.StringPair;
import app.model2.Option;
import app.net.HttpClient2;
import users.Persona;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private static Context appContext;

    /**
     * Stays "0" until a version is loaded or saved; init reads the stored version only while this
     * still holds "0".
     */
    public static String configVersion = "0";
    public static String baseUrl;
    public static List<MenuItem2> menus;
    public static Persona loggedUser;
    public static String savedPassword;
    public static StringPair registrationUrls;
    /**
     * -1 means no installation is known yet; init reads IDInstalacion from preferences only while
     * this is -1.
     */
    public static int installationId = -1;
    public static int codigoCadena = -1;
    public static int currentChainId;
    public static String installationName;
    public static ConfigData configuration;
    public static boolean isPassportMode;
    /**
     * InstallationLoader fills this in passport mode, and turning passport mode off sets it to an
     * empty list; it stays null before either happens.
     */
    public static List<Option> installations;
    public static boolean isSid;

    /**
     * Same as loginWithCredentials with silent set to false, so failures show toasts.
     */
    public static boolean loginWithSavedPassword(Context context, String password) {
        return loginWithCredentials(context, password, false);
    }

    /**
     * Sends the remembered email, the given password, the installation id and a per-installation
     * key to the login endpoint, then blocks on the task's get() until it answers. Returns true
     * only when the server allows the login and returns a person. Every other outcome, including
     * any thrown exception, ends in false, with a toast unless silent is set.
     */
    public static boolean loginWithCredentials(final Context context, final String password, boolean silent) {
        final SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        AsyncTask<String, String, String> getPersonThread = new AsyncTask<String, String, String>()
        {
            protected String doInBackground(String... params)
            {
                // Returning "no" here makes the caller treat it as a rejected login and return
                // false without any toast.
                if (configuration == null)
                    return "no";

                String urlLogin = "https://" + configuration.getApiUrl() + context.getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword";
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                form.add(new BasicNameValuePair("idInstalacion", String.valueOf(installationId)));
                form.add(new BasicNameValuePair("email", prefs.getString("UsuarioRecordado", "")));
                form.add(new BasicNameValuePair("password", password));
                form.add(new BasicNameValuePair("secretKey", new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, context).getSecretKey(installationId)));
                // The chain id is sent only when passport mode is on locally and the configuration
                // is a passport chain with a positive chain id.
                if (isPassportMode && configuration.isPassport() && configuration.isCadena() && configuration.getCadena() > 0)
                    form.add(new BasicNameValuePair("idCadena", String.valueOf(configuration.getCadena())));

                return HttpClient2.post(urlLogin, form);
            }

            protected void onPostExecute(String result) {
            }
        };

        try {
            // execute().get() waits for the background result, so the calling thread is blocked
            // for the whole request.
            String result = getPersonThread.execute().get();
            // A null body is treated as no connection to the installation; the literal text "null"
            // below is treated as a server-side problem.
            if (result == null) {
                if (!silent ) {
                    Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                }
            }
            else if (result.equalsIgnoreCase("null")) {
                if (!silent ) {
                    Toast.makeText(context, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                }
            }
            else if (result.equalsIgnoreCase("no") || result.equalsIgnoreCase("ko"))
                return false;
            else {
                LoginResponse resp = new LoginResponse(result);
                if (resp.loginAllowed) {
                    // An allowed login that carries no person falls through to false.
                    if (resp.person != null) {
                        // Re-saving the current id writes it to preferences, which needs the
                        // appContext stored by init.
                        setInstallationId(installationId);
                        loggedUser = resp.person;
                        savedPassword = password;
                        return true;
                    }
                }
                else {
                    // la contraseña no es válida
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clears the remembered password in preferences so a rejected one is not kept.
                    editor.putString("PassRecordado", "");
                    editor.apply();

                    if (!silent ) {
                        Toast.makeText(context, resp.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception ex) {}

        // Reached after a no-connection or server-problem result, a rejected or personless login,
        // or a swallowed exception.
        return false;
    }

    /**
     * Reads the two registration links from JSON. Any parse failure leaves an empty StringPair
     * rather than null, and null input only shows a no-connection toast using the context from
     * init.
     */
    public static void loadRegistrationUrls(String jsonData) {
        if (jsonData != null) {
            try {
                JSONObject jUrls = new JSONObject(jsonData);
                registrationUrls = new StringPair();
                registrationUrls.key = jUrls.getString("URL_DarDeAlta");
                registrationUrls.value = jUrls.getString("URL_RecordarCotnraseña");
            } catch (JSONException ex) {
                // If the first key parsed but the second failed, this also discards the
                // half-filled pair.
                registrationUrls = new StringPair();
            }
        }
        else
            Toast.makeText(appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
    }

    /**
     * Requires installations to be non-null, and returns null when the list is empty.
     */
    public static List<String> getDistinctRegions() {
        // evitar redundancias si hay más de una instalación para la misma región
        if (installations.size() > 0) {
            List<String> regions = new ArrayList<String>();
            String region;

            for (Option item : installations) {
                region = item.getDescription();
                // The text before the first comma is the region, so "Norte, Centro A" and "Norte,
                // Centro B" both yield "Norte", which is added once.
                if (item.getDescription().contains(","))
                    region = item.getDescription().substring(0, item.getDescription().indexOf(','));

                if (!regions.contains(region))
                    regions.add(region);
            }

            // Sorts case-insensitively on AppUtils.normalize of each region rather than on the raw
            // text.
            Collections.sort(regions, new Comparator<String>() {
                public int compare(final String a, final String b) {
                    return AppUtils.normalize(a).compareToIgnoreCase(AppUtils.normalize(b));
                }
            });

            return regions;
        }
        else
            return null;
    }

    /**
     * Fills each field only while it still holds its default, so calling init again does not
     * overwrite values set during the session. appContext keeps the first context passed in.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (appContext == null) {
            appContext = context;
        }
        if (baseUrl == null) {
            baseUrl = appContext.getResources().getString(R.string.url_base);
        }

        if (prefs.contains("NombreInstalacion") && installationName == null) {
            installationName = prefs.getString("NombreInstalacion", "");
        }

        if (prefs.contains("IDInstalacion") && installationId == -1) {
            installationId = prefs.getInt("IDInstalacion", -1);
        }

        if (prefs.contains("VersionConfiguracion") && configVersion.equals("0"))
            configVersion = prefs.getString("VersionConfiguracion", "0");

        ConfigData config = new ConfigData();

        // Saved JSON from saveConfiguration takes priority over the resource defaults.
        if (prefs.contains("DatosConfiguracion")) {
            try {
                config.loadFromJson(new JSONObject(prefs.getString("DatosConfiguracion", "")));
                configuration = config;
            } catch (Exception e) {
                // A parse failure resets the version to "0" and leaves configuration as it was,
                // possibly null.
                configVersion = "0";
                e.printStackTrace();
            }
        }
        else {
            // Without saved data, the API URL, installation id and chain come from string
            // resources; parseInt throws if those resources are not integers.
            config.setApiUrl(appContext.getString(R.string.url_api));
            config.setInstallationId(Integer.parseInt(appContext.getString(R.string.EsAppIndependiente)));
            config.setCadena(Integer.parseInt(appContext.getString(R.string.EsAppIndependienteCadena)));
            configuration = config;
        }

        // modo pasaporte
        if (appContext.getResources().getBoolean(R.bool.EsPasaporte))
            setPassportMode(true, appContext);

        // isSid is reassigned on every call, unlike the fields above.
        isSid = appContext.getResources().getBoolean(R.bool.EsSID);
    }

    /**
     * Turning passport mode on starts an asynchronous load of the chain's installations and
     * returns at once, so installations keeps its previous value until InstallationLoader
     * finishes. Turning it off sets an empty list.
     */
    public static void setPassportMode(boolean isPassportMode, Context context) {
        AppConfig.isPassportMode = isPassportMode;

        if (isPassportMode) {
            try {
                String url = "https://" + context.getString(R.string.url_apibase) + "/api/installations/bychain?chainid=" + configuration.getCadena();
                new InstallationLoader().execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            installations = new ArrayList<Option>();
    }

    /**
     * Keeps the chain code in memory and commits it synchronously under CodigoCadena; this needs
     * init to have set appContext.
     */
    public static void setChainCode(int code) {
        codigoCadena = code;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CodigoCadena", codigoCadena);
        editor.commit();
    }

    /**
     * Writes the configuration JSON and its version under the keys init reads back, then updates
     * the in-memory copies.
     */
    public static void saveConfiguration(ConfigData config) {
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DatosConfiguracion", config.toJson());
        editor.putString("VersionConfiguracion", config.getConfigVersion());
        editor.commit();
        configVersion = config.getConfigVersion();
        configuration = config;
    }

    /**
     * commit() writes synchronously, so the id survives a restart and init picks it up while
     * installationId is still -1.
     */
    public static void setInstallationId(int idInstalacion) {
        AppConfig.installationId = idInstalacion;

        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("IDInstalacion", AppConfig.installationId);
        editor.commit();
    }

    /**
     * Saved under NombreInstalacion, which init restores only while installationName is null.
     */
    public static void setInstallationName(String nombreCentro) {
        installationName = nombreCentro;
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NombreInstalacion", installationName);
        editor.commit();
    }
}
