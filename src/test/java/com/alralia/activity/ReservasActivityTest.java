/*
 * Robolectric tests of ReservasActivity's booking flow against the test backend and its stub
 * Store. setUp logs in ana and waits until the reservation list fills R.id.fl1. The helpers read
 * whichever fragment is shown there, render list rows, wait for the next dialog, open a slot's
 * confirmation screen (confirmar) and choose a payment option (pagar). Most steps finish in
 * background tasks, so the tests either poll with waitFor or idle the main looper before
 * asserting. The flows covered are cancelling, the day-slot-confirm wizard, server refusals, card,
 * bonus and credit payment, and the credit balance left afterwards.
 */
package com.alralia.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.settle;
import static testsupport.TestApp.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.model.TpvConfig;
import app.model2.Reservation;
import app.reservas.confirmar.HorariosFragment;
import app.reservas.confirmar.NuevaReservaFragment;
import app.reservas.confirmar.ReservaConfirmarDetalleFragment;
import app.reservas.confirmar.ReservaDetailFragment;
import app.reservas.confirmar.ReservasListFragment;
import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class ReservasActivityTest {
    private Context context;
    private ActivityController<ReservasActivity> controller;
    private ReservasActivity activity;

    @Before
    public void setUp() throws Exception {
        context = fresh();
        login("ana@example.com", "secreto1", 1);
        controller = Robolectric.buildActivity(ReservasActivity.class).setup();
        activity = controller.get();
        // The list arrives from a background load, so every test starts only once the list
        // fragment is in place.
        waitFor(() -> shown() instanceof ReservasListFragment);
    }

    private Fragment shown() {
        // Returns null when fl1 holds nothing, which is the state after the last reservation is
        // cancelled.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl1);
    }

    private ListView list() {
        return (ListView) shown().getView().findViewById(R.id.listaReservas);
    }

    private String text(ListView list, int position) {
        // The row is built straight from the adapter, so no layout pass is needed; its two lines
        // are joined by a space, for example "Pádel 2024-05-03 18:00 - Pista 1".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private AlertDialog nextDialog(Object previous) throws Exception {
        // previous is whatever dialog was latest before the action; waiting for a different one
        // that is showing keeps a dialog left from an earlier step from being taken for the new
        // one.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private String day(int days) {
        // Gives an ISO date such as day(2), the day after tomorrow. It is used both in the
        // expected row text and as the date part of desiredDateTime, for example day(2) +
        // "T18:00:00".
        return LocalDate.now().plusDays(days).toString();
    }

    /** Opens the confirmation of a Pádel slot (zone 11 Pista 1, 12 Pista 2) as HorariosFragment would. */
    private View confirmar(String fechaHora, int zona) throws Exception {
        // A confirmation fragment may already be shown from an earlier call, so the wait needs a
        // fragment different from this one and not just any confirmation screen.
        Fragment before = shown();
        Reservation r = new Reservation();
        r.id = 1;
        r.desiredDateTime = fechaHora;
        r.zoneId = zona;
        activity.onActividadSelected(r, 0);
        waitFor(() -> shown() != before && shown() instanceof ReservaConfirmarDetalleFragment);
        return shown().getView();
    }

    /** Taps confirm and the payment choice whose text holds the word. */
    private void pagar(View confirmacion, String palabra) throws Exception {
        Object before = ShadowDialog.getLatestDialog();
        confirmacion.findViewById(R.id.button).performClick();
        AlertDialog dialog = nextDialog(before);
        ListView opciones = dialog.getListView();
        // Every option whose text contains the word is clicked, so the word has to pick out only
        // the intended option. Idling afterwards runs the click handler before the caller checks
        // anything.
        for (int i = 0; i < opciones.getAdapter().getCount(); i++)
            if (opciones.getAdapter().getItem(i).toString().contains(palabra))
                shadowOf(opciones).performItemClick(i);
        shadowOf(getMainLooper()).idle();
    }

    private void toast(int id) throws Exception {
        // Waits until the latest toast shows the given string resource.
        waitFor(() -> context.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listsActiveReservationsAndCancellingOneRemovesIt() throws Exception {
        assertEquals(2, list().getCount());
        assertEquals("Pádel " + day(2) + " 18:00 - Pista 1", text(list(), 0));
        assertEquals("Sala de estudio " + day(3) + " 16:00 - Sala A", text(list(), 1));

        // Tapping a row opens ReservaDetailFragment once the main looper has run the fragment
        // transaction.
        shadowOf(list()).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof ReservaDetailFragment);
        Object before = ShadowDialog.getLatestDialog();
        shown().getView().findViewById(R.id.anularButton).performClick();
        AlertDialog dialog = nextDialog(before);
        assertEquals(context.getString(R.string.ReservaAnuladaCorrectamente), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list is reloaded after the dialog, so the test waits for one remaining row rather
        // than asserting at once.
        waitFor(() -> shown() instanceof ReservasListFragment && list().getCount() == 1);
        assertEquals("Sala de estudio " + day(3) + " 16:00 - Sala A", text(list(), 0));

        // Cancelling the last one leaves no list, only the no-reservations text.
        settle();
        shadowOf(list()).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        before = ShadowDialog.getLatestDialog();
        shown().getView().findViewById(R.id.anularButton).performClick();
        nextDialog(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // With no reservations left, no fragment is placed in fl1 and only the noReservas view is
        // shown.
        assertEquals(null, shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noReservas).getVisibility());
    }

    @Test
    public void newReservationWaitsForTheFirstLoad() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // This task blocks the serial executor, so the new activity's first load is queued behind
        // it and stays pending until the latch is released or the 30 seconds run out.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Reassigning activity makes shown() and the other helpers read this second screen instead
        // of the one from setUp.
        activity = Robolectric.buildActivity(ReservasActivity.class).setup().get();
        activity.findViewById(R.id.nuevoButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(null, shown());
        // While the first load is pending, the new button only shows the loading toast and opens
        // no form.
        assertEquals(context.getString(R.string.CargandoDatosPorfavorEspere), ShadowToast.getTextOfLatestToast());

        gate.countDown();
        waitFor(() -> shown() instanceof ReservasListFragment);
        activity.findViewById(R.id.nuevoButton).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown() instanceof NuevaReservaFragment);
    }

    @Test
    public void newReservationWalksActivitySlotAndConfirmAndAppearsInTheList() throws Exception {
        activity.findViewById(R.id.nuevoButton).performClick();
        shadowOf(getMainLooper()).idle();
        View form = shown().getView();
        assertTrue(shown() instanceof NuevaReservaFragment);
        ((Spinner) form.findViewById(R.id.diasSp)).setSelection(1);
        form.findViewById(R.id.button).performClick();
        waitFor(() -> shown() instanceof HorariosFragment);

        // Tomorrow 10:00 Pista 2 is taken by another member: only Pista 1 is offered at 10:00.
        ListView slots = (ListView) shown().getView().findViewById(R.id.listaHorarios);
        // Slots read "HH:mm - zone", in time order, and each court is listed separately.
        assertEquals("09:00 - Pista 1", slots.getAdapter().getItem(0));
        assertEquals("09:00 - Pista 2", slots.getAdapter().getItem(1));
        assertEquals("10:00 - Pista 1", slots.getAdapter().getItem(2));
        assertEquals("11:00 - Pista 1", slots.getAdapter().getItem(3));
        shadowOf(slots).performItemClick(0);
        waitFor(() -> shown() instanceof ReservaConfirmarDetalleFragment);

        // 60 min 8 € plus the mandatory light 2 €; 90 min 12 € plus its light 3 €.
        View confirmacion = shown().getView();
        assertEquals("Pádel", ((TextView) confirmacion.findViewById(R.id.actividad)).getText().toString());
        TextView total = (TextView) confirmacion.findViewById(R.id.precioTotalTv);
        // The expected text is formatted with the default locale, so its decimal separator matches
        // the app's own; 10.00 is the 60-minute price of 8 plus the mandatory light of 2.
        assertEquals(String.format("%.2f \u20ac", 10.0), total.getText().toString());
        ((Spinner) confirmacion.findViewById(R.id.duracionesSp)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        // Choosing index 1 switches to 90 minutes: 12 plus light 3 gives 15.
        assertEquals(String.format("%.2f \u20ac", 15.0), total.getText().toString());
        // A pause and resume must keep the chosen duration and its total.
        controller.pause().resume();
        assertEquals(String.format("%.2f \u20ac", 15.0), total.getText().toString());

        Object before = ShadowDialog.getLatestDialog();
        pagar(confirmacion, "complejo");
        AlertDialog dialog = nextDialog(before);
        assertEquals(context.getString(R.string.ReservaRealizadaCorrectamente), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The new booking is tomorrow at 09:00, earlier than the day-2 and day-3 ones, so it heads
        // the list of three.
        waitFor(() -> shown() instanceof ReservasListFragment && list().getCount() == 3);
        assertEquals("Pádel " + day(1) + " 09:00 - Pista 1", text(list(), 0));
    }

    @Test
    public void refusalsShowTheirMessagesAndCardPaymentOpensTheGateway() throws Exception {
        // Ana already holds Pádel the day after tomorrow at 18:00.
        Reservation r = new Reservation();
        r.id = 1;
        r.desiredDateTime = day(2) + "T18:00:00";
        r.zoneId = 12;
        // Pista 2 (zone 12) at the same time as her day-2 Pista 1 booking is refused with a toast,
        // showing the clash is checked by time and not by court.
        activity.onActividadSelected(r, 0);
        waitFor(() -> "Ya tienes una reserva a esa hora".equals(ShadowToast.getTextOfLatestToast()));

        // Tomorrow 10:00 on Pista 2 belongs to another member, so the server refuses it when
        // payment is chosen.
        pagar(confirmar(day(1) + "T10:00:00", 12), "complejo");
        toast(R.string.ReservaOcupada);

        // 90 min, 15 €, against a credit of 13.50 €.
        View confirmacion = confirmar(day(1) + "T09:00:00", 11);
        ((Spinner) confirmacion.findViewById(R.id.duracionesSp)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        pagar(confirmacion, "credito");
        // 15 € is more than the 13.50 € credit, so the credit option is refused.
        toast(R.string.CreditoInsuficiente);

        // After a refusal the same confirmation screen can still be paid by card.
        pagar(confirmacion, "Tarjeta");
        // The gateway is opened only after the server answers; peeking leaves the intent in place
        // for getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tpv = shadowOf(activity).getNextStartedActivity();
        assertEquals(TPVActivity.class.getName(), tpv.getComponent().getClassName());
        assertEquals(0, tpv.getIntExtra("tipoDePago", -1));
        TpvConfig conf = tpv.getParcelableExtra("TPVOperacion");
        assertEquals(0, conf.getResultCode());
        assertEquals("https://localhost:8443/pasarela/pago", conf.getUrl());
        // The post data is a single name=value field, the form payAtGateway splits at its first
        // "=".
        assertTrue(conf.getPostData().startsWith("operacion="));
    }

    @Test
    public void aDurationWithoutAEuroPriceTakesItsSupplementsAndIsPaidWithBonuses() throws Exception {
        // Adds to the stub's first activity a 30-minute price with no euro amount, one session and
        // an optional 3.00 supplement. It becomes the third duration, after 60 and 90 minutes,
        // hence index 2 below.
        Store.object("reservations").getJSONArray("Actividades").getJSONObject(0).getJSONArray("precios").put(new JSONObject(
                "{duracion: 30, importe: null, sesiones: '1', sesionesCuota: null, listaSuplementos: [{IDSuplemento: 24,"
                        + " NombreSuplemento: 'Alquiler de palas', Importe: '3.00', Obligatorio: false, IDActividadLibreArticulo: 1, IDArticuloImporte: 4}]}"));
        View confirmacion = confirmar(day(1) + "T09:00:00", 11);
        ((Spinner) confirmacion.findViewById(R.id.duracionesSp)).setSelection(2);
        shadowOf(getMainLooper()).idle();
        View palas = ((RecyclerView) confirmacion.findViewById(R.id.recycler_view)).getChildAt(0);
        palas.performClick();
        // With no euro price, the total is the selected supplement alone; this format has no space
        // before the euro sign, unlike the totals above.
        assertEquals(String.format("%.2f\u20ac", 3.0), ((TextView) confirmacion.findViewById(R.id.precioTotalTv)).getText().toString());
        palas.performClick();

        Object before = ShadowDialog.getLatestDialog();
        pagar(confirmacion, "bonos");
        assertEquals(context.getString(R.string.ReservaRealizadaCorrectamente), title(nextDialog(before)));
    }

    @Test
    public void aReservationPaidWithCreditLowersTheBalanceTheCreditScreenShows() throws Exception {
        Object before = ShadowDialog.getLatestDialog();
        // The 60-minute slot costs 10 € (8 plus light 2) against 13.50 € of credit, leaving 3.50.
        pagar(confirmar(day(1) + "T09:00:00", 11), "credito");
        assertEquals(context.getString(R.string.ReservaRealizadaCorrectamente), title(nextDialog(before)));

        CreditoActivity credito = Robolectric.buildActivity(CreditoActivity.class).setup().get();
        // CreditoActivity loads the balance in the background, so the queued work is run before
        // its text is read.
        settle();
        assertEquals(context.getString(R.string.credito_disponible) + " 3.50€", credito.creditoText.getText().toString());
    }
}
