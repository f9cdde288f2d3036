/*
 * Login screen that builds a form themed from AppConfig and label tables, checks the entered email
 * and password, saves remember-me preferences, and posts the credentials in a LoginTask off the
 * main thread. On success it stores the person and password in AppConfig, opens either
 * MenuCenterActivity or UnificadaActivity, and finishes the host activity. On failure it shows a
 * dialog that offers password recovery and, when configured, help. In passport mode, sign-up and
 * password recovery go through a two-step choice in centersList: regions, then centers, handled by
 * RegionClickListener and CenterClickListener. That choice ends in a ConfigTask that loads the
 * chosen installation's configuration and opens its web page.
 */
package app.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.psapp_gaia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.SecretKeyProvider;

import app.config.AppConfig;
import app.config.AppUtils;
import model.ConfigData;
import app.model.LoginResponse;

import app.net.ConnectivityChecker;
import app.net.HttpClient2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.google.android.play.core.review.ReviewManager;

import com.google.android.gms.tasks.Task;

public class LoginFragment extends Fragment {
    TextView signUpLink;
    TextView rememberPassLink;
    ReviewInfo reviewInfo;
    TextView loginTitle;
    Button loginButton;
    ProgressBar progressBar;
    FrameLayout loginLayout;
    CheckBox rememberCheck;
    View headerView;
    ListView centersList;
    /**
     * Filled from the fragment's "user" and "password" arguments in onCreate. When both are
     * non-empty, onCreateView starts an automatic login with them.
     */
    String rememberedUser = "";
    String rememberedPassword = "";
    /**
     * Label table looked up by code for texts and URLs; loaded in onCreate and loaded again in
     * onCreateView if it is still null there.
     */
    HashMap<String, String> labels = null;
    /**
     * Non-null only while a login request runs. login returns early when it is set, and LoginTask
     * clears it in onPostExecute or onCancelled.
     */
    LoginTask loginTask;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Login started from the button passes rememberAuto false, so a failed attempt leaves the
     * stored recordarAuto flag as it is.
     */
    private void startLogin(String email, String password) {
        login(email, password, false);
    }

    /**
     * Checks the fields, then starts the request. The password is checked before the email, so
     * when both are empty both show an error and focus ends on the username field.
     */
    private void login(String email, String password, boolean rememberAuto) {
        // A call made while a request runs is ignored, so repeated taps cannot start logins in
        // parallel.
        if (loginTask != null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        usernameField.setError(null);
        passwordField.setError(null);

        View view;
        boolean cancelar = false;
        view = null;
        if (password.isEmpty()) {
            passwordField.setError(getString(R.string.error_field_required));
            view = passwordField;
            cancelar = true;
        }
        if (email.isEmpty()) {
            usernameField.setError(getString(R.string.error_field_required));
            view = usernameField;
            cancelar = true;
        }

        // When a check fails the spinner is hidden again and no task is created, so loginTask
        // stays null.
        if (cancelar) {
            progressBar.setVisibility(View.INVISIBLE);
            view.requestFocus();
        } else {
            // useChainId comes from the configuration's passport flag. LoginTask checks it again,
            // together with the other passport conditions, before it sends the chain id.
            loginTask = new LoginTask(email, password, AppConfig.configuration.isPassport(), rememberAuto);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Hides the soft keyboard for the window that holds view. The view must be attached, because
     * its window token is used.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Keeps the review-flow result for the Review button of the info dialog. If the task failed,
     * reviewInfo keeps its earlier value.
     */
    private void storeReviewInfo(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            reviewInfo = task.getResult();
        }
    }

    /**
     * Opens WebViewActivity with the URL stored under label key 03001000, the same key
     * onCreateView checks before it shows this button.
     */
    private void openHelp(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", AppUtils.getLabel("03001000", labels));
        intent.putExtra("quitarMenu", true);
        startActivity(intent);
    }

    private void onLoginClicked(View view) {
        entrar(view);
    }

    private void onSignUpClicked(View view) {
        darDeAlta(view);
    }

    private void onRecoverPassClicked(View view) {
        openPasswordRecovery(view);
    }

    private void onRegisterClicked(View view) {
        darDeAlta(view);
    }

    /**
     * Dialog reached from entrar with the diagnostic credentials. It shows the app version, API
     * paths, package and version code, and offers an in-app review and a crash button. The review
     * flow is requested first, so reviewInfo can be filled before Review is tapped.
     */
    private void showAppInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ReviewManager manager = ReviewManagerFactory.create(getContext());
        manager.requestReviewFlow().addOnCompleteListener(task -> storeReviewInfo(task));

        String message = getString(R.string.version_app) + pInfo.versionName +
                "\nRuta api: " + AppConfig.configuration.getApiUrl() + "\n" +
                getString(R.string.version_api) + getString(R.string.ruta_generica) +
                "\nRuta apibase: " + getString(R.string.url_apibase) + "\n" +
                "Package: " + getContext().getPackageName() + "\n" +
                getString(R.string.version_code) + pInfo.versionCode + "\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.idInstalacion) + AppConfig.configuration.getInstallationId())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Review", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        manager.launchReviewFlow(getActivity(), reviewInfo)
                                .addOnCompleteListener(task -> onReviewComplete(task));
                    }

                    private void onReviewComplete(Task<Void> task) {
                        Toast.makeText(LoginFragment.this.getContext(), "(Rating: launchReviewFlow() success)",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Crashlytics", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Throws from the click callback on the main thread. Nothing here catches
                        // it, so the exception ends the app process.
                        throw new RuntimeException("Test Crash");
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        // Hides the region/center list each time the fragment resumes, so coming back from the web
        // page shows the login form instead of a half-finished choice.
        centersList.setVisibility(View.GONE);
        super.onResume();
    }

    /**
     * In passport mode the intent goes to the region/center list with alta true and is started
     * later by ConfigTask. Otherwise the configured sign-up URL opens at once.
     */
    public void darDeAlta(View view) {
        //si tiene activada la opcion de unificación de apps, se debe preguntar en que centro se quiere dar de alta
        //comprobamos si es un router pasaporte
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if (AppConfig.isPassportMode) {
            showCenters(intent, true);
        } else {
            intent.putExtra("ir", AppConfig.configuration.getSignUpUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    public void entrar(View view) {
        // Both fields are read and normalized before the diagnostic check and before anything is
        // saved.
        String email = usernameField.getText().toString();
        //Normalizamos
        email = AppUtils.normalize(email);
        String password = passwordField.getText().toString();
        //Normalizamos
        password = AppUtils.normalize(password);
        //Comprobar si se trata del usuario de diagnóstico
        if (email.equalsIgnoreCase("debuginfo") && password.equalsIgnoreCase("debuginfo1")) {
            //Mostrar datos de la app
            showAppInfo();
        } else {
            //Grabamos las credenciales; recordarUser, recordarPass y la contraseña solo si se ha marcado recordar
            SharedPreferences sp = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            // In this branch the username is saved each time. The password is saved only when the
            // remember box is checked; otherwise an empty string replaces any earlier one. All
            // three remember flags follow the box.
            spEditor.putString("UsuarioRecordado", email);
            spEditor.putString("PassRecordado", rememberCheck.isChecked() ? password : "");
            spEditor.putBoolean("recordarUser", rememberCheck.isChecked());
            spEditor.putBoolean("recordarPass", rememberCheck.isChecked());
            spEditor.putBoolean("recordarAuto", rememberCheck.isChecked());
            // apply writes in the background. The preferences are saved even when the connectivity
            // check below then blocks the login.
            spEditor.apply();

            // With no connection only a toast is shown, and no task starts.
            if (!ConnectivityChecker.isConnected(getContext())) {
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            } else {
                startLogin(email, password);
            }
        }
    }

    /**
     * Shows the region list and installs a RegionClickListener that holds the intent and the alta
     * flag. When a region is tapped, that listener switches the list to the centers of that
     * region.
     */
    public void showCenters(Intent intent, final boolean alta) {
        final String[] names = loadRegions();
        centersList.setOnItemClickListener(new RegionClickListener(this, names, intent, alta));
    }

    /**
     * Clears the form errors and the list, fills centersList with AppConfig's distinct regions
     * under a new header, and shows it. It returns the region names in adapter order, so a
     * listener can map list position p to names[p-1].
     */
    public String[] loadRegions() {
        hideKeyboard(getContext(), getView());
        usernameField.setError(null);
        passwordField.setError(null);
        centersList.setAdapter(null);
        List<String> regions = AppConfig.getDistinctRegions();
        // Each row is drawn in the navigation text color. Rows are centered only on API 17 and
        // above, where setGravity is called.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, regions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the Item from ListView
                TextView view = (TextView) super.getView(position, convertView, parent);

                view.setTextColor(AppConfig.configuration.getNavigationTextColor());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    view.setGravity(Gravity.CENTER);
                }

                return view;
            }
        };
        // The previous header, whether for regions or centers, is removed before a new one is
        // added, so opening the list again does not stack headers. headerView keeps the current
        // header for the next removal.
        centersList.removeHeaderView(headerView);
        centersList.setAdapter(adapter);
        synchronized (centersList) {
            centersList.notifyAll();
        }

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.header_centros_pasaporte, null);
        TextView textView = view.findViewById(R.id.text_header);
        textView.setText("SELECCIONA LA REGIÓN");
        textView.setTextColor(AppConfig.configuration.getBackgroundColor());
        textView.setBackgroundColor(AppConfig.configuration.getNavigationTextColor());
        centersList.addHeaderView(view);
        centersList.setVisibility(View.VISIBLE);
        headerView = view;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(dm);
        return regions.toArray(new String[0]);
    }

    /**
     * Hides the list only when it is currently visible; in any other state it is left as it is.
     */
    public void hideCenters() {
        if (centersList.getVisibility() == View.VISIBLE) {
            centersList.setVisibility(View.GONE);
        }
    }

    /**
     * Same branching as darDeAlta but with alta false, so ConfigTask later opens the
     * forgot-password URL instead of the sign-up URL. The failure dialog calls this with a null
     * view, which this method does not read.
     */
    public void openPasswordRecovery(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if (AppConfig.isPassportMode) {
            showCenters(intent, false);
        } else {
            intent.putExtra("ir", AppConfig.configuration.getForgotPasswordUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    /**
     * Lifecycle
     **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Labels and remembered credentials load before the view exists. Missing arguments leave
        // both credentials empty, which turns off auto-login in onCreateView.
        super.onCreate(savedInstanceState);
        labels = AppUtils.loadLabels(0, getContext());
        Bundle arguments = getArguments();
        if (arguments != null) {
            rememberedUser = arguments.getString("user", "");
            rememberedPassword = arguments.getString("password", "");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credenciales, container, false);

        // Set up the login form.
        usernameField = view.findViewById(R.id.usuario);
        passwordField = view.findViewById(R.id.password);
        rememberPassLink = view.findViewById(R.id.linkRecordarPass);
        signUpLink = view.findViewById(R.id.linkDarAlta);
        rememberCheck = view.findViewById(R.id.recordar);
        loginButton = view.findViewById(R.id.btn_entrar);
        progressBar = view.findViewById(R.id.pb_log);
        centersList = view.findViewById(R.id.centrosLV);
        loginLayout = view.findViewById(R.id.fl_log);
        loginTitle = view.findViewById(R.id.TV_iniciarSesion);
        Button registerButton = view.findViewById(R.id.btn_alta);
        ImageView imageView = view.findViewById(R.id.loginlogo);
        imageView.setImageDrawable(AppUtils.getDrawable(0, getResources(), getContext()));
        // The register and help buttons start hidden. Each one is shown below only when its own
        // condition holds.
        registerButton.setVisibility(View.GONE);
        view.findViewById(R.id.btn_ayuda).setVisibility(View.GONE);

        // Loads the labels again if onCreate left them null.
        if (labels == null)
            labels = AppUtils.loadLabels(0, getContext());

        usernameField.setHint(AppUtils.getText(getContext(), "02001000", labels));
        passwordField.setHint(AppUtils.getText(getContext(), "02001001", labels));
        rememberCheck.setText(AppUtils.getText(getContext(), "02001002", labels));
        rememberPassLink.setText(AppUtils.getText(getContext(), "02001003", labels));
        loginButton.setText(AppUtils.getText(getContext(), "02001004", labels));
        signUpLink.setText(AppUtils.getText(getContext(), "02001005", labels));
        registerButton.setText(AppUtils.getText(getContext(), "02001005", labels));
        String ayudaUrl = AppUtils.getText(getContext(), "03001000", labels);
        // The help button appears only when label 03001000 has a non-empty value; openHelp reads
        // the same key for the URL.
        if (ayudaUrl != null && !ayudaUrl.isEmpty()) {
            Button btn_ayuda = view.findViewById(R.id.btn_ayuda);
            btn_ayuda.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
            btn_ayuda.setTextColor(AppConfig.configuration.getNavigationTextColor());
            btn_ayuda.setText(AppUtils.getText(getContext(), "02001006", labels));
            btn_ayuda.setVisibility(View.VISIBLE);
            btn_ayuda.setOnClickListener(this::openHelp);
        }

        //Ponemos los colores correspondientes en los enlaces
        usernameField.setLinkTextColor(AppConfig.configuration.getAccentColor());
        passwordField.setLinkTextColor(AppConfig.configuration.getAccentColor());
        loginButton.setTextColor(AppConfig.configuration.getPrimaryColor());
        loginButton.setBackgroundColor(AppConfig.configuration.getNavigationTextColor());

        //Añadimos el subrayado a los textos de enlace
        rememberPassLink.setPaintFlags(rememberPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signUpLink.setPaintFlags(signUpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Cambiamos los colores del checkbox
        rememberCheck.setTextColor(AppConfig.configuration.getNavigationTextColor());
        loginTitle.setTextColor(AppConfig.configuration.getAccentColor());

        // Auto-sizing is available from API 26. The checkbox text shrinks to fit, between 1 and 17
        // dp in 1 dp steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rememberCheck.setAutoSizeTextTypeUniformWithConfiguration(
                    1, 17, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Both checkbox images are cast to BitmapDrawable to get their bitmaps, so
        // AppUtils.getDrawable must return bitmap drawables for these two ids.
        Bitmap checked = ((BitmapDrawable) AppUtils.getDrawable(116, getResources(), getContext())).getBitmap();
        Bitmap unchecked = ((BitmapDrawable) AppUtils.getDrawable(115, getResources(), getContext())).getBitmap();

        // Both images are scaled to one square side: the rounded pixel size dpToPx gives for 20
        // dp.
        int width = Math.round(AppUtils.dpToPx(getContext(), 20));
        BitmapDrawable checkedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(checked, width, width, true));
        BitmapDrawable uncheckedDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(unchecked, width, width, true));

        // StateListDrawable uses the first entry that matches. The checked entry must come before
        // the wildcard, because the wildcard matches any state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        states.addState(StateSet.WILD_CARD, uncheckedDrawable);
        rememberCheck.setButtonDrawable(states);

        loginButton.setOnClickListener(this::onLoginClicked);
        signUpLink.setOnClickListener(this::onSignUpClicked);
        rememberPassLink.setOnClickListener(this::onRecoverPassClicked);

        // The fields are filled from the arguments before the possible auto-login below.
        usernameField.setText(rememberedUser);
        passwordField.setText(rememberedPassword);

        // With no sign-up URL, the link is hidden. With a URL, the link is shown, or, when the
        // mostrarBotonDarDeAlta resource is true, the themed register button is shown in its
        // place.
        if (AppConfig.configuration.getSignUpUrl() == null || AppConfig.configuration.getSignUpUrl().isEmpty()) {
            signUpLink.setVisibility(View.INVISIBLE);
        } else {
            signUpLink.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.INVISIBLE);
            if (getContext().getResources().getBoolean(R.bool.mostrarBotonDarDeAlta)) {
                signUpLink.setVisibility(View.INVISIBLE);
                registerButton.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
                registerButton.setTextColor(AppConfig.configuration.getNavigationTextColor());
                registerButton.setText(getContext().getString(R.string.darme_de_alta_en_el_centro));
                registerButton.setVisibility(View.VISIBLE);
                registerButton.setOnClickListener(this::onRegisterClicked);
            }
        }
        // When AppConfig.isSid is set, both sign-up controls get a fixed text that replaces the
        // label texts set above.
        if (AppConfig.isSid) {
            signUpLink.setText("Inscríbete");
            ((Button) view.findViewById(R.id.btn_alta)).setText("Inscríbete");
        }
        // Auto-login runs only when both remembered values are non-empty. It passes rememberAuto
        // true, so a failed attempt in passport mode clears the recordarAuto preference.
        if (!rememberedUser.isEmpty() && !rememberedPassword.isEmpty()) {
            login(rememberedUser, rememberedPassword, true);
        }
        return view;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {

        private final String email;

        private final String password;

        private final String secretKey;

        /**
         * useChainId allows the chain id to be sent; rememberAuto marks an automatic login, whose
         * failure clears recordarAuto in passport mode.
         */
        private final boolean useChainId;
        private final boolean rememberAuto;

        /**
         * Trims both credentials. The secret key is read here, on the thread that creates the
         * task, using AppConfig.installationId as it is at that moment.
         */
        LoginTask(String email, String password, boolean useChainId, boolean rememberAuto) {
            this.email = email.trim();
            this.password = password.trim();
            SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, LoginFragment.this.getContext());
            this.secretKey = secretKeyProvider.getSecretKey(AppConfig.installationId);
            this.useChainId = useChainId;
            this.rememberAuto = rememberAuto;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Posts the form to the login endpoint on the configured API host. The raw response
            // string goes to onPostExecute.
            String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword";
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("idInstalacion", String.valueOf(AppConfig.installationId)));
            form.add(new BasicNameValuePair("email", email));
            form.add(new BasicNameValuePair("password", password));
            form.add(new BasicNameValuePair("secretKey", secretKey));

            // The chain id is added only when all four passport conditions hold and the chain id
            // is above zero. With getCadena() at 0, for example, it is left out.
            if (this.useChainId && AppConfig.configuration.isPassport() && AppConfig.isPassportMode && AppConfig.configuration.getCadena() > 0) {
                form.add(new BasicNameValuePair("idCadena", String.valueOf(AppConfig.configuration.getCadena())));
            }

            return HttpClient2.post(url, form);
        }

        @Override
        protected void onPostExecute(final String result) {
            // loginTask is cleared first, so the next attempt is allowed whatever the outcome.
            loginTask = null;
            LoginResponse loginResponse = new LoginResponse(result);
            progressBar.setVisibility(View.INVISIBLE);
            // If login is allowed but no person comes back, nothing more happens: the spinner
            // stays hidden and the activity stays open.
            if (loginResponse.loginAllowed) {
                //Grabamos la primera vez que ha entrado para que en la primera entrada,
                //en vez de ir al Menucenter, vaya a UnificadaActivity
                if (loginResponse.person != null) {
                    AppConfig.loggedUser = loginResponse.person;
                    AppConfig.savedPassword = this.password;
                    SharedPreferences preferences = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    // The installation id is read before the passport branch can change it, so the
                    // check below can tell whether the user moved to another installation.
                    int idInstallationBefore = AppConfig.configuration.getInstallationId();
                    if (AppConfig.isPassportMode) {
                        //si es pasaporte se pone la instalacion de la persona
                        progressBar.setVisibility(View.VISIBLE);
                        AppConfig.setInstallationId(loginResponse.person.installationId);
                        AppConfig.configuration.setInstallationId(AppConfig.installationId);
                        SharedPreferences.Editor spEditor = preferences.edit();
                        spEditor.putBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena(), true);
                        spEditor.apply();
                    }
                    //Comprobamos si es primera vez y antes estaba en la misma instalación. Si ahora estaba no es la primera vez
                    if (AppConfig.configuration.getInstallationId() == idInstallationBefore && !preferences.getBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena(), false)) {
                        Intent intent = new Intent(getContext(), MenuCenterActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the current back stack, so Back from the
                        // menu does not return to the login screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        //Está en otra instalación o es la primera vez
                        Intent intent = new Intent(getContext(), UnificadaActivity.class);
                        // The raw login response is passed on as the personaRecarga extra.
                        intent.putExtra("personaRecarga", result);
                        startActivity(intent);
                    }
                    // The host activity is finished after either activity is started.
                    getActivity().finish();
                }
            } else {
                //Si ha habido error desactivamos el inicio de sesión automático
                if (AppConfig.isPassportMode && rememberAuto) {
                    SharedPreferences sp = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spEditor = sp.edit();
                    spEditor.putBoolean("recordarAuto", false);
                    spEditor.apply();
                }

                // The help button is added only when label 03001001 is non-empty; openHelpWeb
                // reads the same label again for the URL.
                String ayudaWeb = AppUtils.getLabel("03001001", labels);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(AppUtils.getText(getContext(), "02001008", labels))
                        .setMessage(AppUtils.getText(getContext(), "02001009", labels))
                        .setCancelable(false)
                        .setPositiveButton(R.string.cerrar, (dialog, id) -> dismissDialog(dialog, id))
                        .setNeutralButton(AppUtils.getText(getContext(), "02001003", labels), (dialog, id) -> recoverPassword(dialog, id));
                if (ayudaWeb != null && !ayudaWeb.isEmpty()) {
                    builder.setNegativeButton(AppUtils.getLabel("02001007", labels), (dialog, id) -> openHelpWeb(dialog, id));
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        private static void dismissDialog(DialogInterface dialog, int id) {
            dialog.dismiss();
        }

        /**
         * Opens password recovery without a view; openPasswordRecovery does not use its view, so
         * null is accepted.
         */
        private void recoverPassword(DialogInterface dialog, int id) {
            openPasswordRecovery(null);
        }

        private void openHelpWeb(DialogInterface dialog, int id) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("tipoRedireccion", 2);
            intent.putExtra("ir", AppUtils.getLabel("03001001", labels));
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }

        /**
         * Clears the in-flight guard and hides the spinner, so a cancelled task does not block
         * later logins.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches one installation's configuration for the passport sign-up or recovery flow, then
     * starts the prepared web intent with the matching URL.
     */
    class ConfigTask extends AsyncTask<Intent, Intent, String> {
        /**
         * Set in doInBackground to the intent passed to execute, and read in onPostExecute to
         * choose and attach the URL.
         */
        public Intent intent;

        public ConfigTask() {
        }

        @Override
        protected String doInBackground(Intent... params) {
            // The installation id comes from the idinstalacion extra set by CenterClickListener;
            // if that extra is missing, getInt returns 0.
            int idInstalacion = params[0].getExtras().getInt("idinstalacion");
            intent = params[0];
            String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) +
                    "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion=" + idInstalacion + "&secretKey=";
            // The key is requested with no installation argument, unlike LoginTask, which passes
            // AppConfig.installationId.
            url += new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, getContext()).getSecretKey();
            return HttpClient2.get(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result skips all parsing; only the spinner is hidden.
            if (result != null) {
                try {
                    ConfigData configuration = new ConfigData();
                    JSONObject jObject = new JSONObject(result);
                    // Extract data from json and store into local variables
                    int codeResult = Integer.parseInt(jObject.get("Code").toString());
                    // For codes 202 and 403 a notice is shown whose only button restarts at
                    // FullLoginActivity on a cleared task. Any other code is treated as success,
                    // and Configuracion is read.
                    if (codeResult == 202 || codeResult == 403) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.Aviso));
                        builder.setMessage("Este club todavía no tiene disponible la nueva App ClubZone. \nEstamos trabajando en ello y en breve tendrás acceso. \nMientras tanto puedes seguir usando el acceso desde la Web");
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(getActivity(), FullLoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        JSONObject config = jObject.getJSONObject("Configuracion");
                        configuration.loadFromJson(config);
                        //si es alta, se le pone la configuración de alta y si no, la de recordar pass
                        if (intent.getExtras().getBoolean("alta")) {
                            intent.putExtra("ir", configuration.getSignUpUrl());
                        } else {
                            intent.putExtra("ir", configuration.getForgotPasswordUrl());
                        }
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    // Any failure in parsing, such as a non-numeric Code or a missing
                    // Configuracion, ends in a general toast and the intent is not started.
                    Toast.makeText(getContext(), "Ha ocurrido un error. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
                }
            }
            // Hides the spinner that CenterClickListener showed, after success, the notice, an
            // error or a null result.
            progressBar.setVisibility(View.GONE);
        }
    }
}
