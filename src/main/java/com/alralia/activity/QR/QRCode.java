/*
 * Shows the user's access QR code, which is fetched from the server and can be tied to the
 * device's position. onCreate, or the reload menu item, starts ConfigTask. ConfigTask reads the
 * installation's web configuration to set useGeoloc and builds locationRunnable, and that runnable
 * starts QrCodeTask, which shows the decoded image or a server message dialog. When geolocation is
 * required, the permission and location-service checks run first, and the location callback stores
 * longitude and latitude before posting the runnable. The "Already created" intent action is
 * shared by the create, settings and permission paths: onResume and onRestart relaunch the
 * activity only when they find it unset. LastAccessTask reports whether a QR read was recorded
 * today.
 */
package com.alralia.activity.QR;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.net.HttpClient2;
import app.http.LocationHelper;

import com.psapp_gaia.R;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.gestores.SecretKeyProvider;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import app.net.ConnectivityChecker;

/**
 * Fields are shared by the activity callbacks and the inner tasks. handler and locationRunnable
 * are created only in ConfigTask.onPostExecute, after a usable configuration response arrives.
 */
public class QRCode extends ToolbarActivity {

    ImageView qrImage;

    ProgressBar progressBar;
    Handler handler;
    Runnable locationRunnable;

    LinearLayout settingsLayout;
    LinearLayout qrLayout;

    Button settingsButton;
    Button accessButton;
    TextView locationText;
    /**
     * Both coordinates start at 0. locationRunnable reads longitude == 0 and latitude == 0 as "no
     * position yet" and requests a location instead of a QR.
     */
    double longitude;
    double latitude;
    /**
     * Comes from the configuration's UsarGeolocQR flag. It is false when that key is missing or
     * the response cannot be parsed.
     */
    boolean useGeoloc;
    Context context;
    /**
     * Only fine location is checked before requesting, but onRequestPermissionsResult requires
     * both coarse and fine to be granted.
     */
    String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Reverse-geocodes to the first address line of the first match, synchronously on the calling
     * thread. It returns an empty string when there is no match or when the lookup throws.
     */
    private String getAddress(double latitude, double longitude) {
        StringBuilder result = new StringBuilder();
        try {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                result.append(address.getAddressLine(0));
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return result.toString();
    }

    /**
     * Returns to this activity with request code 101, which onActivityResult handles by re-running
     * the permission and location checks before showing the QR again. The marker keeps onRestart
     * from relaunching the activity before that result arrives.
     */
    private void openAppSettings(View v) {
        getIntent().setAction("Already created");
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.psapp_gaia")), 101);
    }

    /**
     * Hides the QR image and shows the spinner; LastAccessTask.onPostExecute restores both. The
     * URL is built from url_apibase, not the configured API URL.
     */
    private void loadLastAccess(View v) {
        progressBar.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.GONE);
        String url = "https://" + getString(R.string.url_apibase) + "/api/access/last?" + "installationid=" + AppConfig.installationId + "&personid=" + AppConfig.loggedUser.getId();
        new LastAccessTask().execute(url);
    }

    /**
     * Opens the system location settings without setting the marker. When the user comes back,
     * onRestart finds no marker and relaunches the activity, so every check runs again.
     */
    private void openLocationSettings(DialogInterface d, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Leaves the QR screen for the main menu when the user declines to turn on location.
     */
    private void cancelAndGoToMenu(DialogInterface d, int i) {
        d.cancel();
        startActivity(new Intent(getApplicationContext(), MenuCenterActivity.class));
        finish();
    }

    /**
     * Sends the same configuration request as onCreate, so a reload rebuilds handler and
     * locationRunnable from a fresh useGeoloc value. The marker is set afterwards so the next
     * resume keeps this instance.
     */
    public void loadConfiguration() {
        progressBar.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.GONE);
        // The secret is derived for the installation id and sent as the sha query parameter.
        SecretKeyProvider keyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);
        ConfigTask task = new ConfigTask(this);
        String url = "https://" + AppConfig.configuration.getApiUrl() + this.getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?idInstalacion=" + AppConfig.installationId + "&sha=" + keyProvider.getSecretKey(AppConfig.installationId);
        task.execute(url);

        getIntent().setAction("Already created");
    }

    /**
     * Called with the location result. A non-null fix feeds the coordinates into locationRunnable;
     * a null one asks the user to open a map app or go back to the menu.
     */
    public LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        private void openMapsApp(DialogInterface d, int i) {
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            if (AppUtils.isMapsInstalled(context))
                mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }

        private void returnToMenu(DialogInterface d, int i) {
            d.cancel();
            startActivity(new Intent(getApplicationContext(), MenuCenterActivity.class));
            finish();
        }

        @Override
        public void onLocationResult(Location location) {
            // The coordinates are stored before posting, so the runnable now finds them non-zero
            // and requests the QR instead of asking for a location again.
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                Log.i("LOCATION", "Longitude" + longitude + ", Latitude" + latitude);
                handler.post(locationRunnable);
            } else {
                // Uses context, the activity saved in onCreate, because a dialog needs an activity
                // rather than the application context.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.no_posible_geolocalizar))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.Si), (d, i) -> openMapsApp(d, i))
                        .setNegativeButton(getString(R.string.No), (d, i) -> returnToMenu(d, i));
                builder.create().show();
            }
        }
    };

    /**
     * Returns true if either the GPS or the network provider is enabled. Otherwise it shows a
     * dialog and returns false, and the caller then skips the location request and leaves the next
     * step to the dialog buttons.
     */
    public boolean checkLocationEnabled() {

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.geoloc_no_activada))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Si), (d, i) -> openLocationSettings(d, i))
                .setNegativeButton(getString(R.string.No), (d, i) -> cancelAndGoToMenu(d, i));
        builder.create().show();

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by openAppSettings.
        if (requestCode == 101) {
            // The checks run here again, so the next onResume keeps this activity.
            getIntent().setAction("Already created");
            qrLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.GONE);
            if (useGeoloc) {
                if (!AppUtils.hasPermissions(this, locationPermissions)) {
                    AppUtils.requestLocationPermissions(this);
                } else if (checkLocationEnabled()) {
                    // If the request cannot be started, the activity shows a toast and closes
                    // instead of waiting for a callback that will not come.
                    boolean ok = new LocationHelper().requestLocation(getApplicationContext(), locationListener);
                    if (ok) {
                        qrLayout.setVisibility(View.VISIBLE);
                        handler.post(locationRunnable);
                    } else {
                        Toast.makeText(getApplicationContext(), "No ha podido geolocalizarse", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else {
                qrLayout.setVisibility(View.VISIBLE);
                handler.post(locationRunnable);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        initToolbar();
        // Kept for the dialogs built inside locationListener and checkLocationEnabled.
        context = this;

        qrImage = findViewById(R.id.imagenQR);

        progressBar = findViewById(R.id.pbqr);
        settingsLayout = findViewById(R.id.lay_ajustes);
        qrLayout = findViewById(R.id.lay_qr);
        settingsButton = findViewById(R.id.btnAjustes);
        accessButton = findViewById(R.id.btnVerAcceso);

        locationText = findViewById(R.id.textoLocalizacion);

        // AppConfig.configuration must already be loaded, since the button colours come from it.
        accessButton.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        accessButton.setTextColor(AppConfig.configuration.getTextColor());

        settingsButton.setOnClickListener(view -> openAppSettings(view));
        accessButton.setOnClickListener(v -> loadLastAccess(v));

        progressBar.setVisibility(View.VISIBLE);

        // Loading continues even when offline. ConfigTask then gets no response and shows its own
        // no-connection toast.
        if (!ConnectivityChecker.isConnected(this)) {
            Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
        }

        SecretKeyProvider keyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);

        ConfigTask task = new ConfigTask(this);

        String url = "https://" + AppConfig.configuration.getApiUrl() + this.getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?idInstalacion=" + AppConfig.installationId + "&sha=" + keyProvider.getSecretKey(AppConfig.installationId);
        task.execute(url);

        // Set after the task starts so that the first onResume after creation clears the marker
        // instead of relaunching.
        getIntent().setAction("Already created");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Reload runs the whole configuration and QR sequence again.
            case R.id.recargar:
                loadConfiguration();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both location permissions default to denied before the actual results are copied in.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);

        // pos walks grantResults in step with permissions; the two arrays are read as parallel.
        int pos = 0;
        for (String permission : permissions) {
            perms.put(permission, grantResults[pos]);
            pos++;
        }

        // Both coarse and fine location must appear in the result and be granted; a permission
        // missing from the result, as in the empty one of a dismissed dialog, counts as denied.
        if ((perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            qrLayout.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);
            // Delays the first QR request by 1500 ms after the grant instead of posting it at
            // once.
            handler.postDelayed(locationRunnable, 1500);
        } else {
            Toast.makeText(this, getString(R.string.necesita_permiso_geolocalizacion), Toast.LENGTH_LONG).show();

            qrLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);

            // The permission dialog sends the activity through onPause and onResume. The marker
            // makes that onResume keep the settings panel instead of relaunching.
            getIntent().setAction("Already created");
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Configuration is re-initialised before the marker decides whether to keep this instance.
        AppConfig.init(getApplicationContext());

        String action = getIntent().getAction();
        // Prevent endless loop by adding a unique action, don't restart if action is present
        if (action != null && action.equals("Already created"))
            getIntent().setAction(null);
        else {
            Log.v("Example", "Force restart");
            // Starts a fresh instance, which runs onCreate and the configuration request again,
            // and finishes this one.
            Intent qr = new Intent(this, QRCode.class);
            startActivity(qr);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume follows onRestart, onStart and onActivityResult. On a return from app settings,
        // onRestart consumes the marker set by openAppSettings, and onActivityResult sets it again
        // for this check.
        AppConfig.init(getApplicationContext());

        String action = getIntent().getAction();
        // Prevent endless loop by adding a unique action, don't restart if action is present
        if (action != null && action.equals("Already created"))
            getIntent().setAction(null);
        else {
            Log.v("Example", "Force restart");
            Intent qr = new Intent(this, QRCode.class);
            startActivity(qr);
            finish();
        }
    }

    /**
     * Keeps the activity so it can pass it to QrCodeTask and to the permission request.
     */
    class ConfigTask extends AsyncTask<String, String, String> {

        public Activity activity;

        public ConfigTask(QRCode activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            // A null return is reported as no connection to the centre in onPostExecute.
            return HttpClient2.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // A literal "null" body counts as a bad server response, not as a missing
                // connection.
                if (!result.equalsIgnoreCase("null")) {
                    try {
                        JSONObject jso = new JSONObject(result);

                        useGeoloc = jso.getBoolean("UsarGeolocQR");

                    } catch (Exception ex) {
                        useGeoloc = false;
                    }

                    handler = new Handler();
                    // Requests the QR code, adding the current position when geolocation is required
                    locationRunnable = new Runnable() {
                        @Override
                        public void run() {

                            // Built before the geolocation check, and its constructor shows the
                            // spinner, so the early return below leaves the spinner up until a
                            // location arrives.
                            QrCodeTask qrCodeTask = new QrCodeTask(activity);

                            String url = "https://" + getString(R.string.url_apibase) + "/api/access/qrcode?" + "installationid=" + AppConfig.installationId + "&personid=" + AppConfig.loggedUser.getId();

                            qrLayout.setVisibility(View.VISIBLE);

                            if (useGeoloc) {
                                if (longitude == 0 && latitude == 0) {
                                    // No position yet: stop and ask for one; the callback posts this runnable again
                                    handler.removeCallbacksAndMessages(null);
                                    LocationHelper locationHelper = new LocationHelper();
                                    locationHelper.requestLocation(getApplicationContext(), locationListener);
                                    return;
                                }

                                // The restricted flag is sent only together with coordinates. For
                                // example, longitude -3.5 and latitude 40.25 add
                                // "&longitude=-3.5&latitude=40.25&restricted=true".
                                url += "&longitude=" + longitude + "&latitude=" + latitude + "&restricted=" + "true";

                                // The address lookup runs here, on the handler's thread, before
                                // the QR request starts.
                                locationText.setText(getString(R.string.localizado_en) + "\n" + getAddress(latitude, longitude));
                            }

                            qrCodeTask.execute(url);
                        }
                    };

                    // The first decision follows the same order as onActivityResult: permission,
                    // then location services, then a location request whose callback posts the
                    // runnable.
                    if (useGeoloc) {
                        if (!AppUtils.hasPermissions(getApplicationContext(), locationPermissions)) {
                            AppUtils.requestLocationPermissions(activity);
                        } else if (checkLocationEnabled()) {
                            LocationHelper locationHelper = new LocationHelper();
                            locationHelper.requestLocation(getApplicationContext(), locationListener);
                        }
                    } else {
                        handler.post(locationRunnable);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the QR for the URL built by locationRunnable. On success it shows the image;
     * otherwise it shows the server's message in a dialog with map, settings and cancel choices.
     */
    class QrCodeTask extends AsyncTask<String, String, String> {

        /**
         * Weakly held, so the message dialog is skipped if the activity is gone or finishing.
         */
        private final WeakReference<Activity> activityRef;

        public QrCodeTask(Activity activity) {
            activityRef = new WeakReference<>(activity);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }

        /**
         * Shows the spinner before leaving for a map view of the current position.
         */
        private void showLocationMap(DialogInterface dialogInterface, int i) {
            progressBar.setVisibility(View.VISIBLE);
            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/@?api=1&map_action=map");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(mapIntent);
        }

        private void openLocationSettings(DialogInterface dialogInterface, int i) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        private void returnToMenu(DialogInterface d, int i) {
            d.cancel();
            startActivity(new Intent(getApplicationContext(), MenuCenterActivity.class));
            finish();
        }

        @Override
        protected void onPostExecute(String result) {
            // INVISIBLE hides the spinner but keeps its layout space, unlike the GONE used
            // elsewhere.
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // "null" and "KO" bodies are both treated as server errors.
                if (!result.equalsIgnoreCase("null") && !result.equalsIgnoreCase("KO")) {
                    try {
                        JSONObject jso = new JSONObject(result);

                        // A missing, empty or "null" result means no QR was issued. A message is
                        // then required: without one, NoSuchFieldException falls through to the
                        // generic error toast.
                        if (!jso.has("result") || jso.getString("result").isEmpty() || jso.getString("result").equals("null")) {
                            if (!jso.has("message") || jso.getString("message").isEmpty())
                                throw new NoSuchFieldException();

                            Activity activity = activityRef.get();
                            if (activity == null || activity.isFinishing()) return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(jso.get("message").toString())
                                    .setCancelable(false)
                                    .setPositiveButton("Ver mi localización", (d, i) -> showLocationMap(d, i))
                                    .setNegativeButton("Ajustes", (d, i) -> openLocationSettings(d, i))
                                    .setNeutralButton("Cancelar", (d, i) -> returnToMenu(d, i));
                            builder.create().show();

                        } else {
                            // The result string is turned into the QR bitmap and replaces any
                            // earlier image.
                            Bitmap bitmap = AppUtils.decodeBitmap(jso.get("result").toString());
                            qrImage.setImageBitmap(bitmap);
                            qrImage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        //procesar error
                        Toast.makeText(getApplicationContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the server for the user's last recorded access and shows it in a dialog if it happened
     * today.
     */
    class LastAccessTask extends AsyncTask<String, String, String> {

        AlertDialog.Builder dialogBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The builder is created in onPreExecute, which runs before the request starts.
            dialogBuilder = new AlertDialog.Builder(QRCode.this);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }

        /**
         * The dialog's OK button reloads the configuration, which hides the image and requests a
         * fresh QR.
         */
        private void retryConfiguration(DialogInterface dialogInterface, int i) {
            loadConfiguration();
        }

        @Override
        protected void onPostExecute(String result) {

            // Restores the views hidden by loadLastAccess on every outcome, including failures.
            progressBar.setVisibility(View.GONE);
            qrImage.setVisibility(View.VISIBLE);
            if (result != null) {
                if (!result.equalsIgnoreCase("null") && !result.equalsIgnoreCase("ko")) {
                    String title;
                    String message;

                    try {
                        JSONObject jso = new JSONObject(result);

                        // Only code 10 can produce the access dialog; code 80 and every other code
                        // show the not-found text.
                        int resultId = jso.getInt("code");
                        if (resultId == 10) {
                            Date fecha = null;

                            // Parsing and reformatting with dd/MM/yyyy compares only the day. A
                            // fecha from yesterday formats to a different string than today and
                            // falls to the not-found text, and so does an empty or "null" fecha.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            if (!TextUtils.isEmpty(jso.getJSONObject("result").getString("fecha")) && !jso.getJSONObject("result").getString("fecha").equals("null"))
                                fecha = dateFormat.parse(jso.getJSONObject("result").getString("fecha"));

                            if (fecha != null && dateFormat.format(fecha).equals(dateFormat.format(new Date()))) {
                                title = jso.getJSONObject("result").getString("mensaje");
                                // The message shows the server's own fecha and hora strings as
                                // received, not the parsed date.
                                message = jso.getJSONObject("result").getString("fecha") + " " + jso.getJSONObject("result").getString("hora");
                            } else {
                                title = getString(R.string.no_encontrado_acceso);
                                message = getString(R.string.lectura_incorrecta_qr);
                            }
                        } else if (resultId == 80) {
                            title = getString(R.string.no_encontrado_acceso);
                            message = getString(R.string.lectura_incorrecta_qr);
                        } else {
                            title = getString(R.string.no_encontrado_acceso);
                            message = getString(R.string.lectura_incorrecta_qr);
                        }

                        // All three branches share this dialog; only the title and message differ.
                        dialogBuilder.setTitle(title)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.aceptar), (d, i) -> retryConfiguration(d, i));
                        dialogBuilder.create().show();

                    } catch (Exception ex) {
                        // A parse failure shows no dialog, only the generic error toast; the
                        // progress bar is already hidden and the image restored.
                        Log.wtf("QR", ex.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }
}
