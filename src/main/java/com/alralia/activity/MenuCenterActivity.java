/*
 * Shows the main menu grid once the user is logged in. onCreate first checks AppConfig.loggedUser.
 * If there is no user, or the user's id is 0 or below, it clears the auto-login flag and replaces
 * the task with FullLoginActivity. Otherwise it waits for the Firebase instance token and sends it
 * when it differs from the stored one. In both cases onCreate then starts MenuLoadTask, which
 * parses the menu JSON into AppConfig.menus, appends fixed items for some installation ids and
 * binds a MenuAdapter to the grid. When the configured chain is positive, InstallationsTask also
 * fills AppConfig.installations, sorted by name. The context field is set only in onResume and is
 * used by the adapter and by the Play Services check.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.psapp_gaia.R;
import com.alralia.gestores.NotificacionesFireBase;
import com.alralia.gestores.SecretKeyProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.config.CodeChecker;
import app.net.HttpClient2;
import app.model.MenuItem2;
import app.model2.Option;

import adapter.MenuAdapter;



import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MenuCenterActivity extends ToolbarActivity {

    MenuAdapter menuAdapter;
    GridView menuGrid;
    ProgressBar progressBar;
    /**
     * Assigned in onResume, not onCreate; loadMenuAdapter and checkPlayServices read it.
     */
    Context context;


    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing; setCancelable(false) means the dialog can
        // be dismissed only through one of its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SeguroQuieresSalir);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cerrar la app
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            finishAffinity();
                        }else{
                            finishAndRemoveTask();
                        }
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Comprobar que Google Play Services está disponible en el dispositivo
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. Any other status returns false, and the warning is shown
        // only when the error is one the user can resolve.
        GoogleApiAvailability playServicesUtil = GoogleApiAvailability.getInstance();
        int msgStatus = playServicesUtil.isGooglePlayServicesAvailable(context);
        if (msgStatus != ConnectionResult.SUCCESS) {
            if (playServicesUtil.isUserResolvableError(msgStatus)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("AppPrefs",MODE_PRIVATE);
                // The flag defaults to true and is set to false after the first warning, so the
                // toast appears at most once until the preferences are cleared.
                if(sharedPreferences.getBoolean("NoTienesGPLAyYnoTeHeAvisado",true)) {
                    Toast.makeText(context, "Necesitas la aplicaci\u00f3n Google Play Services para recibir notificaciones", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("NoTienesGPLAyYnoTeHeAvisado",false);
                    editor.commit();
                }
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_center);
        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        // In passport mode the title is not changed and keeps whatever initToolbar set.
        if(!AppConfig.isPassportMode){
            setTitle(AppConfig.configuration.getCenterName());
        }



        // obtener los sharedpreferences de la aplicacion
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
        SharedPreferences.Editor editor;

        // marcar la primera entrada en esta instalacion
        if(!sharedPreferences.getBoolean("PRIMERAVEZPREGUNTAS"+ AppConfig.installationId ,false)){
            editor = sharedPreferences.edit();
            editor.putBoolean("PRIMERAVEZPREGUNTAS"+ AppConfig.installationId ,true);
            editor.apply();
        }


        // Recuperar componentes visuales
        menuGrid = findViewById(R.id.gridView1);
        progressBar = findViewById(R.id.pb1);

        // Cargar imagen de fondo
        AppUtils.loadBackgroundImage(0,this.getApplicationContext());


        menuGrid.setBackground(AppUtils.getDrawable(3,this.getResources(),getApplicationContext()));
        this.findViewById(R.id.relat1).setBackground(AppUtils.getDrawable(4,this.getResources(),getApplicationContext()));

        Intent intent = getIntent();
        intent.getBooleanExtra("LogeoAutomatico", false);

        // Without a logged user, auto-login is switched off first so the login screen does not
        // sign in again automatically. FLAG_ACTIVITY_CLEAR_TASK then leaves FullLoginActivity as
        // the only activity in the task.
        if(AppConfig.loggedUser == null || AppConfig.loggedUser.getId() <= 0){
            editor = sharedPreferences.edit();
            editor.putBoolean("recordarAuto",false);
            editor.commit();

            Intent pintent = new Intent(MenuCenterActivity.this, FullLoginActivity.class);
            pintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(pintent);
            // finish does not end onCreate, so the menu request below is still built and started
            // on this path.
            finish();
        } else {
            // espero a que me proporcione un id de fireBase para enviarlo al servidor
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // con el id obtenido me encargo de guardarlo en el servidor y en memoria
                    String token = task.getResult().getToken();
                    SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
                    // The stored token is keyed by user id, so a different user on the same device
                    // counts as a new token.
                    String oldToken = sharedPreferences.getString("tokenFireBase" + AppConfig.loggedUser.getId(), "");
                    // comprobar que no he guardado ya este id y que dispongo de google services
                    if (!oldToken.equals(token)
                            && checkPlayServices()) {
                        NotificacionesFireBase enviarToken = new NotificacionesFireBase(getApplicationContext());
                        // Ahora me encargo de enviarlo al servidor
                        enviarToken.sendToken(token);
                    }
                }
            });
        }


        // cargar el menú desde el servidor
        try {
            SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro,this);


            // The query carries the installation id, the center secret key, menu=menu and the
            // installed versionName, joined without URL encoding.
            String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "RecuperarDatosApp/GetRecuperarMenu?" +
                    "idInstalacion=" + AppConfig.installationId + "&" +
                    "secretKey="+secretKeyProvider.getSecretKey(AppConfig.installationId) + "&" +
                    "menu=menu&" +
                    "version="+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            new MenuLoadTask().execute(url);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // Chain installations are requested only for a chain code above zero, and from the
        // url_apibase host rather than the configured API host.
        if(AppConfig.configuration.getCadena()>0){
            try{
                String url = "https://" + getString(R.string.url_apibase) + "/api/installations/bychain?chainid="+AppConfig.configuration.getCadena();
                new InstallationsTask().execute(url);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Tarea en segundo plano para recuperar las instalaciones de la cadena
     */
    class InstallationsTask extends AsyncTask<String, String, String> {

        /**
         * Shows the shared progress bar; this task's onPostExecute does not hide it, and
         * MenuLoadTask's onPostExecute hides it.
         */
        public InstallationsTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result, or the text "null" or "KO" in any case, is ignored silently and
            // leaves any earlier installation list in place.
            if (result != null && !result.equalsIgnoreCase("null") && !result.equalsIgnoreCase("KO") ) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // The list is replaced before parsing. If a later entry fails, the list keeps
                    // the entries parsed so far, unsorted, and the error message is shown.
                    AppConfig.installations = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject center = jsonArray.getJSONObject(i);

                        Option option = new Option();
                        option.name = center.getString("nomInstalacion");
                        option.id = center.getInt("idInstalacion");
                        option.description = center.getString("region");

                        AppConfig.installations.add(option);
                    }

                    // Sorts by name ignoring case, so "alcalá" and "Alcalá" compare equal and
                    // "bilbao" sorts after "Alcalá".
                    Collections.sort(AppConfig.installations, new Comparator<Option>() {
                        @Override
                        public int compare(Option a,Option b) {
                            return a.name.compareToIgnoreCase(b.name);
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Hilo en segundo plano para recuperar el menú del centro
     */
    class MenuLoadTask extends AsyncTask<String, String, String> {

        public MenuLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            // A null result means no connection to the center; the literal text "null" means the
            // server answered but had no menu.
            if (result != null) {

                if(result.equalsIgnoreCase("null")) {
                    Toast.makeText(MenuCenterActivity.this, R.string.problemaRespuestaServidor,
                            Toast.LENGTH_LONG).show();
                }else{
                    try {

                        JSONArray jsonArray = new JSONArray(result);
                        // A fresh list replaces the previous one. If any entry fails to parse, the
                        // entries added so far stay in AppConfig.menus, loadMenuAdapter is skipped
                        // and the error message is shown.
                        AppConfig.menus = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject menuObject = jsonArray.getJSONObject(i);

                            // Create and add new Menu item
                            MenuItem2 menuItem = new MenuItem2();
                            menuItem.title = menuObject.getString("nombre");
                            menuItem.imageName = menuObject.getString("imagen");
                            Log.println(Log.INFO, "MENU", menuItem.imageName);
                            MenuCenterActivity.this.getResources().getIdentifier(menuItem.imageName, "drawable", getPackageName());
                            menuItem.target = menuObject.getString("irDirecto");
                            menuItem.type = menuObject.getInt("tipo");
                            menuObject.optBoolean("activo");
                            // labelId is null whenever the entry has no "idEtiqueta" key.
                            if(menuObject.has("idEtiqueta")) {
                                menuItem.labelId = menuObject.getString("idEtiqueta");
                            }else{
                                menuItem.labelId = null;
                            }

                            // An entry without "activo" is always shown. With the key, it is shown
                            // only if the value reads "true" in any case: {"activo":true} and
                            // {"activo":"TRUE"} are shown, and {"activo":false} is not.
                            if (menuObject.has("activo")) {
                                if (menuObject.getString("activo").equalsIgnoreCase("true")) {
                                    AppConfig.menus.add(menuItem);
                                }
                            } else {
                                AppConfig.menus.add(menuItem);
                            }

                        }

                        // For this one installation id, two fixed type-3 items are appended after
                        // the server's items.
                        if(AppConfig.installationId == 5272){
                            MenuItem2 menuItem3 = new MenuItem2();
                            menuItem3.title = "Sala Fitness";
                            menuItem3.target = "neofit";
                            menuItem3.type = 3;
                            AppConfig.menus.add(menuItem3);

                            MenuItem2 menuItem4 = new MenuItem2();
                            menuItem4.title = "Sala Cycling";
                            menuItem4.target = "aplifit";
                            menuItem4.type = 3;
                            AppConfig.menus.add(menuItem4);
                        }

                        // CodeChecker decides whether a third fixed type-3 item goes at the end,
                        // after any of the items above.
                        if(CodeChecker.isSpecialCode(AppConfig.installationId)){
                            MenuItem2 menuItem2 = new MenuItem2();
                            menuItem2.title = "MyWellness";
                            menuItem2.target = "mywellness";
                            menuItem2.type = 3;
                            AppConfig.menus.add(menuItem2);
                        }

                        // cargar el menuAdapter
                        loadMenuAdapter();

                    } catch (Exception e) {
                        Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(MenuCenterActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Pinta el menú de la aplicacion
     */
    public void loadMenuAdapter() {
        // filling the menu grid
        menuAdapter = new MenuAdapter(context, AppConfig.menus);
        menuGrid.setAdapter(menuAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.opciones:
                startActivity(new Intent(this,SettingsActivity.class));
                return true;
            case R.id.cerrar_sesion:
                // Logout starts UnificadaActivity with the "logout" extra and clears the task, so
                // no earlier screen stays behind it.
                startActivity(new Intent(this, UnificadaActivity.class).putExtra("logout", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                return true;
            case android.R.id.home:
                getActionBar().setDisplayHomeAsUpEnabled(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // refresco el menu porque puede haber cambiado
        if(menuAdapter != null) {
            loadMenuAdapter();
        }
        context = this;


    }
}
