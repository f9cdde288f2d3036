/*
 * Tests the main menu after setUp signs in the seeded person of centre 1. It covers the grid built
 * from the centre's menu options, where each tap leads, sending the push token, and the options
 * and close-session menu items, plus how NotificationActivity handles pushes. The settings test
 * chains screens: it turns off the fingerprint consent in SettingsFragment, then shows
 * FullLoginActivity honouring it. The close-session test replays the restart intent through
 * startUp to check that the app stops at the login instead of signing in again.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.prefs;
import static testsupport.TestApp.settle;
import static testsupport.TestApp.startUp;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ListAdapter;

import androidx.preference.SwitchPreferenceCompat;

import com.psapp_gaia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.model.MenuItem2;
import settings.SettingsFragment;
import stub.Store;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuCenterActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
        login("ana@example.com", "secreto1", 1);
    }

    /**
     * Settles after setup so the grid adapter holds the server's options before a test reads it.
     */
    private MenuCenterActivity openMenu() throws Exception {
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        settle();
        return menu;
    }

    @Test
    public void menuShowsTheCentresActiveItemsAndATapOpensItsSection() throws Exception {
        MenuCenterActivity menu = openMenu();
        ListAdapter items = menu.menuGrid.getAdapter();
        assertEquals(5, items.getCount()); // the inactive "Partidos" is left out
        assertEquals("Clases colectivas", ((MenuItem2) items.getItem(1)).title);

        // getView builds the cell, and its click starts that option's screen. Positions 0, 1 and 4
        // map to the account, group classes and a web page.
        items.getView(1, null, menu.menuGrid).performClick();
        assertEquals(ActividadesColectivasActivityGeneral.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        items.getView(0, null, menu.menuGrid).performClick();
        assertEquals(MiCuentaActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        items.getView(4, null, menu.menuGrid).performClick();
        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Web options open WebViewActivity with the option's URL in the "ir" extra.
        assertEquals("https://localhost:8443/noticias", web.getStringExtra("ir"));
    }

    @Test
    public void anEntryWithoutTheActiveFlagIsShown() throws Exception {
        // Removes the activo field from the first option. A missing flag must count as active, so
        // the count stays 5 and that option keeps position 0.
        Store.find("menus", "IdInstalacion", 1).getJSONArray("Opciones").getJSONObject(0).remove("activo");
        ListAdapter items = openMenu().menuGrid.getAdapter();
        assertNotNull(items);
        assertEquals(5, items.getCount());
        assertEquals("Mi cuenta", ((MenuItem2) items.getItem(0)).title);
    }

    @Test
    public void pushTokenIsSentOnceAndSaved() throws Exception {
        openMenu();
        // The token is kept per person, under a key ending in the person's id, 101.
        String token = prefs().getString("tokenFireBase101", null);
        assertNotNull(token);
        assertEquals(1, Store.list("push_tokens").length());
        assertEquals(token, Store.list("push_tokens").getJSONObject(0).getString("Token"));
        assertEquals(101, Store.list("push_tokens").getJSONObject(0).getInt("IdPersona"));

        // After the stub's stores are reset, a second open must send nothing, because the token is
        // already saved in the preferences.
        StubServer.reset();
        openMenu();
        assertEquals(0, Store.list("push_tokens").length());
    }

    @Test
    public void optionsOpenSettingsAndAChangedSettingIsWhatFullLoginReads() throws Exception {
        MenuCenterActivity menu = openMenu();
        shadowOf(menu).clickMenuItem(R.id.opciones);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content_settings);
        // The fingerprint consent starts checked. One click turns it off under the same preference
        // key that FullLogin reads.
        SwitchPreferenceCompat fingerprint = fragment.findPreference("consentimientoUsarHuella");
        assertTrue(fingerprint.isChecked());
        fingerprint.performClick();
        assertFalse(prefs().getBoolean("consentimientoUsarHuella", true));

        // Remembered credentials with auto-login and an enrolled fingerprint: without the consent
        // FullLogin asks for the credentials instead of the fingerprint.
        prefs().edit().putString("PassRecordado", "secreto1").putBoolean("recordarAuto", true).commit();
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // With consent off, the login shows the credenciales fragment and no huella fragment, even
        // though a fingerprint is enrolled.
        FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("credenciales"));
        assertNull(login.getSupportFragmentManager().findFragmentByTag("huella"));
    }

    @Test
    public void closingTheSessionStartsUpAgainAndStopsAtTheLogin() throws Exception {
        // Auto-login is turned on first, so the test can show that closing the session turns it
        // off.
        prefs().edit().putBoolean("recordarAuto", true).commit();
        MenuCenterActivity menu = openMenu();
        shadowOf(menu).clickMenuItem(R.id.cerrar_sesion);
        assertTrue(menu.isFinishing());
        Intent start = shadowOf(menu).getNextStartedActivity();
        assertEquals(UnificadaActivity.class.getName(), start.getComponent().getClassName());

        // Feeds the restart intent back through the start-up path, which must lead to
        // FullLoginActivity.
        Intent login = startUp(start);
        assertEquals(FullLoginActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(FullLoginActivity.class, login).setup();
        settle();
        // Nothing else starts after the login settles, so no automatic sign-in happened.
        assertNull(shadowOf(menu.getApplication()).peekNextStartedActivity());
        assertFalse(prefs().getBoolean("recordarAuto", true));
    }

    @Test
    public void aPersonalizadaPushOpensTheMessageWithTheServersText() throws Exception {
        // A Personalizada push carries a title and an idTexto, and the body shown is the server's
        // text for that id.
        Intent push = new Intent(context, NotificationActivity.class)
                .putExtra("tipo", "Personalizada").putExtra("title", "Piscina").putExtra("idTexto", "7");
        NotificationActivity message = Robolectric.buildActivity(NotificationActivity.class, push).setup().get();
        settle();
        assertEquals("Piscina", message.titleText.getText().toString());
        // The two lines of the text are joined by the platform line separator, and the body is
        // compared after trimming.
        assertEquals("El sábado la piscina abre a las 10:00." + System.lineSeparator() + "Disculpad las molestias.",
                message.bodyText.getText().toString().trim());
    }

    @Test
    public void anotherPushOpensTheStartAndClosesTheMessageScreen() {
        Intent push = new Intent(context, NotificationActivity.class).putExtra("tipo", "Reserva");
        NotificationActivity message = Robolectric.buildActivity(NotificationActivity.class, push).setup().get();
        // A Reserva push finishes the message screen at once and hands over to UnificadaActivity.
        assertTrue(message.isFinishing());
        assertEquals(UnificadaActivity.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
    }
}
