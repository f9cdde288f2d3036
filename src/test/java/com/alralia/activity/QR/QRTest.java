/*
 * Robolectric tests of the QR screens against the test backend. Each test starts from fresh(),
 * logs in one of two accounts (ana on installation 1, luis on installation 2), builds a screen and
 * then polls with waitFor, because the QR, ticket list and dialogs arrive from background
 * requests. VerQR shows and shares one ticket's QR. QRCodeEntradas either lists ana's tickets by
 * section or, for luis, finishes and opens QRCode. For luis, QRCode asks for location permission;
 * the tests feed its permission result, the settings round trip and GPS fixes in by hand through
 * the shadows.
 */
package com.alralia.activity.QR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import adapter.MenuAdapter;
import app.model.MenuItem2;

@RunWith(RobolectricTestRunner.class)
public class QRTest {
    private Context context;

    /**
     * The context from fresh() is also used to reach the external Pictures directory and the
     * location service, so those checks look at this test's app.
     */
    @Before
    public void setUp() throws Exception {
        context = fresh();
    }

    @Test
    public void verQrShowsTheTicketsQrAndSharesItThroughTheFileProvider() throws Exception {
        login("ana@example.com", "secreto1", 1);
        // QRItem is the ticket as a JSON string and Nombre is the caption shown under its image;
        // the share test below expects Id 401 to come back through the same extra.
        Intent intent = new Intent(context, VerQR.class)
                .putExtra("QRItem", "{\"Tipo\":\"bono\",\"Id\":401,\"IdPersona\":101,\"Nombre\":\"Bono 10 baños\"}")
                .putExtra("Nombre", "Bono 10 baños");
        VerQR activity = Robolectric.buildActivity(VerQR.class, intent).setup().get();
        // The image is set only after a request completes, so asserting straight after setup would
        // find no drawable.
        waitFor(() -> activity.qrImage.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.qrImage.getVisibility());
        assertEquals(200, activity.qrBitmap.getWidth());
        assertEquals("Bono 10 baños", activity.nameText.getText().toString());

        activity.shareButton.performClick();
        // The started intent carries the real share intent inside EXTRA_INTENT, as a chooser does,
        // and the picture travels as a content URI in EXTRA_STREAM.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.psapp_gaia.provider", uri.getAuthority());
        // Sharing writes the bitmap as a file in the external Pictures directory; exactly one file
        // there, named like the URI's last segment, shows that the provider URI points at the file
        // just written.
        File[] files = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        assertEquals(uri.getLastPathSegment(), files[0].getName());
        // decodeFile returns null for a file that is not a readable image, so this checks the
        // written content and not only the name.
        assertNotNull(BitmapFactory.decodeFile(files[0].getPath()));
    }

    @Test
    public void sharingBeforeTheQrHasArrivedDoesNothing() throws Exception {
        login("ana@example.com", "secreto1", 1);
        Intent intent = new Intent(context, VerQR.class)
                .putExtra("QRItem", "{\"Tipo\":\"bono\",\"Id\":401,\"IdPersona\":101,\"Nombre\":\"Bono 10 baños\"}");
        // The image is only asked for on resume, so a created screen has none yet.
        VerQR activity = Robolectric.buildActivity(VerQR.class, intent).create().get();
        activity.shareButton.performClick();
        // With no bitmap yet, the click starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theMenusQrItemOpensTicketsListedInTheirSections() throws Exception {
        login("ana@example.com", "secreto1", 1);
        MenuItem2 item = new MenuItem2();
        item.title = "QR";
        item.target = "QR";
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // The menu row is built by MenuAdapter on a bare Activity, so only the intent it starts is
        // checked; that same intent is then used to build QRCodeEntradas.
        new MenuAdapter(menu, Collections.singletonList(item)).getView(0, null, new FrameLayout(menu)).performClick();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(QRCodeEntradas.class.getName(), opened.getComponent().getClassName());

        QRCodeEntradas activity = Robolectric.buildActivity(QRCodeEntradas.class, opened).setup().get();
        // bonosTitle becoming visible marks the end of the load; for ana every section is shown
        // and the empty-list text is hidden.
        waitFor(() -> activity.bonosTitle.getVisibility() == View.VISIBLE);
        for (View section : new View[]{activity.cuotasTitle, activity.reservasTitle, activity.personaTitle, activity.layoutPersonas})
            assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals(View.GONE, activity.noQrText.getVisibility());
        assertEquals(1, activity.recyclerBonos.getAdapter().getItemCount());

        // Creating and binding a holder by hand gives a clickable bono row without waiting for the
        // RecyclerView to lay out its children.
        RecyclerView.Adapter<RecyclerView.ViewHolder> bonos = (RecyclerView.Adapter<RecyclerView.ViewHolder>) activity.recyclerBonos.getAdapter();
        RecyclerView.ViewHolder row = bonos.createViewHolder(activity.recyclerBonos, 0);
        bonos.bindViewHolder(row, 0);
        row.itemView.performClick();
        // The intent is read from the application's shadow; its extras repeat the ticket's name
        // and its JSON, whose Id 401 matches the ticket used in the first test.
        Intent verQr = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerQR.class.getName(), verQr.getComponent().getClassName());
        assertEquals("Bono 10 baños", verQr.getStringExtra("Nombre"));
        assertEquals(401, new JSONObject(verQr.getStringExtra("QRItem")).getInt("Id"));
    }

    @Test
    public void onlyAPersonalQrGoesStraightToQRCode() throws Exception {
        login("luis@example.com", "clave2", 2);
        // For luis the screen finishes itself only after its load completes, so the test waits for
        // isFinishing before reading the intent that opened QRCode.
        QRCodeEntradas activity = Robolectric.buildActivity(QRCodeEntradas.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(QRCode.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutGeolocationQRCodeShowsThePersonsQr() throws Exception {
        login("ana@example.com", "secreto1", 1);
        QRCode activity = Robolectric.buildActivity(QRCode.class).setup().get();
        waitFor(() -> activity.qrImage.getVisibility() == View.VISIBLE);
        assertEquals(200, ((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap().getWidth());
        // ana's installation asks for no position, so the location line stays empty while the QR
        // is shown.
        assertEquals("", activity.locationText.getText().toString());
    }

    @Test
    public void withGeolocationQRCodeSendsThePositionAndFarAwayShowsTheServersMessage() throws Exception {
        login("luis@example.com", "clave2", 2);
        // Permissions are granted and the GPS provider enabled before the screen is built, so
        // QRCode can listen for a fix at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        QRCode activity = Robolectric.buildActivity(QRCode.class).setup().get();
        waitFor(() -> {
            // The fix is sent again on every poll, so it arrives whenever QRCode starts listening;
            // this first position is one the server accepts.
            gps.simulateLocation(location(37.3893, -5.9843));
            return activity.qrImage.getVisibility() == View.VISIBLE;
        });
        assertTrue(activity.locationText.getText().toString().startsWith(activity.getString(R.string.localizado_en)));

        // Reloading asks for a new fix; the second, more distant position gets a server answer
        // that the screen shows in a dialog, giving the distance in km from the centre.
        shadowOf(activity).clickMenuItem(R.id.recargar);
        waitFor(() -> {
            gps.simulateLocation(location(40.4168, -3.7038));
            return ShadowDialog.getLatestDialog() != null;
        });
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("km del centro"));
    }

    @Test
    public void aDismissedPermissionDialogShowsTheSettingsButton() throws Exception {
        login("luis@example.com", "clave2", 2);
        QRCode activity = Robolectric.buildActivity(QRCode.class).setup().get();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Empty permission and result arrays are what Android delivers when the request dialog is
        // dismissed; the screen answers by showing its settings panel.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.settingsLayout.getVisibility());
    }

    @Test
    public void permissionGrantedInTheAppSettingsShowsTheQrOnReturn() throws Exception {
        login("luis@example.com", "clave2", 2);
        ActivityController<QRCode> controller = Robolectric.buildActivity(QRCode.class).setup();
        QRCode activity = controller.get();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The steps follow a real trip to the app settings: pause under the permission dialog, a
        // denial of both permissions, resume, tap the settings button, then stop while the user
        // grants permissions and turns the GPS on.
        controller.pause();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.resume();
        activity.settingsButton.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.restart();
        // A settings screen returns RESULT_CANCELED even when permissions were granted there, so
        // QRCode must recheck them on return instead of finishing.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertFalse(activity.isFinishing());
        waitFor(() -> {
            gps.simulateLocation(location(37.3893, -5.9843));
            return activity.qrImage.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void lastAccessShowsTodaysAccessOrTheNotFoundDialog() throws Exception {
        // The backend records ana's access as today at 08:15, formatted day first as dd/MM/yyyy.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("Acceso permitido|" + today + " 08:15", lastAccess(1, "ana@example.com", "secreto1"));
        // luis has no recorded access, so the dialog pairs the not-found title with the wrong-read
        // message.
        assertEquals(context.getString(R.string.no_encontrado_acceso) + "|" + context.getString(R.string.lectura_incorrecta_qr),
                lastAccess(2, "luis@example.com", "clave2"));
    }

    /** Title and message of the dialog that QRCode's last-access button brings. */
    private String lastAccess(int installationId, String email, String password) throws Exception {
        login(email, password, installationId);
        // Clearing the shadow's dialogs makes getLatestDialog null until this button's dialog
        // appears, so a dialog from the first call cannot satisfy the wait in the second.
        ShadowDialog.reset();
        QRCode activity = Robolectric.buildActivity(QRCode.class).setup().get();
        activity.accessButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is looked up under appcompat's alertTitle id, the id of the title view in an
        // appcompat AlertDialog.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + "|"
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time, as a real provider would stamp a fresh
        // reading.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
