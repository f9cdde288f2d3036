/*
 * Robolectric tests of the start screen, UnificadaActivity, against the stub server. Each test
 * begins from fresh() state, builds the activity, runs the main looper and checks which screen,
 * dialog or field error follows. The tests cover the centre-code prompt with a known and an
 * unknown code, the automatic-time check and the return from the date settings, a Personalizada
 * push that hands over to NotificationActivity, and the in-app update dialog, for which a
 * FakeAppUpdateManager is put into the Play Core library's cache.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.nextStarted;
import static testsupport.TestApp.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.psapp_gaia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import app.config.AppConfig;
import app.config.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The application context returned by fresh(), used for settings, string resources and the
     * files directory.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
    }

    /**
     * Builds and resumes the start screen, then lets 1 s of looper time pass so its posted and
     * delayed start-up work runs before the test looks at it.
     */
    private UnificadaActivity start() {
        UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private EditText enterCode(UnificadaActivity activity, String code) {
        // The code prompt is found by the tag "selectorcodigocentro". If start-up took another
        // path, the test fails here rather than with a null pointer further on.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("selectorcodigocentro");
        assertNotNull(fragment);
        EditText field = fragment.requireView().findViewById(R.id.codigoCentro);
        field.setText(code);
        // The click sends the code, and the reply comes back through the looper, so callers wait
        // with nextStarted or waitFor.
        fragment.requireView().findViewById(R.id.btn_codigo).performClick();
        return field;
    }

    @Test
    public void firstStartAsksForTheCodeAndAKnownCodeDownloadsTheCentreAndOpensTheLogin() throws Exception {
        UnificadaActivity activity = start();
        enterCode(activity, "1001");

        // nextStarted waits up to 30 s for the login screen. The AppConfig and file checks below
        // rely on the login being opened only once the centre has been downloaded.
        assertEquals(FullLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, AppConfig.installationId);
        assertEquals("Centro Deportivo Norte", AppConfig.installationName);
        assertEquals("Monedero", AppConfig.configuration.getCreditosTitle());
        assertEquals("Entrar al Norte", AppUtils.loadLabels(0, context).get("02001004"));
        // File.length() gives 0 for a missing file, so these checks prove each image exists and is
        // not empty.
        File assets = new File(context.getFilesDir(), AppUtils.ASSETS_DIR);
        assertTrue(new File(assets, "Logo.png").length() > 0);
        assertTrue(new File(assets, "Menu1_QR.png").length() > 0);
    }

    @Test
    public void anUnknownCodeShowsItsError() throws Exception {
        EditText field = enterCode(start(), "4242");
        // The error is set only when the server's reply arrives, so the test polls the looper
        // until the field has one.
        waitFor(() -> field.getError() != null);
        assertEquals(context.getString(R.string.codigo_no_valido), field.getError().toString());
        // installationId keeps the -1 that fresh() set, so no centre was taken.
        assertEquals(-1, AppConfig.installationId);
    }

    @Test
    public void aWrongClockShowsTheTimeDialog() {
        // Turning off automatic time is what makes the start screen treat the clock as untrusted.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is expected from start() alone, with no further waiting.
        assertEquals(context.getString(R.string.hora_incorrecta), shadowOf(dialog).getTitle());
    }

    @Test
    public void comingBackFromTheDateSettingsWithTheClockSetGoesOnStartingUp() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        UnificadaActivity activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the date settings for a result, and the test takes that
        // request from the activity's shadow.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.intent.getAction());

        // Automatic time is switched on before the result is delivered. The start screen then goes
        // on to the code prompt, even though the result code is CANCELED.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("selectorcodigocentro"));
    }

    @Test
    public void aPersonalizadaPushOpensItsMessageAndStartsUpNoFurther() throws Exception {
        // A push reaches the start screen as intent extras; this one has tipo Personalizada and
        // idTexto 7.
        Intent push = new Intent().putExtra("tipo", "Personalizada").putExtra("idTexto", "7");
        UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(NotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // An empty container shows that the normal start-up did not add its screen.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void anAvailableUpdateShowsTheUpdateDialog() throws Exception {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(context);
        // The fake reports version code 2 as available.
        fake.setUpdateAvailable(2);
        // AppUpdateManagerFactory.create hands out the manager of this library-internal component.
        Class<?> component = Class.forName("com.google.android.play.core.appupdate.zza");
        Field cached = Class.forName("com.google.android.play.core.appupdate.zzb").getDeclaredField("zza");
        cached.setAccessible(true);
        // The proxy returns the fake whatever method is called on it, so the factory gives the
        // fake to the activity.
        cached.set(null, Proxy.newProxyInstance(component.getClassLoader(), new Class<?>[]{component}, (p, m, a) -> fake));
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        try {
            start();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(context.getString(R.string.nueva_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // The cache is cleared even when the test fails, so later tests in the same JVM are
            // not handed this fake.
            cached.set(null, null);
        }
    }
}
