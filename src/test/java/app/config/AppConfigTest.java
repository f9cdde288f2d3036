/*
 * Robolectric tests of AppConfig's static state: logging in with a remembered password, saving and
 * reloading the configuration, and switching passport mode, which loads the chain's centres in the
 * background.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.prefs;
import static testsupport.TestApp.waitFor;

import android.content.Context;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.ConfigData;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
    }

    @Test
    public void savedPasswordLogsInAndAWrongOneIsForgotten() {
        AppConfig.setInstallationId(1);
        prefs().edit().putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "secreto1").commit();
        // With the remembered user and the right password, login succeeds and the password is kept
        // in AppConfig.savedPassword.
        assertTrue(AppConfig.loginWithSavedPassword(context, "secreto1"));
        assertEquals(101, AppConfig.loggedUser.getId());
        assertEquals("secreto1", AppConfig.savedPassword);

        // A failed login replaces the stored "PassRecordado" with an empty string instead of
        // removing the key.
        assertFalse(AppConfig.loginWithSavedPassword(context, "mala"));
        assertEquals("", prefs().getString("PassRecordado", null));
    }

    @Test
    public void savedConfigurationIsReadBackByInit() throws Exception {
        ConfigData config = new ConfigData();
        config.loadFromJson(new org.json.JSONObject(AppConfig.configuration.toJson()));
        config.setInstallationId(2);
        config.setCadena(7);
        AppConfig.saveConfiguration(config);
        AppConfig.setInstallationName("Centro Deportivo Sur");

        // Clearing the static fields and setting configVersion to "0" makes init rebuild them from
        // what saveConfiguration and setInstallationName stored, instead of keeping the in-memory
        // values.
        AppConfig.configuration = null;
        AppConfig.installationName = null;
        AppConfig.configVersion = "0";
        AppConfig.init(context);
        assertEquals(2, AppConfig.configuration.getInstallationId());
        assertEquals(7, AppConfig.configuration.getCadena());
        assertEquals("localhost:8443", AppConfig.configuration.getApiUrl());
        assertEquals(config.getConfigVersion(), AppConfig.configVersion);
        assertEquals("Centro Deportivo Sur", AppConfig.installationName);
    }

    @Test
    public void passportModeLoadsTheChainAndItsRegions() throws Exception {
        AppConfig.configuration.setCadena(7);
        AppConfig.installations = null;
        AppConfig.setPassportMode(true, context);
        // setPassportMode loads the centres off the calling thread, so the test polls until the
        // list is set before asserting.
        waitFor(() -> AppConfig.installations != null);
        assertNotNull(AppConfig.installations);
        assertEquals("Centro Deportivo Norte", AppConfig.installations.get(0).getName());
        // The regions come back with one entry each, here "Madrid" then "Sevilla".
        assertEquals(Arrays.asList("Madrid", "Sevilla"), AppConfig.getDistinctRegions());

        // Leaving passport mode empties the list rather than setting it to null.
        AppConfig.setPassportMode(false, context);
        assertTrue(AppConfig.installations.isEmpty());
    }
}
