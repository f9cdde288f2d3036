/*
 * Covers signing in through both login screens: the form fragment inside FullLoginActivity and
 * LoginActivity. setUp saves centre 1's configuration as its start-up download leaves it and
 * selects that installation, so the sign-up and recovery links resolve to centre 1's pages. The
 * tests check where a successful sign-in goes and which credentials end up in the shared
 * preferences. They also cover how errors are shown, automatic and fingerprint sign-in driven by
 * remembered credentials, the passport-mode region and centre picker, and the info accounts that
 * show diagnostics.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.nextStarted;
import static testsupport.TestApp.prefs;
import static testsupport.TestApp.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.psapp_gaia.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;
import model.ConfigData;
import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Centre 1's sign-up page. Tests compare the "ir" extra of started intents against it.
     */
    private static final String ALTA_1 = "https://localhost:8443/Web/Alta?idInstalacion=1";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
        // Centre 1 as its start-up download leaves it
        ConfigData config = new ConfigData();
        config.loadFromJson(new JSONObject("{\"VersionConfiguracion\":\"4\",\"IdInstalacion\":1,\"IdCadena\":7,"
                + "\"UrlDarDeAlta\":\"" + ALTA_1 + "\",\"UrlRecordarContrasena\":\"https://localhost:8443/Web/RecordarContrasena?idInstalacion=1\"}"));
        AppConfig.saveConfiguration(config);
        AppConfig.setInstallationId(1);
    }

    /**
     * Returns the view of the fragment placed in logincontainer, which holds the email and
     * password fields and the links.
     */
    private View openLogin() {
        FullLoginActivity activity = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.logincontainer).requireView();
    }

    private View logIn(String email, String password) {
        View form = openLogin();
        ((EditText) form.findViewById(R.id.usuario)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.btn_entrar).performClick();
        return form;
    }

    /**
     * Writes a remembered email and password with auto-login on, the state that the automatic and
     * fingerprint sign-ins start from.
     */
    private void rememberAna() {
        prefs().edit().putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "secreto1")
                .putBoolean("recordarAuto", true).commit();
    }

    @Test
    public void aSeededPersonOpensTheMainMenu() throws Exception {
        logIn("ana@example.com", "secreto1");
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        // 101 is the id of the seeded person with this email.
        assertEquals(101, AppConfig.loggedUser.getId());
    }

    @Test
    public void loginActivityRemembersTheCredentialsAndOpensTheMainMenu() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("mala");
        login.entrar(null);
        // The wrong-password answer arrives asynchronously, so the toast is awaited before its
        // text is compared.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El email o la contraseña no son correctos.", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.password)).setText("secreto1");
        login.entrar(null);
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("secreto1", AppConfig.savedPassword);
        assertEquals("ana@example.com", prefs().getString("UsuarioRecordado", null));
    }

    @Test
    public void loginActivitySendsAPasswordWithAmpersandAndPlusAsTyped() throws Exception {
        // The stored password contains & and +, which have meaning in form encoding. Sign-in only
        // succeeds if they reach the stub as typed.
        Store.person(101).put("Password", "se&creto+1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("se&creto+1");
        login.entrar(null);
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginActivityKeepsThePasswordOnlyWhenAskedTo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secreto1");
        login.entrar(null);
        nextStarted();
        // Without ticking the keep-password control, nothing is stored under PassRecordado.
        assertEquals("", prefs().getString("PassRecordado", ""));

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secreto1");
        // pass is the control that asks to keep the password. The next LoginActivity shows it
        // prefilled.
        login.findViewById(R.id.pass).performClick();
        login.entrar(null);
        nextStarted();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("secreto1", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void theLoginFormKeepsThePasswordOnlyWhenRememberIsChecked() throws Exception {
        logIn("ana@example.com", "secreto1");
        nextStarted();
        assertEquals("", prefs().getString("PassRecordado", ""));
        // recordarPass also stays false when the box is left unticked.
        assertFalse(prefs().getBoolean("recordarPass", false));

        View form = openLogin();
        ((EditText) form.findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secreto1");
        ((CheckBox) form.findViewById(R.id.recordar)).setChecked(true);
        form.findViewById(R.id.btn_entrar).performClick();
        nextStarted();
        // With the password remembered, opening the form again signs in by itself and starts the
        // main menu.
        Robolectric.buildActivity(FullLoginActivity.class).setup();
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialog() throws Exception {
        logIn("ana@example.com", "mala");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password on this form shows a dialog titled with etiqueta_02001008 rather than a
        // toast.
        assertEquals(context.getString(R.string.etiqueta_02001008), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        // With both fields empty, the click sets the required error on each field.
        View form = logIn("", "");
        String required = context.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) form.findViewById(R.id.usuario)).getError().toString());
        assertEquals(required, ((EditText) form.findViewById(R.id.password)).getError().toString());
    }

    @Test
    public void rememberedCredentialsWithAutoLoginLogInByThemselves() throws Exception {
        rememberAna();
        // The LogeoAutomatico extra together with the remembered credentials makes the screen sign
        // in without any click.
        Robolectric.buildActivity(FullLoginActivity.class, new Intent().putExtra("LogeoAutomatico", true)).setup();
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(101, AppConfig.loggedUser.getId());
    }

    @Test
    public void aRecognisedFingerprintLogsIn() throws Exception {
        rememberAna();
        // Asserts that the remembered password signs in, so a failure later points at the
        // fingerprint path rather than the credentials.
        assertTrue(AppConfig.loginWithSavedPassword(context, "secreto1"));
        // The shadow sensor reports hardware and one enrolled fingerprint, so the form offers
        // fingerprint sign-in; authenticationSucceeds then completes it.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        openLogin();
        sensor.authenticationSucceeds();
        assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the first fingerprint sign-in, primeraVezHuella is stored as false.
        assertFalse(prefs().getBoolean("primeraVezHuella", true));
    }

    @Test
    public void signUpAndRecoverPasswordOpenTheConfiguredPages() throws Exception {
        View form = openLogin();
        form.findViewById(R.id.linkDarAlta).performClick();
        Intent signUp = nextStarted();
        assertEquals(ALTA_1, signUp.getStringExtra("ir"));
        form.findViewById(R.id.linkRecordarPass).performClick();
        // The recovery link uses the configuration's forgot-password URL, which setUp saved.
        assertEquals(AppConfig.configuration.getForgotPasswordUrl(), nextStarted().getStringExtra("ir"));

        // Replays the sign-up intent into WebViewActivity to check that the "ir" URL is the one
        // the page loads.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, signUp).setup().get();
        assertEquals(ALTA_1, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void inPassportModeSignUpAsksForTheRegionAndTheCentre() throws Exception {
        // Clears the cached installations so that the wait below proves passport mode loaded a new
        // list.
        AppConfig.installations = null;
        AppConfig.setPassportMode(true, context);
        waitFor(() -> AppConfig.installations != null);
        View form = openLogin();
        form.findViewById(R.id.linkDarAlta).performClick();
        ListView list = form.findViewById(R.id.centrosLV);
        // The list first shows regions. Picking Madrid replaces the items with that region's
        // centres, and picking the first centre opens centre 1's sign-up page.
        assertEquals("Madrid", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 0);
        assertEquals("Centro Deportivo Norte", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 0);
        assertEquals(ALTA_1, nextStarted().getStringExtra("ir"));
    }

    @Test
    public void debugInfoShowsTheAppInfo() {
        // This account name opens a diagnostic dialog instead of signing in. Its title is the
        // idInstalacion label followed by 1.
        logIn("debuginfo", "debuginfo1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.idInstalacion) + 1, shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Package: com.psapp_gaia"));
    }

    @Test
    public void theLoginActivityInfoPanelShowsNoSecretKey() {
        // On LoginActivity the info account fills the infotext view, which must not contain the
        // SECRET_KEY string.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usuario)).setText("provisinfo");
        ((EditText) login.findViewById(R.id.password)).setText("provisinfo1");
        login.entrar(null);
        TextView info = login.findViewById(R.id.infotext);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertFalse(info.getText().toString().contains(context.getString(R.string.SECRET_KEY)));
    }
}
