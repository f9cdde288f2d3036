/*
 * Robolectric tests of the payment screen, TPVActivity, against the stub server and its payment
 * gateway. Each test logs a seeded person in at a centre, opens the screen with a payment intent,
 * and checks where the WebView posts, what the posted form holds, and how result codes and the
 * gateway's return page close the screen. Posts are seen either through
 * PagosTestSupport.openRecordingPosts, which fills a two-slot array, or through the PostedUrl
 * shadow when the post must be caught during setup.
 */
package com.alralia.activity;

import static com.alralia.activity.PagosTestSupport.payAtGateway;
import static com.alralia.activity.PagosTestSupport.payThroughRedsys;
import static com.alralia.activity.PagosTestSupport.openRecordingPosts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.settle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.psapp_gaia.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;

import app.model.TpvConfig;
import payment.RedsysPayment;
import stub.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class TPVActivityTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    /**
     * Builds an intent for payment type 0 that carries the comma-separated ids under the given
     * extra name.
     */
    private static Intent payment(String extra, String ids) {
        return new Intent().putExtra("tipoDePago", 0).putExtra(extra, ids);
    }

    @Test
    public void tpvConfigReplyPostsToTheGatewayWhoseUnpaidPageClosesWithoutOk() throws Exception {
        login("ana@example.com", "secreto1", 1);
        // Slot 0 receives the posted address and slot 1 the posted body, as the checks below read
        // them.
        String[] posted = new String[2];
        TPVActivity a = openRecordingPosts(payment("IdsNotasDeCargo", "501,502"), posted);
        assertEquals("https://localhost:8443/pasarela/pago", posted[0]);

        // payAtGateway submits that body to the stub gateway and returns the address it sends the
        // page back to. For this unpaid payment, that address must be the KO page carrying the
        // same query.
        String back = payAtGateway(posted[0], posted[1]);
        assertTrue(back, back.endsWith("/Movil/URL_KO.aspx?" + posted[1]));
        // Robolectric's WebView loads no pages, so the page-finished callback is called by hand.
        // The KO address must finish the screen with RESULT_CANCELED and the not-paid toast.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, back);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.PagoNoRealizado), ShadowToast.getTextOfLatestToast());
    }

    /** Keeps the address a WebView is asked to post to (also from onCreate, and past a change of visibility). */
    @Implements(WebView.class)
    public static class PostedUrl extends ShadowWebView {
        /**
         * The field is static so the test can read it after setup without a handle on the shadow.
         * It outlives a test, so each test sets it to null first.
         */
        static String url;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostedUrl.url = url;
        }
    }

    @Test
    @Config(shadows = PostedUrl.class)
    public void typeFiveFetchedFromTheServiceIsPostedToTheGatewayOnAVisiblePage() throws Exception {
        login("ana@example.com", "secreto1", 1);
        PostedUrl.url = null;
        // Type 5 with only the ids makes the screen fetch the operation from the service. The test
        // therefore settles the looper and the AsyncTask queue before checking the posted address.
        Intent intent = new Intent().putExtra("tipoDePago", 5).putExtra("IdsNotasDeCargo", "501,502");
        TPVActivity a = Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
        settle();
        assertEquals("https://localhost:8443/pasarela/pago", PostedUrl.url);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
    }

    @Test
    @Config(shadows = PostedUrl.class)
    public void typeFiveRedsysOperationInTheIntentIsPostedToRedsysOnAVisiblePage() throws Exception {
        login("luis@example.com", "clave2", 2);
        payThroughRedsys();
        PostedUrl.url = null;
        // Here the operation comes ready in TPVOperacion, with pagoViene 1. The post therefore
        // happens during setup, and the address is checked with no settle.
        Intent intent = new Intent().putExtra("tipoDePago", 5).putExtra("pagoViene", 1)
                .putExtra("TPVOperacion", new RedsysPayment(PaymentGateway.open(-1, 29, () -> {}).toString()));
        TPVActivity a = Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
        assertEquals("https://sis.redsys.es/sis/realizarPago", PostedUrl.url);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
    }

    @Test
    public void resultCodesOneAndMinusOneShowTheirDialogWhichCloses() throws Exception {
        login("ana@example.com", "secreto1", 1);
        int[] titles = {R.string.pago_realizado, R.string.pago_erroneo};
        String[] replies = {"{Codigo:1}", "{Codigo:-1}"};
        // Each pass hands in a TpvConfig whose Codigo is already known and expects titles[i] as
        // the dialog title. The negative button must then close the screen.
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent().putExtra("tipoDePago", 0).putExtra("pagoViene", 1)
                    .putExtra("TPVOperacion", new TpvConfig(replies[i]));
            TPVActivity a = Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // This is an androidx AlertDialog, which ShadowAlertDialog does not cover, so the
            // title is read from its alertTitle view.
            assertEquals(a.getString(titles[i]), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void redsysFormIsPostedUrlEncoded() throws Exception {
        login("luis@example.com", "clave2", 2);
        payThroughRedsys();
        String[] posted = new String[2];
        TPVActivity a = openRecordingPosts(payment("IdsMovimientos", "601"), posted);
        assertEquals("https://sis.redsys.es/sis/realizarPago", posted[0]);

        // The body must hold exactly three fields in this order: signature, merchant parameters
        // and signature version.
        String[] fields = posted[1].split("&");
        assertEquals(3, fields.length);
        // An HMAC-SHA256 signature has 32 bytes, which base64 turns into 43 characters plus one
        // '=' pad. Seeing that pad as %3D proves the form was URL-encoded.
        assertTrue(fields[0], fields[0].startsWith("DS_SIGNATURE=") && fields[0].endsWith("%3D"));
        // The parameters are URL-decoded first and then base64-decoded into the JSON that holds
        // the amount.
        String params = URLDecoder.decode(fields[1].substring("DS_MERCHANTPARAMETERS=".length()), "UTF-8");
        assertEquals("2900", new JSONObject(new String(Base64.decode(params, Base64.DEFAULT))).getString("DS_MERCHANT_AMOUNT"));
        assertEquals("DS_SIGNATUREVERSION=HMAC_SHA256_V1", fields[2]);
    }
}
