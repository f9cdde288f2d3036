package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.alralia.activity.UnificadaActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.AppConfig;
import stub.StubServer;

/** Setup and waiting shared by the Robolectric tests. */
public final class TestApp {
    private static final long DEADLINE_MS = 30000;

    private TestApp() {}

    /**
     * Seeded stub data and AppConfig as a new process has it, initialised on this test's application.
     * Its saved context is dropped too: the last test's one would save to that test's preferences.
     */
    public static Context fresh() throws Exception {
        StubServer.start();
        StubServer.reset();
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppConfig.class, "appContext", null);
        // A new process has no snackbar on screen: the last test's one would hold back this test's.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        AppConfig.configuration = null;
        AppConfig.configVersion = "0";
        AppConfig.installationId = -1;
        AppConfig.codigoCadena = -1;
        AppConfig.installationName = null;
        AppConfig.loggedUser = null;
        AppConfig.savedPassword = null;
        AppConfig.registrationUrls = null;
        AppConfig.isPassportMode = false;
        AppConfig.installations = null;
        AppConfig.menus = null;
        AppConfig.init(context);
        return context;
    }

    /** Starts the app at the centre as a first start-up does, until it has saved the centre's configuration and opens the login. */
    public static void startUp(int installationId) throws InterruptedException {
        AppConfig.setInstallationId(installationId);
        startUp(new Intent());
    }

    /** Runs the start screen with this intent until it starts the next screen, and returns that screen's intent. */
    public static Intent startUp(Intent start) throws InterruptedException {
        Robolectric.buildActivity(UnificadaActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nextStarted();
    }

    /** Logs the seeded person in at the centre as the app leaves it after a login with remembered credentials. */
    public static void login(String email, String password, int installationId) {
        AppConfig.configuration.saveInstallation(installationId);
        AppConfig.setInstallationId(installationId);
        prefs().edit().putString("UsuarioRecordado", email).putString("PassRecordado", password).commit();
        assertTrue(AppConfig.loginWithSavedPassword(RuntimeEnvironment.getApplication(), password));
    }

    /** The app's preferences ("AppPrefs") on this test's application. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Runs posted work, waits for the AsyncTasks started so far (they run one after another) and runs their results. */
    public static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(DEADLINE_MS, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (AsyncTask replies, posted work) until done holds; fails after the deadline. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + DEADLINE_MS; !done.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the next activity the application starts and takes it. */
    public static Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
