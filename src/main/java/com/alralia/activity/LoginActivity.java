/*
 * Shows the login form for the current installation, restores the remembered user name, password
 * and toggle states from the "AppPrefs" shared preferences, and saves each toggle again as soon as
 * it changes. Pressing the enter button strips spaces and line feeds from both fields and saves
 * the credentials. If the device is connected, it then posts the credentials with the installation
 * id and a secret key through LoginTask. LoginTask runs the request off the main thread. When the
 * response allows login and carries a person, it stores that person and the typed password in
 * AppConfig and opens MenuCenterActivity. One fixed user and password pair instead shows version
 * and installation data in infoText, and the autoLogin flag read from the launching intent changes
 * what Back does.
 */
package com.alralia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.psapp_gaia.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.SecretKeyProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.model.LoginResponse;

import app.net.ConnectivityChecker;
import app.net.HttpClient2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends ToolbarActivity {

    EditText userField, passwordField;

    /**
     * Set from the "LogeoAutomatico" intent extra in onCreate and read only by onBackPressed;
     * false when the extra is absent.
     */
    boolean autoLogin = false;

    ToggleButton rememberUserToggle, rememberPassToggle, autoLoginToggle, showPassToggle;
    ProgressBar progressBar;
    TextView recoverLinkText, infoText;

    /**
     * muestra informacion del paquete instalado
     */
    private void mostrarInfoApp() {
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionNumber = pinfo.versionName;

        // Shows the same API route resource that entrar inserts into the login URL, so the
        // displayed value is the path this build calls.
        String rutaApi = getString(R.string.ruta_generica);

        String datosApp = getString(R.string.version_app) + versionNumber + "\n" +
                getString(R.string.version_api) + rutaApi + "\n" +
                getString(R.string.version_code) + pinfo.versionCode + "\n";
        // Tipo_Instalacion chooses which extra lines are appended; a value other than 0, 1 or 2
        // matches no case, so only the three version lines are shown.
        switch (getResources().getInteger(R.integer.Tipo_Instalacion)) {
            case 0:
                datosApp += getString(R.string.app_provisport)
                        + getResources().getInteger(R.integer.Codigo_Cadena) + "\n";
                break;
            case 1:
                datosApp += getString(R.string.tipo_instalacion_1) + "\n" +
                        getString(R.string.idInstalacion) + getResources().getInteger(R.integer.ID_Instalacion) + "\n";
                break;
            case 2:
                datosApp += getString(R.string.tipo_instalacion_2) + "\n" +
                        getString(R.string.codigo_cadena) + getResources().getInteger(R.integer.Codigo_Cadena) + "\n";
                break;
        }

        infoText.setVisibility(View.VISIBLE);
        infoText.setText(datosApp);

    }

    public String limpiarDatosInput(String input) {
        return input.replace(" ", "").replace("\n", "");
    }
    /**
     * Takes a View, so it can serve as a click handler; the view itself is not used. Only when the
     * fixed pair does not match does it touch preferences or the network.
     */
    public void entrar(View v) {

        String user = limpiarDatosInput(userField.getText().toString());
        String password = limpiarDatosInput(passwordField.getText().toString());

        // En caso de que el usuario y contraseña coincidan se abre la opcion para abrir los datos
        // de la aplicacion
        if (user.equalsIgnoreCase("provisinfo") && password.equalsIgnoreCase("provisinfo1")) {
            mostrarInfoApp();
        } else {
            // guardar las credenciales de acceso en memoria (la contraseña solo si se quiere recordar o entrar automáticamente)
            SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("UsuarioRecordado", user);
            // The password is stored only if remember-password or auto-login is checked; otherwise
            // an empty string overwrites any password saved earlier. The user name is always
            // stored, but onCreate restores it only while recordarUser is true.
            editor.putString("PassRecordado", rememberPassToggle.isChecked() || autoLoginToggle.isChecked() ? password : "");
            editor.putBoolean("recordarUser", rememberUserToggle.isChecked());
            editor.putBoolean("recordarPass", rememberPassToggle.isChecked());
            editor.putBoolean("recordarAuto", autoLoginToggle.isChecked());
            // commit writes synchronously, so the saved values are in place before the network
            // check and the request below.
            editor.commit();


            // comprobar si hay internet y se puede acceder a la app
            if (ConnectivityChecker.isConnected(this)) {
                // The key is scoped to the center and requested for the same installation id that
                // is sent as idInstalacion.
                SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);
                String secretKey = secretKeyProvider.getSecretKey(AppConfig.installationId);

                // The URL is the configured API host, then the generic route resource, then the
                // login action, always over https.
                String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("idInstalacion", String.valueOf(AppConfig.installationId)));
                params.add(new BasicNameValuePair("email", user));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("secretKey", secretKey));
                // Creating the task shows the progress bar at once; execute then runs the POST in
                // the background with the params list built above.
                new LoginTask(params).execute(url);
            } else {
                Toast.makeText(this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After an automatic login, Back does not return to the previous screen; it opens
        // ProvisportGenericaActivity and finishes this one.
        if (autoLogin) {
            Intent pintent = new Intent(this, ProvisportGenericaActivity.class);
            startActivity(pintent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_login);
        initToolbar();


        // recupero vistas
        infoText = findViewById(R.id.infotext);
        recoverLinkText = findViewById(R.id.linkRecordarPass);
        userField = findViewById(R.id.usuario);
        passwordField = findViewById(R.id.password);
        rememberUserToggle = findViewById(R.id.user);
        rememberPassToggle = findViewById(R.id.pass);
        showPassToggle = findViewById(R.id.verpass);
        autoLoginToggle = findViewById(R.id.auto);
        progressBar = findViewById(R.id.pb1);

        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);

        // cargo imagenes
        this.findViewById(R.id.imageView).setBackground(AppUtils.getDrawable(1,this.getResources(),getApplicationContext()));
        this.findViewById(R.id.imageView2).setBackground(AppUtils.getDrawable(2, this.getResources(), getApplicationContext()));

        // actualizar colores
        ((TextView) findViewById(R.id.centro)).setTextColor(AppConfig.configuration.getTextColor());
        ((TextView) findViewById(R.id.centro1)).setTextColor(AppConfig.configuration.getTextColor());
        this.findViewById(R.id.centro).setBackgroundColor(AppConfig.configuration.getBackgroundColor());
        this.findViewById(R.id.centro1).setBackgroundColor(AppConfig.configuration.getBackgroundColor());
        userField.setLinkTextColor(AppConfig.configuration.getAccentColor());
        passwordField.setLinkTextColor(AppConfig.configuration.getAccentColor());
        rememberUserToggle.setLinkTextColor(AppConfig.configuration.getAccentColor());
        rememberPassToggle.setLinkTextColor(AppConfig.configuration.getAccentColor());
        showPassToggle.setLinkTextColor(AppConfig.configuration.getAccentColor());

        rememberUserToggle.setLinkTextColor(AppConfig.configuration.getAccentColor());
        ((ToggleButton)findViewById(R.id.auto)).setLinkTextColor(AppConfig.configuration.getAccentColor());

        ((Button)findViewById(R.id.button1)).setTextColor(AppConfig.configuration.getTextColor());
        findViewById(R.id.button1).setBackgroundColor(AppConfig.configuration.getBackgroundColor());

        //recuperar el parámetros de autologin del intent
        Intent intent = getIntent();
        // The extra defaults to false, so a plain launch keeps the default Back behaviour.
        autoLogin = intent.getBooleanExtra("LogeoAutomatico", false);

        // agregar subrayado a las textview
        recoverLinkText.setPaintFlags(recoverLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // comprobar si el usuario quería que se recordaran sus datos
        if(sharedPreferences.getBoolean("recordarUser",false)){
            rememberUserToggle.setChecked(true);
            userField.setText((sharedPreferences.getString("UsuarioRecordado","")));
        }
        if(sharedPreferences.getBoolean("recordarPass",false)){
            rememberPassToggle.setChecked(true);
            // PassRecordado may be an empty string if the password was last saved with both
            // remember-password and auto-login unchecked.
            passwordField.setText((sharedPreferences.getString("PassRecordado","")));
        }
        if(sharedPreferences.getBoolean("recordarAuto",false)){
            autoLoginToggle.setChecked(true);
        }

        // comprobar si se quiere ver la contraseña
        if(sharedPreferences.getBoolean("recordarVerPass",false)){
            showPassToggle.setChecked(true);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }



        // configurar listeners para guardar datos en memoria
        rememberUserToggle.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("recordarUser",b);
                editor.commit();
            }
        });

        rememberPassToggle.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("recordarPass",b);
                editor.commit();
            }
        });

        autoLoginToggle.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("recordarAuto",b);
                editor.commit();
            }
        });


        showPassToggle.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("recordarVerPass",b);
                editor.commit();
                // Checked switches the field to plain text without suggestions; unchecked switches
                // it back to the password variation that masks the characters.
                if(b){
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }else{
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreate, so onCreate colours the screen with
        // AppConfig.configuration as it stood before this call.
        AppConfig.init(this);
    }

    /**
     * Opens the registration URL in WebViewActivity with redirect type 2, then finishes, so
     * leaving the web view does not come back to this form.
     */
    public void recordarContrasena(View v){

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir",AppConfig.registrationUrls.value);
        startActivity(intent);

        finish();
    }

    /**
     * Comprueba la contraseña del usuario y si es correcta lo manda al menú
     */
    public class LoginTask extends AsyncTask<String, String, String> {
        List<NameValuePair> params;

        public LoginTask(List<NameValuePair> params){
            this.params = params;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            // Returns the raw response body, or whatever HttpClient2.post yields on failure;
            // onPostExecute sorts out null and the "KO" and "null" strings.
            return HttpClient2.post(uri[0], params);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);


            // The result is checked in this order: null or "KO" (any case) shows the no-connection
            // message; the literal text "null" shows the technical-problems message; anything else
            // is parsed as a LoginResponse.
            if (result != null && !result.equalsIgnoreCase("KO")) {

                if(result.equalsIgnoreCase("null")){
                    Toast.makeText(LoginActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                } else {
                    LoginResponse response = new LoginResponse(result);
                    // If login is allowed but no person is returned, nothing else happens: no
                    // message appears and the form stays open with the progress bar hidden.
                    if (response.loginAllowed) {

                        if (response.person != null) {

                            // guardar instalacion en configuracion
                            AppConfig.configuration.saveInstallation(AppConfig.installationId);

                            // guardar usuario logueado y su clave en memoria
                            AppConfig.loggedUser = response.person;
                            // The password is read again from the field as typed, not through
                            // limpiarDatosInput.
                            AppConfig.savedPassword = passwordField.getText().toString();

                            Intent pintent = new Intent(LoginActivity.this, MenuCenterActivity.class);
                            startActivity(pintent);
                            // Finishing removes the login form from the back stack, so Back on the
                            // menu does not return here.
                            finish();
                        }

                    } else {
                        // The server's own message explains the refusal.
                        Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                Toast.makeText(LoginActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }

}
