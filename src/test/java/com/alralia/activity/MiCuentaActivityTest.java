/*
 * Tests the account form. It loads the signed-in person and the centre's account rules, locks the
 * fields the centre forbids, and on save sends only the fields that changed plus idPersona. open()
 * waits on pantallaLoad before any field is read. save() clicks the save button, waits for the
 * success snackbar, and reads back activity.params as name=value strings. Several tests then clear
 * the cached user and sign in again with the saved password, proving the server kept the new
 * values.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.waitFor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.psapp_gaia.R;

import app.config.AppConfig;
import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class MiCuentaActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
        login("ana@example.com", "secreto1", 1);
    }

    private MiCuentaActivity open() throws InterruptedException {
        MiCuentaActivity activity = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
        // Loading is asynchronous, and pantallaLoad stays false when the rules fail to load, so
        // fields are read only once it turns true.
        waitFor(() -> activity.pantallaLoad);
        return activity;
    }

    /**
     * Reads the Material snackbar's text view, giving null when no snackbar is showing.
     */
    private static String snackbar(MiCuentaActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Saves through the layout's button and waits for the server's answer. */
    private static List<String> save(MiCuentaActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        // The success snackbar marks the end of the save, so params are read only once the request
        // has finished.
        waitFor(() -> "Cambios guardados".equals(snackbar(activity)));
        List<String> sent = new ArrayList<>();
        for (NameValuePair p : activity.params)
            sent.add(p.getName() + "=" + p.getValue());
        return sent;
    }

    @Test
    public void formIsFilledFromThePersonAndLockedFieldsRefuseEdits() throws Exception {
        MiCuentaActivity activity = open();
        assertEquals("Ana", activity.nombreET.getText().toString());
        // The stored birth date is shown as day-month-year.
        assertEquals("14-03-1990", activity.fechaTV.getText().toString());
        assertTrue(activity.mujerRB.isChecked());
        assertEquals("Madrid", activity.provincia_sp.getSelectedItem());
        assertEquals("Calle", activity.via_sp.getSelectedItem());
        assertEquals("3", activity.pisoET.getText().toString());
        assertTrue(activity.lopdSiRB.isChecked());
        assertTrue(activity.permitirImgNoRB.isChecked());
        // The account is split 4 / 4 / 2 / rest.
        assertEquals("ES91", activity.entidadET.getText().toString());
        assertEquals("2100", activity.oficinaET.getText().toString());
        assertEquals("04", activity.checkET.getText().toString());
        assertEquals("18450200051332", activity.cuentaET.getText().toString());

        // Centre 1 locks the DNI and the sex.
        assertFalse(activity.dniET.isFocusable());
        assertFalse(activity.hombreRB.isEnabled());
        assertTrue(activity.nombreET.isFocusable());
        // Tapping a locked field shows the cannot-change snackbar once the main looper runs.
        activity.dniET.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Este dato no se puede cambiar desde la app", snackbar(activity));
    }

    @Test
    public void changedPhoneAndAddressAreSentAloneAndKeptByTheServer() throws Exception {
        MiCuentaActivity activity = open();
        activity.telefonoET.setText("910000000");
        // Tapping the address opens the expanded address panel. button2 folds its parts back into
        // the single address line.
        activity.direccionET.performClick();
        assertEquals(View.VISIBLE, activity.direccionExtendidaRL.getVisibility());
        activity.numeroET.setText("14");
        activity.findViewById(R.id.button2).performClick();
        // The two trailing spaces are part of the expected combined line and must be kept.
        assertEquals("Calle Mayor 14 3 B  ", activity.direccionET.getText().toString());

        // The list compares in order, so params must hold the number first, then the address, the
        // phone and finally idPersona.
        assertEquals(List.of("DireccionNumero=14", "Direccion=Calle Mayor 14 3 B  ", "Telefono=910000000",
                "idPersona=101"), save(activity));

        AppConfig.loggedUser = null;
        // Clearing the cached user and signing in again makes the checks read what the server
        // stored, not the local copy.
        assertTrue(AppConfig.loginWithSavedPassword(context, "secreto1"));
        assertEquals("910000000", AppConfig.loggedUser.getTelefono());
        assertEquals("14", AppConfig.loggedUser.getDireccionDetallada().getNumero());
        assertEquals("Calle Mayor 14 3 B  ", AppConfig.loggedUser.getDireccion());
    }

    @Test
    public void mismatchedEmailsAndAnEmptyNameAreNotSent() throws Exception {
        MiCuentaActivity activity = open();
        activity.emailET.setText("nueva@example.com");
        activity.verificarEmailET.setText("otra@example.com");
        activity.nombreET.setText("");

        // Neither the mismatched email nor the empty name is sent, so only idPersona goes out and
        // the stored values stay as they were.
        assertEquals(List.of("idPersona=101"), save(activity));
        assertEquals("ana@example.com", AppConfig.loggedUser.getEmail());
        assertEquals("Ana", AppConfig.loggedUser.getNombre());
    }

    @Test
    public void pickedDateIsShownAsDayMonthYearAndSent() throws Exception {
        MiCuentaActivity activity = open();
        activity.findViewById(R.id.fechaBT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        // Preset from the stored 1990-03-14 (the platform picker counts months from 0).
        assertEquals(1990, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(14, picker.getDayOfMonth());

        // updateDate takes a zero-based month, so 0 is January and the field reads 05-01-2001.
        dialog.updateDate(2001, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-01-2001", activity.fechaTV.getText().toString());

        assertEquals(List.of("FechaDeNacimiento=05-01-2001", "idPersona=101"), save(activity));
        AppConfig.loggedUser = null;
        assertTrue(AppConfig.loginWithSavedPassword(context, "secreto1"));
        // The server returns the saved date in ISO date-time form.
        assertEquals("2001-01-05T00:00:00", AppConfig.loggedUser.getFechaNacimiento());
    }

    @Test
    public void aCentreWithoutAccountRulesLeavesTheFormEmpty() throws Exception {
        // The stub has no account rules for installation 3, so loading ends with the connection
        // toast and the form stays empty.
        AppConfig.installationId = 3;
        MiCuentaActivity activity = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
        waitFor(() -> "No se ha podido conectar con el centro".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.pantallaLoad);
        assertEquals("", activity.nombreET.getText().toString());
        // Without the rules the date button does nothing.
        activity.findViewById(R.id.fechaBT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anEmptyBirthDateLeavesTheRestOfTheFormFilled() throws Exception {
        // An empty stored birth date must not stop the rest of the form from filling or raise a
        // toast. The person signs in again so the change is picked up.
        Store.person(101).put("FechaNacimiento", "");
        login("ana@example.com", "secreto1", 1);
        MiCuentaActivity activity = open();
        assertEquals("", activity.fechaTV.getText().toString());
        assertEquals("915550101", activity.telefonoET.getText().toString());
        assertTrue(activity.lopdSiRB.isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBirthDateStoredAsNullOpensThePickerAtToday() throws Exception {
        // The literal text "null" counts as no date, so the picker opens at the current year.
        Store.person(101).put("FechaNacimiento", "null");
        login("ana@example.com", "secreto1", 1);
        MiCuentaActivity activity = open();
        activity.findViewById(R.id.fechaBT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getYear());
    }

    @Test
    public void aConsentTheCentreHidesIsNotRevokedBySaving() throws Exception {
        // Hiding the LOPD section for centre 1 keeps its value out of the request, so saving
        // leaves the consent at true.
        Store.object("account").getJSONObject("ConfiguracionWeb").getJSONObject("1").put("MostrarLopd", false);
        MiCuentaActivity activity = open();
        activity.telefonoET.setText("910000000");
        assertEquals(List.of("Telefono=910000000", "idPersona=101"), save(activity));
        assertEquals("true", AppConfig.loggedUser.getLopd());
    }

    @Test
    public void savedImageAndSharingChoicesShowWhenTheScreenOpensAgain() throws Exception {
        MiCuentaActivity activity = open();
        activity.permitirImgSiRB.setChecked(true);
        activity.datosTercerosSiRB.setChecked(true);
        assertEquals(List.of("PermitirCompartirEnRedesSociales=true", "PermitirCompartirDatosATerceros=true",
                "idPersona=101"), save(activity));
        // A new instance must show both choices as saved.
        MiCuentaActivity again = open();
        assertTrue(again.permitirImgSiRB.isChecked());
        assertTrue(again.datosTercerosSiRB.isChecked());
    }
}
