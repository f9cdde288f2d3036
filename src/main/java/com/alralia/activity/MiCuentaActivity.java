/*
 * Shows and edits the logged-in user's profile held in AppConfig.loggedUser. onCreate binds the
 * views and wires the focus, masking and auto-advance listeners. It then fills the spinners and
 * starts LoadConfig, which fetches a web configuration; only after that parses does
 * cargarDatosMiCuenta fill the form and lock the fields the configuration marks as not editable.
 * guardar compares each field with the in-memory user and queues a name/value pair into the shared
 * params list for every non-empty difference, updating the user at once, and SaveAccountTask posts
 * that list. The optional detailed-address panel is opened through showAddressPanel and folded
 * back into the one-line address by cerrar.
 */
package com.alralia.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.base.ToolbarActivity;
import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;
import app.config.AppConfig;
import app.config.AppUtils;
import dialogs.DatePickerDialog;
import model.Address2;
import model.WebConfig;
import app.net.HttpClient2;

/**
 * The view fields are public and bound once in onCreate, and every method here assumes onCreate
 * has run.
 */
public class MiCuentaActivity extends ToolbarActivity {
    public EditText nombreET;
    public EditText dniET;
    public EditText apellidosET;
    public EditText nickET;
    public EditText direccionET;
    public EditText localidadET;
    public EditText codigoPostalET;
    public EditText movilET;
    public EditText telefonoET;
    public EditText emailET;
    public EditText verificarEmailET;
    public EditText contrasenaET;
    public EditText confirmarContrasenaET;
    public EditText entidadET;
    public EditText oficinaET;
    public EditText checkET;
    public EditText cuentaET;
    public EditText nombreViaET;
    public EditText numeroET;
    public EditText pisoET;
    public EditText puertaET;
    public EditText bloqueET;
    public EditText escalera;
    public RadioButton hombreRB;
    public RadioButton mujerRB;
    public TextView fechaTV;
    public Spinner provincia_sp;
    /**
     * Spinner labels in index order. cargarDatosMiCuenta maps a stored province to an index by an
     * accent-insensitive match, or a stored number n in 1..50 to index n - 1, so the order must
     * not change. For example, number 29 selects index 28, Madrid.
     */
    String[] provincias = {"Álava", "Albacete", "Alicante", "Almería", "Asturias", "Ávila", "Badajoz", "Barcelona", "Burgos", "Cáceres", "Cádiz",
            "Cantabria", "Castellón", "Ciudad Real", "Córdoba", "La Coruña", "Cuenca", "Gerona", "Granada", "Guadalajara", "Guipúzcoa", "Huelva",
            "Huesca", "Islas Baleares", "Jaén", "León", "Lérida", "Lugo", "Madrid", "Málaga", "Murcia", "Navarra", "Orense", "Palencia",
            "Las Palmas", "Pontevedra", "La Rioja", "Salamanca", "Segovia", "Sevilla", "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel",
            "Toledo", "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza"};
    /**
     * Codes sent as DireccionTipoDeVia, parallel to viaS: the via spinner shows viaS[i] and
     * guardar sends viaSDos[i] for the same position. For example, position 7 shows Plaza and
     * sends PL, so both arrays must keep the same length and order.
     */
    String[] viaSDos = {"AV", "C", "CA", "CO", "CR", "GL", "PA", "PL", "PS", "R", "UR"};
    String[] viaS = {"Avenida", "Calle", "Camino", "Callejón", "Carretera", "Glorieta", "Paseo", "Plaza", "Pasaje", "Ronda", "Urbanizacion"};
    public Spinner via_sp;

    RadioGroup datosTercerosRG;
    public RadioButton lopdSiRB;
    public RadioButton lopdNoRB;
    public RadioButton otrosRB;
    /**
     * Progress indicator shown by the constructors of both tasks and hidden again in their
     * onPostExecute.
     */
    public ProgressBar pb;

    /**
     * Per-screen edit and visibility flags. The field is null until LoadConfig parses a response,
     * and it is read by fecha and cargarDatosMiCuenta.
     */
    public WebConfig wc;

    /**
     * Detailed-address panel, shown by showAddressPanel and hidden by cerrar.
     */
    public RelativeLayout direccionExtendidaRL;

    /**
     * True once the web config has parsed; it gates showAddressPanel and the birth-date preset in
     * fecha. LoadConfig clears it when a new load starts.
     */
    public boolean pantallaLoad = false;

    /**
     * Fetches the web configuration with a GET and, when it parses, fills the form.
     */
    class LoadConfig extends AsyncTask<String, String, String> {
        /**
         * Runs on the thread that creates the task, here the UI thread in onCreate, so pb must
         * already be bound.
         */
        public LoadConfig() {
            pb.setVisibility(View.VISIBLE);
            pantallaLoad = false;
        }

        @Override
        protected String doInBackground(String... uri) {
            // Runs off the UI thread, and the raw body or null is handed to onPostExecute.
            return HttpClient2.get(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pb.setVisibility(View.INVISIBLE);
            // Three outcomes: null means no answer and shows the no-connection toast, the literal
            // text null means a server problem, and anything else is parsed.
            if (result != null) {
                if (!result.equalsIgnoreCase("null")) {
                    try {
                        // pantallaLoad becomes true before cargarDatosMiCuenta so that the
                        // listeners it installs can open the address panel. Any exception from
                        // parse or from filling the form ends in the load-problem toast.
                        wc = new WebConfig();
                        wc.parse(result);
                        pantallaLoad = true;
                        cargarDatosMiCuenta();
                    } catch (Exception ex) {
                        Toast.makeText(MiCuentaActivity.this, R.string.ProblemaCargaDatosPersonales, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(MiCuentaActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MiCuentaActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The view argument is ignored, so every locked field shows the same message.
     */
    private void noPermitirCambiarDatos(View v) {
        showSnackbar(getString(R.string.NoPermitirCambiarDato));
    }

    /**
     * Runs on each focus change of both email fields but acts only when focus leaves. An empty
     * value, or one not matching Patterns.EMAIL_ADDRESS, gets an inline error. The error does not
     * stop guardar, which only needs both email fields to be equal and non-empty.
     */
    private static void validarEmail(View v, boolean hasFocus) {
        EditText et = (EditText) v;
        String sEmail = et.getText().toString();
        if (!hasFocus) {
            if (TextUtils.isEmpty(sEmail) || !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches()) {
                et.setError("Email no válido");
            }
        }
    }

    /**
     * Upper-cases both strings and folds only the five accented capitals Á, É, Í, Ó and Ú before
     * comparing. So Ávila matches AVILA, while other marks such as Ñ or Ü must match exactly.
     */
    private boolean equalsIgnoreAccents(String s1, String s2) {
        return s1.toUpperCase().replace("Á", "A").replace("É", "E").replace("Ú", "U").replace("Í", "I").replace("Ó", "O").equalsIgnoreCase(s2.toUpperCase().
                replace("Á", "A").replace("É", "E").replace("Ú", "U").replace("Í", "I").replace("Ó", "O"));
    }

    /**
     * Consent groups read in guardar; a group with nothing checked falls back to the stored value.
     */
    RadioGroup lopdRG;
    RadioGroup permitirImgRG;

    public RadioButton permitirImgSiRB;
    public RadioButton permitirImgNoRB;
    public RadioButton datosTercerosSiRB;
    public RadioButton datosTercerosNoRB;
    /**
     * Does nothing until the config has loaded. addressPanel records that the panel is open so
     * cerrar knows to fold it back.
     */
    public void showAddressPanel() {
        if (pantallaLoad) {
            direccionExtendidaRL.setVisibility(View.VISIBLE);
            addressPanel = true;
        }
    }

    /**
     * Open state of the detailed-address panel, set by showAddressPanel and cleared by cerrar.
     */
    public boolean addressPanel = false;
    /**
     * Appends to params without checking for duplicates. params must already exist, which guardar
     * ensures by creating a new list before any call.
     */
    public void addChange(String field, String value) {
        BasicNameValuePair parametro = new BasicNameValuePair(field, value);
        params.add(parametro);
    }

    /**
     * Joins the visible via label, not its code, putting one space after each part, and empty
     * parts still add their space. For example, Calle, Mayor, 5, 2, B with no block or stair gives
     * 'Calle Mayor 5 2 B  '.
     */
    public void updateAddressText() {
        String direccion = via_sp.getSelectedItem().toString() + " ";
        direccion += nombreViaET.getText() + " ";
        direccion += numeroET.getText() + " ";
        direccion += pisoET.getText() + " ";
        direccion += puertaET.getText() + " ";
        direccion += bloqueET.getText() + " ";
        direccion += escalera.getText();
        direccionET.setText(direccion);
    }

    /**
     * Greys the field and makes it unfocusable so the keyboard cannot edit it, and taps go to the
     * not-allowed snackbar. Nothing in this class re-enables a field once it is locked.
     */
    public void bloquear(EditText et) {
        et.setTextColor(Color.GRAY);
        et.setOnClickListener(getNoPermitirCambiarListener());
        et.setFocusable(false);
    }

    /**
     * Also called from onBackPressed with a null view. When the panel is closed it does nothing;
     * otherwise it hides the panel and rebuilds the one-line address from the parts.
     */
    public void cerrar(View view) {
        if (addressPanel) {
            direccionExtendidaRL.setVisibility(View.INVISIBLE);
            addressPanel = false;
            updateAddressText();
        }
    }

    /**
     * Returns a new listener on each call, and all of them show the same snackbar.
     */
    public View.OnClickListener getNoPermitirCambiarListener() {
        return v -> noPermitirCambiarDatos(v);
    }

    /**
     * The stored birth date is taken as "yyyy-MM-dd...", e.g. "1990-04-07T00:00:00" presets 1990,
     * 4, 7. A value shorter than 10 characters presets today. Before the web config exists the
     * button does nothing.
     */
    public void fecha(View view) {
        // wc is null until LoadConfig has parsed a response.
        if (wc == null)
            return;
        if (wc.editarFecha) {
            DatePickerDialog newFragment = new DatePickerDialog();
            newFragment.inicializar();
            newFragment.setFechaMaxima(System.currentTimeMillis());
            // The stored date is read only once the config has loaded; otherwise the dialog keeps
            // whatever inicializar set.
            if (pantallaLoad) {
                if (AppConfig.loggedUser.getFechaNacimiento() != null) {
                    if (!AppConfig.loggedUser.getFechaNacimiento().equalsIgnoreCase("")) {
                        if (AppConfig.loggedUser.getFechaNacimiento().length() >= 10) {
                            // Positions 0-3, 5-6 and 8-9 hold year, month and day, so a
                            // non-numeric character there makes Integer.parseInt throw.
                            String time = AppConfig.loggedUser.getFechaNacimiento().substring(0, 10);
                            int yearS = Integer.parseInt(time.substring(0, 4));
                            int monthS = Integer.parseInt(time.substring(5, 7));
                            int dayS = Integer.parseInt(time.substring(8, 10));
                            newFragment.setFecha(yearS, monthS, dayS);
                        }
                    }
                }
            }
            String title = getString(R.string.SeleccionarFecha);
            newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                    // Builds dd-MM-yyyy with zero padding; for example, day 7, month 4, year 1990
                    // gives 07-04-1990. guardar relies on this fixed layout when it reorders the
                    // text.
                    String day = Integer.toString(dayOfMonth);
                    String month = Integer.toString(monthOfYear);
                    String datetime = "";
                    datetime += (dayOfMonth <= 9 ? "0" + day : day) + "-";
                    datetime += (monthOfYear <= 9 ? "0" + month : month) + "-";
                    datetime += year;
                    fechaTV.setText(datetime);
                }
            });
            // The title string doubles as the fragment tag.
            newFragment.show(getSupportFragmentManager(), title);
        } else {
            // Same message as showSnackbar, but coloured with the configured text colour instead
            // of white.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan((AppConfig.configuration.getTextColor()));
            SpannableStringBuilder snackbarText = new SpannableStringBuilder(getString(R.string.NoPermitirCambiarDato));
            snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the form from AppConfig.loggedUser and applies the wc flags, so wc must be set first.
     * A field is filled, and possibly locked, only when its stored value is non-null; a null value
     * leaves the field empty and editable whatever its flag says.
     */
    public void cargarDatosMiCuenta() {
        if (AppConfig.loggedUser.getDni() != null) {
            dniET.setText(AppConfig.loggedUser.getDni());
            if (!wc.editarDni) {
                bloquear(dniET);
            }
        }
        if (AppConfig.loggedUser.getNombre() != null) {
            nombreET.setText(AppConfig.loggedUser.getNombre());
            if (!wc.editarNombre) {
                bloquear(nombreET);
            }
        }
        if (AppConfig.loggedUser.getApellidos() != null) {
            apellidosET.setText(AppConfig.loggedUser.getApellidos());
            if (!wc.editarApellidos) {
                bloquear(apellidosET);
            }
        }
        if (AppConfig.loggedUser.getNick() != null) {
            nickET.setText(AppConfig.loggedUser.getNick());
            if (!wc.editarNick) {
                bloquear(nickET);
            }
        }
        if (AppConfig.loggedUser.getSexo() != null) {
            String sexo = AppConfig.loggedUser.getSexo();
            // H selects hombre, M selects mujer, and any other non-null value, including an empty
            // one, selects otros. guardar maps these back to H, M and X.
            if (sexo.equalsIgnoreCase("H")) {
                hombreRB.setChecked(true);
            } else if (sexo.equalsIgnoreCase("M")) {
                mujerRB.setChecked(true);
            } else {
                otrosRB.setChecked(true);
            }
            // The radio buttons are disabled rather than locked with bloquear, so tapping them
            // shows no snackbar.
            if (!wc.editarSexo) {
                hombreRB.setEnabled(false);
                mujerRB.setEnabled(false);
                otrosRB.setEnabled(false);
            }
        }
        if (AppConfig.loggedUser.getFechaNacimiento() != null) {
            // The literal text null is skipped as well as a real null.
            if (!AppConfig.loggedUser.getFechaNacimiento().equalsIgnoreCase("null")) {
                if (AppConfig.loggedUser.getFechaNacimiento().length() >= 10) {
                    // Reorders yyyy-MM-dd into dd-MM-yyyy and keeps the separators. For example,
                    // 1990-04-07T00:00:00 gives 07 + -04- + 1990, that is 07-04-1990.
                    String time = AppConfig.loggedUser.getFechaNacimiento().substring(0, 10);
                    String datetime = time.substring(8, 10);
                    datetime += time.substring(4, 8);
                    datetime += time.substring(0, 4);
                    fechaTV.setText(datetime);
                }
            }
        }
        if (AppConfig.loggedUser.getDireccion() != null) {
            direccionET.setText(AppConfig.loggedUser.getDireccion());
            if (!wc.editarDireccion) {
                bloquear(direccionET);
            } else {
                // The part-by-part editor is used only when the address is editable and a detailed
                // address exists. The one-line field then becomes read-only, and a tap on it or on
                // the direccion view opens the panel.
                if (AppConfig.loggedUser.getDireccionDetallada() != null) {
                    direccionET.setFocusable(false);
                    findViewById(R.id.direccion).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddressPanel();
                        }
                    });

                    direccionET.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddressPanel();
                        }
                    });

                    Address2 addr = AppConfig.loggedUser.getDireccionDetallada();
                    if (addr != null) {
                        // Only non-empty parts are copied; an empty stored part leaves its field
                        // as it was.
                        if (addr.getNombreVia() != null) {
                            if (!addr.getNombreVia().equalsIgnoreCase("")) {
                                nombreViaET.setText(addr.getNombreVia());
                            }
                        }
                        if (addr.getNumero() != null) {
                            if (!addr.getNumero().equalsIgnoreCase("")) {
                                numeroET.setText(addr.getNumero());
                            }
                        }
                        if (addr.getPiso() != null) {
                            if (!addr.getPiso().equalsIgnoreCase("")) {
                                pisoET.setText(addr.getPiso());
                            }
                        }
                        if (addr.getPuerta() != null) {
                            if (!addr.getPuerta().equalsIgnoreCase("")) {
                                puertaET.setText(addr.getPuerta());
                            }
                        }
                        if (addr.getBloque() != null) {
                            if (!addr.getBloque().equalsIgnoreCase("")) {
                                bloqueET.setText(addr.getBloque());
                            }
                        }
                        if (addr.getEscalera() != null) {
                            if (!addr.getEscalera().equalsIgnoreCase("")) {
                                escalera.setText(addr.getEscalera());
                            }
                        }
                        if (addr.getTipoVia() != null) {
                            if (!addr.getTipoVia().equalsIgnoreCase("")) {
                                // Selects the spinner position whose code matches ignoring case;
                                // for example, PL selects index 7, which shows Plaza. An unknown
                                // code leaves the selection unchanged.
                                int i = 0;
                                for (String via : viaSDos) {
                                    if (addr.getTipoVia().equalsIgnoreCase(via)) {
                                        via_sp.setSelection(i, true);
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (AppConfig.loggedUser.getLocalidad() != null) {
            localidadET.setText(AppConfig.loggedUser.getLocalidad());
            if (!wc.editarLocalidad) {
                bloquear(localidadET);
            }
        }
        if (AppConfig.loggedUser.getCodigoPostal() != null) {
            codigoPostalET.setText(AppConfig.loggedUser.getCodigoPostal());
            if (!wc.editarCodigoPostal) {
                bloquear(codigoPostalET);
            }
        }
        // Every entry is tried with no early exit. A stored name with no accent-insensitive match
        // leaves the spinner at its current position.
        if (AppConfig.loggedUser.getProvincia() != null) {
            String provincia = AppConfig.loggedUser.getProvincia();
            for (int i = 0; i < provincias.length; i++) {
                if (equalsIgnoreAccents(provincia,provincias[i]))
                    provincia_sp.setSelection(i, true);
            }
            if (!wc.editarProvincia) {
                provincia_sp.setEnabled(false);
            }
        } else if (AppConfig.loggedUser.getNumeroProvincia() > 0 && AppConfig.loggedUser.getNumeroProvincia() <= 50) {
            provincia_sp.setSelection(AppConfig.loggedUser.getNumeroProvincia() - 1, true);
        }
        if (AppConfig.loggedUser.getMovil() != null) {
            movilET.setText(AppConfig.loggedUser.getMovil());
            if (!wc.editarMovil) {
                bloquear(movilET);
            }
        }
        if (AppConfig.loggedUser.getTelefono() != null) {
            telefonoET.setText(AppConfig.loggedUser.getTelefono());
            if (!wc.editarTelefono) {
                bloquear(telefonoET);
            }
        }
        // Both email fields start with the same value, so an untouched form passes guardar's
        // equality check.
        if (AppConfig.loggedUser.getEmail() != null) {
            emailET.setText(AppConfig.loggedUser.getEmail());
            verificarEmailET.setText(AppConfig.loggedUser.getEmail());
            if (!wc.editarEmail) {
                bloquear(emailET);
                bloquear(verificarEmailET);
            }
        }
        if (AppConfig.loggedUser.getCuentaBancaria() != null) {
            // Disables the automatic focus jump between the account fields while they are filled in
            permitirCambios = false;
            // Splits the account as 4 entity digits, 4 office digits, 2 check digits and the rest;
            // for example, 12345678901234567890 gives 1234, 5678, 90 and 1234567890. Each part is
            // filled only if the string is long enough, so a 9-character value fills just the
            // first field.
            String cuentaBancaria = AppConfig.loggedUser.getCuentaBancaria();
            if (cuentaBancaria.length() >= 4) {
                entidadET.setText(cuentaBancaria.substring(0, 4));
            }
            if (cuentaBancaria.length() >= (4 + 4)) {
                oficinaET.setText(cuentaBancaria.substring(4, (4 + 4)));
            }
            if (cuentaBancaria.length() >= (4 + 4 + 2)) {
                checkET.setText(cuentaBancaria.substring(4 + 4, 4 + 4 + 2));
            }
            if (cuentaBancaria.length() >= (4 + 4 + 2)) {
                // With exactly 10 characters the account part is empty. Otherwise the mask shows
                // its first six characters as bullets, so 1234567890 appears as ••••••7890.
                cuentaET.setText(cuentaBancaria.substring(4 + 4 + 2));
                cuentaET.setTransformationMethod(new PasswordMaskTransformation());
            }
            // Turns the auto-advance back on once the programmatic fill is done; the watchers'
            // focus requests did not fire during it.
            permitirCambios = true;
            if (!wc.editarBanco) {
                bloquear(entidadET);
                bloquear(oficinaET);
                bloquear(checkET);
                bloquear(cuentaET);
            }
        }

        // Hidden groups are set GONE together with their labels and stay unchecked, so guardar
        // falls back to the stored consent value for them.
        if (wc.mostrarLopd) {
            if (AppConfig.loggedUser.getLopd() != null) {
                // Only the text true, ignoring case, checks the yes button; any other non-null
                // value checks no, and null leaves both unchecked.
                if (AppConfig.loggedUser.getLopd().equalsIgnoreCase("true")) {
                    lopdSiRB.setChecked(true);
                } else {
                    lopdNoRB.setChecked(true);
                }
            }
        } else {
            findViewById(R.id.lopd).setVisibility(View.GONE);
            findViewById(R.id.lopdTV).setVisibility(View.GONE);
        }

        if (wc.mostrarDatosTerceros) {
            if (AppConfig.loggedUser.getPermitirCompartirDatosATerceros() != null) {
                if (AppConfig.loggedUser.getPermitirCompartirDatosATerceros().equalsIgnoreCase("true")) {
                    datosTercerosSiRB.setChecked(true);
                } else {
                    datosTercerosNoRB.setChecked(true);
                }
            }
        } else {
            findViewById(R.id.permitirdatosterceros).setVisibility(View.GONE);
            findViewById(R.id.permitirdatostercerosTV).setVisibility(View.GONE);
        }

        if (wc.mostrarPermitirImg) {
            if (AppConfig.loggedUser.getPermitirCompartirEnRedesSociales() != null) {
                if (AppConfig.loggedUser.getPermitirCompartirEnRedesSociales().equalsIgnoreCase("true")) {
                    permitirImgSiRB.setChecked(true);
                } else {
                    permitirImgNoRB.setChecked(true);
                }
            }
        } else {
            findViewById(R.id.permitirimg).setVisibility(View.GONE);
            findViewById(R.id.permitirimgTV).setVisibility(View.GONE);
        }

        // A remembered password is shown only as the eight-asterisk placeholder, and the real
        // value is never put in the fields. guardar skips any password containing two asterisks,
        // so an untouched placeholder is never sent.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String pas = prefs.getString("PassRecordado", "");
        if (!pas.equalsIgnoreCase("")) {
            contrasenaET.setText("********");
            confirmarContrasenaET.setText("********");
            // The password fields are locked only when a remembered password exists.
            if (!wc.editarContrasena) {
                bloquear(contrasenaET);
                bloquear(confirmarContrasenaET);
            }
        }


    }

    /**
     * Reads all fields first, then compares each one with AppConfig.loggedUser. On a difference it
     * queues the change and updates the user at once, before the server answers, and a failed post
     * does not undo these updates. Empty text is never sent, so clearing a field cannot erase a
     * stored value. The list always ends with idPersona and is posted by SaveAccountTask.
     */
    public void guardar(View view) {
        // Builds a fresh list for each save; a SaveAccountTask still running keeps its own
        // reference to the previous one.
        params = new ArrayList<>();
        String nombre = nombreET.getText().toString();
        String dni = dniET.getText().toString();
        String apellidos = apellidosET.getText().toString();
        String nick = nickET.getText().toString();
        String direccion = direccionET.getText().toString();
        String localidad = localidadET.getText().toString();
        String codigoPostal = codigoPostalET.getText().toString();
        String provincia = provincia_sp.getSelectedItem().toString();
        String movil = movilET.getText().toString();
        String telefono = telefonoET.getText().toString();
        String email = emailET.getText().toString();
        String verificarEmail = verificarEmailET.getText().toString();
        // Concatenates the four bank fields in order; for example, 1234 + 5678 + 90 + 1234567890
        // gives a 20-character string.
        String cuentaBancaria = entidadET.getText().toString() + oficinaET.getText().toString()
                + checkET.getText().toString() + cuentaET.getText().toString();
        String pass1 = contrasenaET.getText().toString();
        String pass2 = confirmarContrasenaET.getText().toString();
        String fecha = fechaTV.getText().toString();
        // With no sex button checked, the value stays H.
        String sexo = "H";
        switch (sexoRG.getCheckedRadioButtonId()) {
            case R.id.hombre:
                sexo = "H";
                break;
            case R.id.mujer:
                sexo = "M";
                break;
            case R.id.otros:
                sexo = "X";
                break;
        }

        // With nothing checked (the group hidden, or no stored choice), the stored value is kept;
        // if that is null, nothing is sent for this consent.
        String lopd = "false";
        switch (lopdRG.getCheckedRadioButtonId()) {
            case R.id.lopdsi:
                lopd = "true";
                break;
            case R.id.lopdno:
                lopd = "false";
                break;
            default:
                lopd = AppConfig.loggedUser.getLopd();
                break;
        }

        // Same fallback rule as lopd, applied to the image consent.
        String permitirUsoImg = "false";
        switch (permitirImgRG.getCheckedRadioButtonId()) {
            case R.id.permitirimgsi:
                permitirUsoImg = "true";
                break;
            case R.id.permitirimgno:
                permitirUsoImg = "false";
                break;
            default:
                permitirUsoImg = AppConfig.loggedUser.getPermitirCompartirEnRedesSociales();
                break;
        }

        // Same fallback rule for third-party sharing. Its initial true is overwritten by every
        // branch of the switch.
        String permitirCompartir = "true";
        switch (datosTercerosRG.getCheckedRadioButtonId()) {
            case R.id.permitirdatostercerossi:
                permitirCompartir = "true";
                break;
            case R.id.permitirdatostercerosno:
                permitirCompartir = "false";
                break;
            default:
                permitirCompartir = AppConfig.loggedUser.getPermitirCompartirDatosATerceros();
                break;
        }


        // A change is queued only when the text differs exactly, case included, from the stored
        // value and is not empty. A stored null counts as different.
        if (!dni.equals(AppConfig.loggedUser.getDni())) {
            if (!dni.equalsIgnoreCase("")) {
                addChange("DNI", dni);
                AppConfig.loggedUser.setDni(dni);
            }
        }
        if (!nombre.equals(AppConfig.loggedUser.getNombre())) {
            if (!nombre.equalsIgnoreCase("")) {
                addChange("Nombre", nombre);
                AppConfig.loggedUser.setNombre(nombre);
            }
        }
        if (!apellidos.equals(AppConfig.loggedUser.getApellidos())) {
            if (!apellidos.equalsIgnoreCase("")) {
                addChange("Apellidos", apellidos);
                AppConfig.loggedUser.setApellidos(apellidos);
            }
        }
        if (!nick.equals(AppConfig.loggedUser.getNick())) {
            if (!nick.equalsIgnoreCase("")) {
                addChange("Nick", nick);
                AppConfig.loggedUser.setNick(nick);
            }
        }

        // sexo is always one of H, M or X, so it is sent whenever it differs, with no empty check.
        if (!sexo.equals(AppConfig.loggedUser.getSexo())) {
            addChange("Sexo", sexo);
            AppConfig.loggedUser.setSexo(sexo);
        }

        // fechaBD holds the stored date in the on-screen dd-MM-yyyy form, so an untouched date
        // compares equal and is not sent. With no usable stored date it stays empty.
        String fechaBD = "";
        if (AppConfig.loggedUser.getFechaNacimiento() != null) {
            if (AppConfig.loggedUser.getFechaNacimiento().length() >= 10) {

                fechaBD = AppConfig.loggedUser.getFechaNacimiento().substring(0, 10);
                fechaBD = fechaBD.substring(8, 10) + fechaBD.substring(4, 8) + fechaBD.substring(0, 4);
            }
        }

        if (fecha != null) {
            if (!fecha.equals(fechaBD)) {
                if (!fecha.equalsIgnoreCase("")) {
                    // Turns dd-MM-yyyy back into yyyy-MM-dd for the in-memory user; for example,
                    // 07-04-1990 gives 1990 + -04- + 07, followed by T00:00:00. The parameter
                    // itself carries the on-screen dd-MM-yyyy text.
                    fecha = fecha.substring(6, 10) + fecha.substring(2, 6) + fecha.substring(0, 2);
                    fecha += "T00:00:00";
                    addChange("FechaDeNacimiento", fechaTV.getText().toString());
                    AppConfig.loggedUser.setFechaNacimiento(fecha);
                }
            }
        }

        // Without a detailed address, the one-line field is compared as a whole.
        if (AppConfig.loggedUser.getDireccionDetallada() == null) {
            if (!direccion.equals(AppConfig.loggedUser.getDireccion())) {
                if (!direccion.equalsIgnoreCase("")) {
                    addChange("Direccion", direccion);
                    AppConfig.loggedUser.setDireccion(direccion);
                }
            }
        } else {
            // Each part is compared ignoring case, and only if its stored value is non-empty, so a
            // part filled in where none was stored is never sent. Every changed part updates addr
            // in place and rebuilds the one-line address.
            Address2 addr = AppConfig.loggedUser.getDireccionDetallada();
            if (addr != null) {
                boolean change = false;
                if (addr.getTipoVia() != null) {
                    if (!addr.getTipoVia().equalsIgnoreCase("")) {
                        // The spinner position indexes viaSDos, so the code, not the shown label,
                        // is compared and sent.
                        if (!viaSDos[via_sp.getSelectedItemPosition()].equalsIgnoreCase(addr.getTipoVia())) {
                            addChange("DireccionTipoDeVia", viaSDos[via_sp.getSelectedItemPosition()]);
                            addr.setTipoVia(viaSDos[via_sp.getSelectedItemPosition()]);
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                if (addr.getNombreVia() != null) {
                    if (!addr.getNombreVia().equalsIgnoreCase("")) {
                        if (!nombreViaET.getText().toString().equalsIgnoreCase(addr.getNombreVia())) {
                            addChange("DireccionNombreVia", nombreViaET.getText().toString());
                            addr.setNombreVia(nombreViaET.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                if (addr.getNumero() != null) {
                    if (!addr.getNumero().equalsIgnoreCase("")) {
                        if (!numeroET.getText().toString().equalsIgnoreCase(addr.getNumero())) {
                            addChange("DireccionNumero", numeroET.getText().toString());
                            addr.setNumero(numeroET.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                if (addr.getPiso() != null) {
                    if (!addr.getPiso().equalsIgnoreCase("")) {
                        if (!pisoET.getText().toString().equalsIgnoreCase(addr.getPiso())) {
                            addChange("DireccionPiso", pisoET.getText().toString());
                            addr.setPiso(pisoET.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                if (addr.getPuerta() != null) {
                    if (!addr.getPuerta().equalsIgnoreCase("")) {
                        if (!puertaET.getText().toString().equalsIgnoreCase(addr.getPuerta())) {
                            addChange("DireccionPuerta", puertaET.getText().toString());
                            addr.setPuerta(puertaET.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                if (addr.getBloque() != null) {
                    if (!addr.getBloque().equalsIgnoreCase("")) {
                        if (!bloqueET.getText().toString().equalsIgnoreCase(addr.getBloque())) {
                            addChange("DireccionBloque", bloqueET.getText().toString());
                            addr.setBloque(bloqueET.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                bloqueET.setText(addr.getBloque());
                if (addr.getEscalera() != null) {
                    if (!addr.getEscalera().equalsIgnoreCase("")) {
                        if (!escalera.getText().toString().equalsIgnoreCase(addr.getEscalera())) {
                            addChange("DireccionEscalera", escalera.getText().toString());
                            addr.setEscalera(escalera.getText().toString());
                            updateAddressText();
                            change = true;
                        }
                    }
                }
                // When any part changed, the one-line address is sent too. direccion holds the
                // field text read at the start of guardar, which cerrar has already rebuilt if the
                // panel was closed.
                if (change) {
                    addChange("Direccion", direccion);
                    AppConfig.loggedUser.setDireccion(direccion);
                }

                AppConfig.loggedUser.setDireccionDetallada(addr);
            }
        }
        if (!localidad.equals(AppConfig.loggedUser.getLocalidad())) {
            if (!localidad.equalsIgnoreCase("")) {
                addChange("Localidad", localidad);
                AppConfig.loggedUser.setLocalidad(localidad);
            }
        }
        if (!codigoPostal.equals(AppConfig.loggedUser.getCodigoPostal())) {
            if (!codigoPostal.equalsIgnoreCase("")) {
                addChange("CP", codigoPostal);
                AppConfig.loggedUser.setCodigoPostal(codigoPostal);
            }
        }
        // The normalized spinner label is compared with the stored name, but the label as shown is
        // what gets sent and stored.
        if (!AppUtils.normalize(provincia).equalsIgnoreCase(AppConfig.loggedUser.getProvincia())) {
            if (!provincia.equalsIgnoreCase("")) {
                addChange("Provincia", provincia);
                AppConfig.loggedUser.setProvincia(provincia);
            }
        }
        if (!movil.equals(AppConfig.loggedUser.getMovil())) {
            if (!movil.equalsIgnoreCase("")) {
                addChange("Movil", movil);
                AppConfig.loggedUser.setMovil(movil);
            }
        }
        if (!telefono.equals(AppConfig.loggedUser.getTelefono())) {
            if (!telefono.equalsIgnoreCase("")) {
                addChange("Telefono", telefono);
                AppConfig.loggedUser.setTelefono(telefono);
            }
        }
        // An email change needs both fields to match exactly and be non-empty; a mismatch is
        // dropped with no message.
        if (!email.equals(AppConfig.loggedUser.getEmail())) {
            if (email.equals(verificarEmail)) {
                if (!email.equalsIgnoreCase("")) {
                    addChange("Email", email);
                    AppConfig.loggedUser.setEmail(email);
                }
            }
        }
        // Compared ignoring case, and any non-empty difference is sent as a single Banco value.
        if (!cuentaBancaria.equalsIgnoreCase(AppConfig.loggedUser.getCuentaBancaria())) {
            if (!cuentaBancaria.equalsIgnoreCase("")) {
                if (!cuentaBancaria.equalsIgnoreCase("")) {
                    addChange("Banco", cuentaBancaria);
                    AppConfig.loggedUser.setCuentaBancaria(cuentaBancaria);
                }
            }
        }

        // The password is sent only when both fields match, are non-empty and contain no pair of
        // asterisks, which rules out the placeholder. It is never stored in loggedUser.
        if (pass1.equals(pass2)) {
            if (!pass1.equalsIgnoreCase("")) {
                if (!pass1.contains("**"))
                    addChange("Contrasena", pass1);
            }
        }

        // One consent choice fans out into five parameters with the same value. A null, from an
        // unchecked group with no stored value, sends none of them.
        if (lopd != null && !lopd.equals(AppConfig.loggedUser.getLopd())) {
            addChange("PermitirNotificacionesComercialesLOPD", lopd);
            addChange("EnviarMailingsComerciales", lopd);
            addChange("EnviarSMSComerciales", lopd);
            addChange("EnviarEmailsComerciales", lopd);
            addChange("EnviarNotificacionesComerciales", lopd);
            AppConfig.loggedUser.setLopd(lopd);
        }

        if (permitirUsoImg != null && !permitirUsoImg.equals(AppConfig.loggedUser.getPermitirCompartirEnRedesSociales())) {
            addChange("PermitirCompartirEnRedesSociales", permitirUsoImg);
            AppConfig.loggedUser.setPermitirCompartirEnRedesSociales(permitirUsoImg);
        }

        if (permitirCompartir != null && !permitirCompartir.equals(AppConfig.loggedUser.getPermitirCompartirDatosATerceros())) {
            addChange("PermitirCompartirDatosATerceros", permitirCompartir);
            AppConfig.loggedUser.setPermitirCompartirDatosATerceros(permitirCompartir);
        }

        // Always added, even when no other change was queued, so every save sends a request.
        BasicNameValuePair parametro = new BasicNameValuePair("idPersona", Integer.toString(AppConfig.loggedUser.getId()));
        params.add(parametro);

        // The key is scoped to the centre and travels in the query string, like the installation
        // id.
        SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, MiCuentaActivity.this);

        AsyncTask<String, String, String> postTask = new SaveAccountTask();
        try {
            // Any exception while building the URL or starting the task is caught and dropped
            // without a message.
            postTask.execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "MiCuenta/PostActualizarPersona?secretKey=" + secretKeyProvider.getSecretKey(AppConfig.installationId) + "&idInstalacion=" + AppConfig.installationId);
        } catch (Exception ex) {

        }
    }

    // Shows the first six characters as bullets and the rest in clear
    public class PasswordMaskTransformation extends PasswordTransformationMethod {
        /**
         * Wraps source without copying it, so the length and characters always follow the current
         * text.
         */
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedCharSequence(source);
        }

        private class MaskedCharSequence implements CharSequence {
            private final CharSequence source;

            public MaskedCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public char charAt(int index) {
                // Positions 0 to 5 always read as a bullet, so 1234567890 shows as ••••••7890, and
                // a text of six characters or fewer is fully hidden.
                if (index < 6)
                    return '\u2022';
                return source.charAt(index);
            }

            @Override
            public int length() {
                return source.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }
        }
    }

    /**
     * Sex radio group read by guardar.
     */
    RadioGroup sexoRG;

    /**
     * Shows a long snackbar anchored on the R.id.snackbar view, with the whole text in white.
     */
    public void showSnackbar(String mensaje) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan((ContextCompat.getColor(this, R.color.white)));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(mensaje);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Changes of the current save, rebuilt by guardar and handed to SaveAccountTask; null until
     * the first save.
     */
    public List<NameValuePair> params;

    @Override
    public void onBackPressed() {
        // Folds an open address panel back into the one-line address before the default back
        // handling runs.
        cerrar(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cuenta);
        initToolbar();
        setTitle(AppConfig.configuration.getCenterName());

        // Every view must be bound here before the listeners below and before LoadConfig, because
        // its constructor touches pb and its result fills these fields.
        nombreET = findViewById(R.id.nombreEt);
        dniET = findViewById(R.id.dniEt);
        apellidosET = findViewById(R.id.apellidosEt);
        nickET = findViewById(R.id.nickEt);
        direccionET = findViewById(R.id.direccionEt);
        localidadET = findViewById(R.id.localidadEt);
        codigoPostalET = findViewById(R.id.codigoPostalEt);
        movilET = findViewById(R.id.movilEt);
        telefonoET = findViewById(R.id.telefonoEt);
        emailET = findViewById(R.id.emailEt);
        verificarEmailET = findViewById(R.id.verificarEmailEt);

        cuentaET = findViewById(R.id.cuentaEt);
        checkET = findViewById(R.id.dc);
        oficinaET = findViewById(R.id.oficina);
        entidadET = findViewById(R.id.entidad);

        nombreViaET = findViewById(R.id.nombreViaEt);
        numeroET = findViewById(R.id.numeroET);
        pisoET = findViewById(R.id.pisoEt);
        puertaET = findViewById(R.id.puertaEt);
        bloqueET = findViewById(R.id.bloqueEt);
        escalera = findViewById(R.id.escaleraET);

        contrasenaET = findViewById(R.id.contrasenaEt);
        confirmarContrasenaET = findViewById(R.id.confirmarContrasenaEt);


        sexoRG = findViewById(R.id.sexorg);

        hombreRB = findViewById(R.id.hombre);
        mujerRB = findViewById(R.id.mujer);
        otrosRB = findViewById(R.id.otros);

        lopdRG = findViewById(R.id.lopd);
        lopdSiRB = findViewById(R.id.lopdsi);
        lopdNoRB = findViewById(R.id.lopdno);

        permitirImgRG = findViewById(R.id.permitirimg);
        permitirImgSiRB = findViewById(R.id.permitirimgsi);
        permitirImgNoRB = findViewById(R.id.permitirimgno);

        datosTercerosRG = findViewById(R.id.permitirdatosterceros);
        datosTercerosSiRB = findViewById(R.id.permitirdatostercerossi);
        datosTercerosNoRB = findViewById(R.id.permitirdatostercerosno);

        fechaTV = findViewById(R.id.fechaTV);
        provincia_sp = findViewById(R.id.provinciaSp);
        via_sp = findViewById(R.id.tipoDeVia);
        pb = findViewById(R.id.pb1);
        direccionExtendidaRL = findViewById(R.id.direccionExtendida);

        View iv = findViewById(R.id.imageViewmc);
        Drawable logo = AppUtils.getDrawable(5, this.getResources(), this.getApplicationContext());
        iv.setBackground(logo);

        iv = findViewById(R.id.imageView2);
        logo = AppUtils.getDrawable(6, this.getResources(), this.getApplicationContext());
        iv.setBackground(logo);

        // Theme colours come from AppConfig.configuration and are applied once, here.
        hombreRB.setTextColor(AppConfig.configuration.getTextColor());
        mujerRB.setTextColor(AppConfig.configuration.getTextColor());
        otrosRB.setTextColor(AppConfig.configuration.getTextColor());
        lopdNoRB.setTextColor(AppConfig.configuration.getTextColor());
        lopdSiRB.setTextColor(AppConfig.configuration.getTextColor());

        permitirImgSiRB.setTextColor(AppConfig.configuration.getTextColor());
        permitirImgNoRB.setTextColor(AppConfig.configuration.getTextColor());

        datosTercerosSiRB.setTextColor(AppConfig.configuration.getTextColor());
        datosTercerosNoRB.setTextColor(AppConfig.configuration.getTextColor());

        fechaTV.setTextColor(AppConfig.configuration.getTextColor());

        Button btn = findViewById(R.id.fechaBT);
        btn.setTextColor(AppConfig.configuration.getTextColor());
        btn.setBackgroundColor(AppConfig.configuration.getBackgroundColor());

        btn = findViewById(R.id.button);
        btn.setTextColor(AppConfig.configuration.getTextColor());
        btn.setBackgroundColor(AppConfig.configuration.getBackgroundColor());

        cuentaET.setTextColor(AppConfig.configuration.getTextColor());
        checkET.setTextColor(AppConfig.configuration.getTextColor());
        oficinaET.setTextColor(AppConfig.configuration.getTextColor());
        entidadET.setTextColor(AppConfig.configuration.getTextColor());

        nombreViaET.setTextColor(AppConfig.configuration.getTextColor());
        numeroET.setTextColor(AppConfig.configuration.getTextColor());
        pisoET.setTextColor(AppConfig.configuration.getTextColor());
        puertaET.setTextColor(AppConfig.configuration.getTextColor());
        bloqueET.setTextColor(AppConfig.configuration.getTextColor());
        escalera.setTextColor(AppConfig.configuration.getTextColor());

        direccionExtendidaRL.setBackgroundColor(AppConfig.configuration.getBackgroundColor());

        btn = findViewById(R.id.button2);
        btn.setTextColor(AppConfig.configuration.getTextColor());

        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Hides the bank fields while they do not have the focus
        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            // Shared by the entity, office and check fields. et and the selection are reassigned
            // on every call, so one instance serves all three.
            EditText et;
            int seleccionInicio;
            int seleccionFin;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                et = (EditText) v;
                if (!hasFocus) {
                    // The selection is saved before and restored after swapping the
                    // transformation, so the cursor keeps its place.
                    seleccionInicio = et.getSelectionStart();
                    seleccionFin = et.getSelectionEnd();
                    et.setTransformationMethod(new PasswordTransformationMethod());
                    et.setSelection(seleccionInicio, seleccionFin);
                } else {
                    seleccionInicio = et.getSelectionStart();
                    seleccionFin = et.getSelectionEnd();
                    et.setTransformationMethod(null);
                    et.setSelection(seleccionInicio, seleccionFin);
                }
            }
        };

        // One lambda serves both email fields.
        View.OnFocusChangeListener emailEtListener = (v, hasFocus) -> validarEmail(v, hasFocus);
        emailET.setOnFocusChangeListener(emailEtListener);
        verificarEmailET.setOnFocusChangeListener(emailEtListener);

        entidadET.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                // Four entity digits move focus to the office field, unless permitirCambios is
                // false.
                if (s.toString().length() >= 4) {
                    if (permitirCambios) {
                        oficinaET.requestFocus();
                    }
                }
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        entidadET.setOnFocusChangeListener(ofcl);

        oficinaET.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                // Four office digits move focus to the check-digit field, under the same gate.
                if (s.toString().length() >= 4) {
                    if (permitirCambios) {
                        checkET.requestFocus();
                    }
                }
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        oficinaET.setOnFocusChangeListener(ofcl);

        checkET.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                // Two check digits move focus to the account field, under the same gate.
                if (s.toString().length() >= 2) {
                    if (permitirCambios) {
                        cuentaET.requestFocus();
                    }
                }
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        checkET.setOnFocusChangeListener(ofcl);

        cuentaET.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                // Ten account digits clear permitirCambios, which turns off the auto-advance in
                // every bank field. Only cargarDatosMiCuenta sets it back to true.
                if (s.toString().length() >= 10) {
                    if (permitirCambios) {
                        permitirCambios = false;
                    }
                }
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Uses the partial mask instead of full dots, so the tail of the account stays readable
        // when focus leaves.
        cuentaET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int seleccionInicio;
            int seleccionFin;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    seleccionInicio = cuentaET.getSelectionStart();
                    seleccionFin = cuentaET.getSelectionEnd();
                    cuentaET.setTransformationMethod(new PasswordMaskTransformation());
                    cuentaET.setSelection(seleccionInicio, seleccionFin);
                } else {
                    seleccionInicio = cuentaET.getSelectionStart();
                    seleccionFin = cuentaET.getSelectionEnd();
                    cuentaET.setTransformationMethod(null);
                    cuentaET.setSelection(seleccionInicio, seleccionFin);
                }
            }
        });

        // Adapters are set here, before LoadConfig returns, because cargarDatosMiCuenta selects
        // positions and guardar reads the selected item.
        ArrayAdapter adaptador2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, provincias);
        adaptador2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provincia_sp.setAdapter(adaptador2);
        provincia_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Recolours the closed spinner's shown item, its first child, on each selection.
                TextView shownItem = (TextView) parent.getChildAt(0);
                shownItem.setTextColor(AppConfig.configuration.getTextColor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The via spinner shows viaS, and its positions map to the viaSDos codes.
        ArrayAdapter adaptador3 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, viaS);
        adaptador3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        via_sp.setAdapter(adaptador3);

        // The config request carries the installation id, and the centre-scoped key as sha.
        SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, MiCuentaActivity.this);
        // Creating the task shows pb and clears pantallaLoad at once, before the request starts.
        LoadConfig lc = new LoadConfig();
        lc.execute("https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "MiCuenta/GetConfiguracionWeb?idInstalacion=" + AppConfig.installationId + "&sha=" + secretKeyProvider.getSecretKey(AppConfig.installationId));
    }

    /**
     * Gate for the bank auto-advance. It is cleared during cargarDatosMiCuenta's fill and after a
     * full account has been typed.
     */
    public boolean permitirCambios = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mi_cuenta, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back menu item finishes the activity directly without calling cerrar, so an open
        // panel is not folded back.
        if (item.getItemId() == R.id.atras) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the params of the save that created it; another save started before it finishes
     * builds a new list and leaves this one alone.
     */
    class SaveAccountTask extends AsyncTask<String, String, String> {
        /**
         * Read when the task is constructed in guardar, after the list is complete.
         */
        List<NameValuePair> sent = params;

        public SaveAccountTask() {
            // Runs in guardar, on the UI thread.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            // Posts the captured pairs to the given URL; null comes back when there is no answer.
            return HttpClient2.post(uri[0], sent);
        }

        @Override
        protected void onPostExecute(String result) {
            pb.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (!result.equalsIgnoreCase("null")) {
                    // Only the quoted text OK, compared ignoring case, counts as success. Any
                    // other body reports that no changes were made, although loggedUser was
                    // already updated in guardar.
                    if (result.equalsIgnoreCase("\"OK\"")) {
                        showSnackbar(getString(R.string.CambiosRealizados));
                    } else {
                        showSnackbar(getString(R.string.NoRealizadosCambios));
                    }
                } else
                    showSnackbar(getString(R.string.problemaRespuestaServidor));
            } else {
                showSnackbar(getString(R.string.SinConexionAlCentro));
            }
        }
    }
}
