/*
 * Drives the centre chooser. Once the spinner's adapter is loaded, selecting a centre stores its
 * installation id, its name in the AppPrefs preferences and its password-recovery URL, then opens
 * the login. Changing centre afterwards through the confirmation dialog resets the id to -1 and
 * returns to UnificadaActivity.
 */
package com.alralia.activity.InicialActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.nextStarted;
import static testsupport.TestApp.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import com.alralia.activity.LoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.psapp_gaia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ProvisportGenericaActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
    }

    @Test
    public void choosingACentreStoresItAndChangingCentreClearsIt() throws Exception {
        ProvisportGenericaActivity activity = Robolectric.buildActivity(ProvisportGenericaActivity.class).setup().get();
        Spinner centres = activity.findViewById(R.id.provinciaSp);
        // The adapter is set only after the centre list arrives, so the test waits for it before
        // reading items.
        waitFor(() -> centres.getAdapter() != null);
        assertEquals("Centro Deportivo Sur", centres.getItemAtPosition(2));

        // Calls the listener directly, as a user selection would. Position 1 is the centre with
        // installation id 1.
        centres.getOnItemSelectedListener().onItemSelected(centres, null, 1, 1);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, AppConfig.installationId);
        assertEquals("Centro Deportivo Norte", context.getSharedPreferences("AppPrefs", 0).getString("NombreInstalacion", null));
        assertEquals("https://localhost:8443/Web/RecordarContrasena?idInstalacion=1", AppConfig.registrationUrls.value);

        activity.cambiarCentro(centres);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's positive action completes before the reset is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, AppConfig.installationId);
        assertEquals(UnificadaActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
