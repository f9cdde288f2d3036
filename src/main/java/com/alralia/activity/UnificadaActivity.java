package com.alralia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.psapp_gaia.R;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import fragments.CenterCodeFragment;
import fragments.DownloadConfigFragment;
import model.ConfigData;
import app.model.LoginResponse;
import app.net.ConnectivityChecker;

/**
 * Actividad de arranque principal de la aplicación.
 * <p>
 * Responsabilidades principales:
 * <ul>
 *     <li>Comprobar conectividad a Internet antes de continuar con el flujo de inicio.</li>
 *     <li>Verificar actualizaciones de la app y validar fecha/hora del dispositivo.</li>
 *     <li>Decidir qué fragmento inicial cargar (descarga de configuración o selección de centro).</li>
 *     <li>Inicializar estado global usando {@link AppConfig}.</li>
 * </ul>
 */
public class UnificadaActivity extends ToolbarActivity {

    /**
     * Valor global que indica si el usuario ha optado por "recordar" el inicio de sesión.
     * <p>
     * Se lee de las preferencias en el arranque y se pone a {@code false} al cerrar sesión.
     */
    public static boolean rememberAuto = false;

    /**
     * Persona recibida en el extra "personaRecarga" cuando no se ha cerrado sesión.
     * <p>
     * Vale {@code null} si no se recibe.
     */
    public static LoginResponse reloadedPerson = null;

    /**
     * Indicador de estado de carga; se oculta cuando hay conectividad.
     */
    ProgressBar progressBar;

    /**
     * Contenedor donde se hospeda el fragmento inicial.
     */
    FrameLayout container;

    /**
     * Gestor de actualizaciones de Google Play.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Handler usado para retrasar el arranque mediante
     * {@link #startupRunnable}.
     */
    Handler handler;

    /**
     * Runnable que contiene la lógica principal de arranque.
     * <p>
     * Se ejecuta con un retraso de 1000 ms.
     */
    Runnable startupRunnable;

    /**
     * Bandera que indica si se ha solicitado el cierre de sesión
     * (extra "logout" del Intent).
     */
    public boolean logoutRequested = false;

    /**
     * Listener para el estado de instalación de actualizaciones de Google Play.
     * <p>
     * Se desregistra cuando el estado de instalación es {@link InstallStatus#INSTALLED} o al destruir la actividad.
     */
    InstallStateUpdatedListener installStateListener = null;

    /**
     * Administrador de fragmentos propio de esta actividad.
     * <p>
     * Se usa para reemplazar el contenido del contenedor principal por los fragmentos de la app.
     * <p>
     * En caso de fallo, se recrea la actividad.
     */
    FragmentManager fragmentManager;

    /**
     * Muestra un diálogo modal informando de que la hora del dispositivo es incorrecta.
     * <p>
     * Acciones disponibles:
     * <ul>
     *     <li>Aceptar: abre la pantalla de ajustes de fecha/hora del sistema.</li>
     *     <li>Cancelar: reanuda el flujo de arranque usando {@link #handler} y {@link #startupRunnable}.</li>
     * </ul>
     *
     * El diálogo se configura como no cancelable para evitar cerrarlo sin intervención del usuario.
     */
    private void showIncorrectTimeDialog() {
        // The time dialog cannot be dismissed. Choosing Cancel retries startup after 1000 ms
        // without checking the time again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.hora_incorrecta));
        builder.setMessage(getString(R.string.hora_incorrecta_cambiar));
        builder.setPositiveButton(getString(R.string.aceptar), this::openDateSettings);
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The runnable is posted before the dialog is dismissed, so startup goes on even
                // if the time stays wrong.
                handler.postDelayed(startupRunnable, 1000);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false); // No permitir cierre sin interacción
        builder.setIcon(AppUtils.getDrawable(0, getResources(),
                getApplicationContext())); // Icono del diálogo
        builder.show();
    }

    /**
     * Muestra un diálogo informando de que existe una actualización disponible en la tienda.
     * <p>
     * Acciones disponibles:
     * <ul>
     *     <li>Actualizar: abre la ficha de la app en Google Play mediante {@link Intent}.</li>
     *     <li>Cancelar: continúa con el flujo normal llamando a {@link #continueStartup()}.</li>
     * </ul>
     * <p>
     * El diálogo no es cancelable para asegurar que el flujo de arranque dependa de decisión del usuario.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nueva_version));
        builder.setMessage(getString(R.string.nueva_version_descargar));
        builder.setPositiveButton(getString(R.string.actualizar), this::openStore);
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing Cancel goes back to continueStartup, which still checks the device
                // time.
                continueStartup();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false); // No permitir cierre sin interacción
        builder.setIcon(AppUtils.getDrawable(0, getResources(), getApplicationContext()));
        builder.show();
    }

    /**
     * Continúa el flujo de arranque tras comprobar actualizaciones.
     * <p>
     * Reglas:
     * <ul>
     *     <li>Si la fecha/hora del dispositivo no es correcta, se muestra {@link #showIncorrectTimeDialog()}.</li>
     *     <li>Si la fecha/hora es correcta, se programa la ejecución de {@link #startupRunnable} tras
     *     un retraso de {@code 1000 ms} mediante {@link #handler}.</li>
     * </ul>
     */
    private void continueStartup() {
        // Startup is blocked on a wrong clock because AppUtils.isTimeCorrect must pass before
        // startupRunnable is scheduled.
        if (!AppUtils.isTimeCorrect(getApplicationContext())) {
            showIncorrectTimeDialog();
        } else {
            handler.postDelayed(startupRunnable, 1000);
        }
    }

    /**
     * Comprueba si hay actualizaciones disponibles en Google Play.
     * <p>
     * Flujo:
     * <ul>
     *     <li>Obtiene el gestor de actualizaciones.</li>
     *     <li>Registra un listener para escuchar cambios de estado de instalación.</li>
     *     <li>Consulta la información de actualización y delega en
     *     {@link #onUpdateAvailabilityResult(AppUpdateInfo)}.</li>
     *     <li>Si falla, {@link #onUpdateCheckFailed(Exception)}.</li>
     * </ul>
     */
    private void checkForUpdates() {
        try {
            // Any synchronous failure while getting the manager or registering the listener falls
            // back to normal startup, so update checks never block the app.
            appUpdateManager = AppUpdateManagerFactory.create(this);
            installStateListener = this::onInstallStateChanged;
            // The listener is registered before the query. It is removed when the state is INSTALLED or
            // when the activity is destroyed.
            appUpdateManager.registerListener(installStateListener);
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(this::onUpdateAvailabilityResult)
                    .addOnFailureListener(this::onUpdateCheckFailed);
        } catch (Exception e) {
            Log.i("UpdatesCore", "checkUpdates: EXCEPTION " + e.getMessage());
            continueStartup();
        }
    }

    /**
     * Abre la pantalla de ajustes de fecha/hora del sistema.
     * <p>
     * Se utiliza cuando la aplicación detecta una fecha/hora incorrecta.
     *
     * @param dialog Diálogo origen del click.
     * @param which  Índice del botón pulsado.
     */
    private void openDateSettings(DialogInterface dialog, int which) {
        // The settings screen opens with request code 0; onActivityResult resumes startup with
        // it when the user comes back.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
        dialog.dismiss();
    }

    /**
     * Abre la ficha de la aplicación en Google Play para actualizarla.
     * <p>
     * Navegación mediante {@link Intent#ACTION_VIEW} con URI {@code market://details?id=<package>}.
     *
     * @param dialog Diálogo origen del click.
     * @param which  Índice del botón pulsado.
     */
    private void openStore(DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
        dialog.dismiss();
    }

    /**
     * Callback de cambios de estado de instalación de la actualización.
     * <p>
     * Cuando el estado es {@link InstallStatus#INSTALLED} se desregistra el listener; en todos los casos
     * se continúa el flujo de arranque.
     *
     * @param state Estado actual de la instalación.
     */
    private void onInstallStateChanged(InstallState state) {
        // Both branches call continueStartup, so every install-state change schedules
        // startupRunnable again and startup may run more than once.
        if (state.installStatus() == InstallStatus.INSTALLED) {
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(installStateListener);
            }
            continueStartup();
        } else {
            continueStartup();
            //Para comprobar estados de la descarga y lanzar mensajes de progreso,...
            Log.i("UpdatesCore", "InstallStateUpdatedListener: state: " + state.installStatus());
        }
    }

    /**
     * Resultado de la consulta de disponibilidad de actualización en Google Play.
     * <p>
     * Lógica:
     * <ul>
     *     <li>Si hay actualización disponible y se permite el tipo de actualización {@link AppUpdateType#FLEXIBLE},
     *     se muestra {@link #showUpdateDialog()}.</li>
     *     <li>Si el estado de instalación es {@link InstallStatus#DOWNLOADED}, se continúa el flujo.</li>
     *     <li>En cualquier otro caso, se continúa el flujo y se registra el estado.</li>
     * </ul>
     *
     * @param appUpdateInfo Información de actualización.
     */
    private void onUpdateAvailabilityResult(AppUpdateInfo appUpdateInfo) {
        // The update dialog is shown only when both checks on the update info pass. Every other
        // outcome continues startup.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            showUpdateDialog();
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            continueStartup();
        } else {
            continueStartup();
            Log.e("UpdatesCore", "checkForAppUpdateAvailability: something else");

        }
    }

    /**
     * Maneja el fallo al consultar actualizaciones en Google Play.
     * <p>
     * En caso de error, la aplicación continúa el flujo normal
     * para no bloquear el arranque.
     *
     * @param e Excepción lanzada.
     */
    private void onUpdateCheckFailed(Exception e) {
        continueStartup();
    }

    /**
     * Cierra la aplicación.
     *
     * @param dialog Diálogo origen.
     * @param which  Índice del botón pulsado.
     */
    private void exitApp(DialogInterface dialog, int which) {
        // Below API 21, finishAffinity is used to close the app. From API 21 on,
        // finishAndRemoveTask also removes the task from recents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finishAffinity();
        } else {
            finishAndRemoveTask();
        }
    }

    /**
     * Cierra el diálogo mostrado (cancel()).
     *
     * @param dialog Diálogo origen.
     * @param which  Índice del botón pulsado.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Reemplaza el fragmento cargado en el contenedor principal de la actividad.
     * <p>
     * Operación:
     * <ul>
     *     <li>Usa el {@link FragmentManager} propio para iniciar la transacción.</li>
     *     <li>Reemplaza el contenido de {@code R.id.container} con el fragmento y su etiqueta.</li>
     *     <li>Confirma la transacción.</li>
     * </ul>
     * <p>
     * Si ocurre cualquier excepción, se recrea la actividad con {@code recreate()}.
     *
     * @param fragment Fragmento a mostrar.
     * @param TAG      Etiqueta del fragmento.
     */
    public void replaceFragment(Fragment fragment, String TAG) {
        try {
            // If the transaction fails, for example after the state has been saved, the activity
            // is recreated and not left without a fragment.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, TAG)
                    .commit();
        } catch (Exception e) {
            recreate();
        }
    }

    /**
     * Gestiona el resultado de actividades lanzadas con {@code startActivityForResult}.
     * <p>
     * Para el código de petición 11 se registra un error si el resultado no es correcto; al volver
     * de los ajustes de fecha/hora (código 0) se continúa el arranque.
     *
     * @param requestCode Código de petición.
     * @param resultCode  Código de resultado.
     * @param data        Datos adicionales (si aplica).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is checked only for logging. No code shown here starts an activity with
        // that code.
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                //Comprobamos por si se ha producido algun error en la descarga de la app
                Log.e("UpdatesCore", "onActivityResult: app download failed");
            }
        } else if (requestCode == 0) {
            continueStartup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
        if (handler != null) {
            handler.removeCallbacks(startupRunnable);
        }
    }

    /**
     * Personaliza el comportamiento del botón "Atrás".
     * <p>
     * Caso especial:
     * <ul>
     *     <li>Si el fragmento actual tiene tag {@code "descargarassets"}, se ignora la acción de retroceso.</li>
     * </ul>
     * <p>
     * En el resto de casos :
     * <ul>
     *     <li>Muestra un diálogo de confirmación.</li>
     *     <li>Si el usuario confirma, se cierra la app.</li>
     *     <li>Si cancela, el diálogo se cierra.</li>
     * </ul>
     */
    @Override
    public void onBackPressed() {
        String tag = "default";
        try {
            // If the current fragment or its tag cannot be read, the tag stays "default", so the
            // exit dialog is still shown.
            tag =
                    getSupportFragmentManager().findFragmentById(R.id.container).getTag();
        } catch (Exception e) {
            // Ignorado: si no se puede leer el tag del fragmento actual, se mantiene "default".
        }
        //Si estamos descargando assets no dejamos volver atras
        if (!tag.equals("descargarassets")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.SeguroQuieresSalir);
            builder.setCancelable(false)
                    .setPositiveButton(R.string.Si,
                            this::exitApp)
                    .setNegativeButton(R.string.No, UnificadaActivity::cancelDialog);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Inicializa la actividad y orquesta el flujo principal de arranque.
     * <p>
     * Pasos:
     * <ol>
     *     <li>Carga el layout principal.</li>
     *     <li>Redirige las notificaciones {@code Personalizada} a
     *     {@link NotificationActivity}.</li>
     *     <li>Inicializa vistas, {@link FragmentManager} y {@link #handler}.</li>
     *     <li>Evalúa los extras de logout y recarga de persona.</li>
     *     <li>Define {@link #startupRunnable}, que carga el fragmento inicial
     *     si hay conectividad; si no, informa al usuario.</li>
     *     <li>Comprueba actualizaciones si procede; si no, continúa el arranque.</li>
     * </ol>
     *
     * @param savedInstanceState Estado previo serializado.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Carga de la actividad y layout principal
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Si se recibe una notificación personalizada, se redirige a la actividad dedicada
        // y se finaliza la actividad actual.
        Bundle extras = getIntent().getExtras();
        // For a "Personalizada" notification, this activity finishes and returns before startup.
        if (extras != null && extras.containsKey("tipo") && extras
                .getString("tipo").equals("Personalizada")) {
            //si es tipo de mensaje Personalizado, abrimos la actividad del mensaje
            Intent newIntent = new Intent(getApplicationContext(), NotificationActivity.class);
            newIntent.putExtras(extras);
            startActivity(newIntent);
            finish();
            return;
        }

        // Referencias de vistas y componentes de UI principales
        progressBar = findViewById(R.id.pb1);
        container = findViewById(R.id.container);

        fragmentManager = getSupportFragmentManager();

        // Cierre de sesión y persona a recargar
        logoutRequested = getIntent().getBooleanExtra("logout", false);
        // This is reset on every launch so that a person from an earlier launch is not reused.
        // Logging out also skips reloading.
        reloadedPerson = null;
        if (!logoutRequested && getIntent().getStringExtra("personaRecarga") != null) {
            reloadedPerson = new LoginResponse(getIntent().getStringExtra("personaRecarga"));
        }

        // Handler para retrasar el arranque
        handler = new Handler();

        // Definición del runnable principal de arranque:
        // determina el fragmento inicial y lo carga.
        startupRunnable = new Runnable() {
            @Override
            public void run() {
                // Preferencias compartidas
                SharedPreferences settings = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Gestión de Logout
                if (logoutRequested) {
                    rememberAuto = false;
                    // On logout in passport or SID mode, the first-time flag for the current chain
                    // is set again. Fingerprint consent and auto-remember are cleared.
                    if (AppConfig.isPassportMode || AppConfig.isSid)
                        editor.putBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena
                                (), true);
                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("recordarAuto", false);
                    editor.apply();
                } else {
                    rememberAuto = settings.getBoolean("recordarAuto", false);
                }

                // Without a connection, only a toast is shown and the progress bar stays. Nothing
                // schedules another attempt.
                if (ConnectivityChecker.isConnected(getApplicationContext())) {
                    // Si hay conexión, se procede con el flujo de iniciar sesión.
                    progressBar.setVisibility(View.INVISIBLE);
                    container.setVisibility(View.VISIBLE);

                    // Multicadena.
                    if (!getString(R.string.EsAppIndependiente).isEmpty() && !getString(R.string.EsAppIndependiente).equals("0")) {
                        // The fixed installation is applied only until the chain's first-time flag
                        // is stored for that chain.
                        if (!settings.getBoolean("PRIMERAVEZCADENA" + getString(R.string.EsAppIndependienteCadena), false)) {
                            AppConfig.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                        }
                    }
                    if (!getString(R.string.EsAppIndependienteCadena).isEmpty() && !getString(R.string.EsAppIndependienteCadena).equals("0")) {
                        AppConfig.setChainCode(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));

                        // A negative installation ID falls back to the fixed one, and the
                        // first-time flag is stored under the chain from the configuration.
                        if (AppConfig.installationId < 0) {
                            AppConfig.setInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                            editor.putBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena(), true);
                            editor.apply();
                        }
                    }

                    // Selección de fragmento inicial en función del estado de configuración.
                    // Si no hay código de instalación ni de cadena, se muestra el selector de centro.
                    // En caso contrario, se lanza la descarga/carga de configuración.
                    Fragment fr = null;
                    String tag = "";
                    // When neither an installation nor a chain is set, the configuration is reset
                    // and the centre-code selector is shown.
                    if (AppConfig.installationId <= 0 && AppConfig.codigoCadena <= 0) {
                        // Restablecemos la configuración por defecto
                        AppConfig.saveConfiguration(new ConfigData());
                        fr = new CenterCodeFragment();
                        tag = "selectorcodigocentro";
                    } else {
                        fr = new DownloadConfigFragment();
                        tag = "descargarconfiguracion";
                    }

                    // Sustitución del fragmento inicial
                    replaceFragment(fr, tag);

                } else {
                    // Si no hay conexión a internet se informa.
                    Toast.makeText(UnificadaActivity.this,
                            R.string.NoHayInternet,
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        // Control de actualizaciones
        try {

            // If the update check throws, startup still continues, so the app always goes on to
            // startupRunnable.
            if (AppUtils.shouldCheckForUpdates(this)) {
                checkForUpdates();
            } else {
                continueStartup();
            }
        } catch (Exception e) {
            continueStartup();
        }
    }
}
