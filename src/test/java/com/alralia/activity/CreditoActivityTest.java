/*
 * Exercises the credit screen against the stubbed server. It covers the balance and monthly
 * movements list, paging back one month, and buying credit either by picking an offer or by typing
 * an amount. Each test starts from fresh() and signs in through TestApp.login before opening the
 * activity. The offer test follows the payment end to end: the started payment intent is replayed
 * into TPVActivity, the gateway page is finished by hand, and the OK result is fed back to the
 * credit screen.
 */
package com.alralia.activity;

import static com.alralia.activity.PagosTestSupport.payAtGateway;
import static com.alralia.activity.PagosTestSupport.payThroughRedsys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.settle;
import static testsupport.TestApp.startUp;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.psapp_gaia.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.config.AppUtils;
import app.model.TpvConfig;
import payment.RedsysPayment;
import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class CreditoActivityTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    /**
     * Builds the activity through its full lifecycle and calls settle() before returning it, so
     * callers read the balance and list only after that step.
     */
    private CreditoActivity open() throws Exception {
        CreditoActivity a = Robolectric.buildActivity(CreditoActivity.class).setup().get();
        settle();
        return a;
    }

    @Test
    public void showsBalanceAndMonthAndMovingAsksForThatMonth() throws Exception {
        login("ana@example.com", "secreto1", 1);
        CreditoActivity a = open();
        assertEquals(a.getString(R.string.credito_disponible) + " 13.50€", a.creditoText.getText().toString());
        // The seeded person has two movements in the current month; after stepping back, the
        // previous month holds one.
        assertEquals(2, a.recyclerView.getAdapter().getItemCount());

        // izquierda steps the shown month back by one. The expected label is rebuilt from the
        // current clock, so the check holds in any month: a run in January expects December of the
        // year before.
        a.izquierda(null);
        settle();
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        String yearMonth = new SimpleDateFormat("yyyyMM").format(previous.getTime());
        assertEquals(AppUtils.getMonthName(a, yearMonth.substring(4)) + "-" + yearMonth.substring(0, 4), a.dateLabel.getText().toString());
        assertEquals(1, a.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void paidOfferAddsItsCreditAndBonus() throws Exception {
        startUp(1);
        login("ana@example.com", "secreto1", 1);
        CreditoActivity a = open();
        a.comprarCredito(null);
        // Picking position 0 of the offer list selects the offer worth 20 of credit.
        a.incrementoSpinner.getListView().performItemClick(null, 0, 0);
        assertEquals(20f, a.seleccionado.credit, 0);
        a.irTPV(null);
        settle();
        Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
        TpvConfig config = pay.getParcelableExtra("TPVOperacion");

        // Marks the stubbed gateway as paid before the TPV page loads, so finishing the page
        // reports success and TPVActivity ends with RESULT_OK.
        Store.object("gateway").put("Pagado", true);
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, pay).setup().get();
        shadowOf(tpv.webView).getWebViewClient().onPageFinished(tpv.webView, payAtGateway(config.getUrl(), config.getPostData()));
        assertTrue(tpv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());

        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, null);
        settle();
        // 35.5 is the 13.50 starting balance plus the 20 of credit plus 2 that the offer adds as
        // bonus.
        assertEquals(35.5f, a.saldo, 0.001);
    }

    @Test
    public void withoutOffersATypedAmountAboveZeroIsPaid() throws Exception {
        login("luis@example.com", "clave2", 2);
        payThroughRedsys();
        CreditoActivity a = open();
        a.comprarCredito(null);
        assertEquals(View.GONE, a.incrementoSpinner.getVisibility());
        // Zero and non-numeric text must both be refused with the same toast.
        for (String refused : new String[] {"0", "abc"}) {
            a.incrementoEditText.setText(refused);
            a.irTPV(null);
            assertEquals(a.getString(R.string.introducir_cantidad_credito), ShadowToast.getTextOfLatestToast());
        }
        // A comma decimal and a trailing euro sign are accepted. The Redsys amount is sent in
        // cents, so 12,5 becomes "1250".
        a.incrementoEditText.setText("12,5 €");
        a.irTPV(null);
        settle();
        RedsysPayment redsys = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra("TPVOperacion");
        // merchantParameters holds Base64-encoded JSON, decoded here to read the amount field.
        JSONObject params = new JSONObject(new String(Base64.decode(redsys.merchantParameters, Base64.DEFAULT)));
        assertEquals("1250", params.getString("DS_MERCHANT_AMOUNT"));
    }
}
