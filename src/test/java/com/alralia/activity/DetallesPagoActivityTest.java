/*
 * Checks the receipt detail screen. Opened with an idFactura extra after sign-in, it fills a
 * RecyclerView of label and value rows from the stubbed server. An unknown id yields the
 * server-problem toast instead. row() renders one row through the adapter itself, so a test can
 * read any position regardless of what is laid out on screen.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.login;
import static testsupport.TestApp.settle;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetallesPagoActivityTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    private DetallesPagoActivity open(int idFactura) throws Exception {
        login("ana@example.com", "secreto1", 1);
        DetallesPagoActivity a = Robolectric.buildActivity(DetallesPagoActivity.class,
                new Intent().putExtra("idFactura", idFactura)).setup().get();
        settle();
        return a;
    }

    /**
     * Creates and binds a holder directly, then joins the etiqueta and valor texts with " | ". It
     * assumes the row layout at that position has both views.
     */
    private static String row(RecyclerView list, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder h = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(h, position);
        return ((TextView) h.itemView.findViewById(R.id.etiqueta)).getText() + " | "
                + ((TextView) h.itemView.findViewById(R.id.valor)).getText();
    }

    @Test
    public void receiptListsConceptsVatLinesAndTotals() throws Exception {
        DetallesPagoActivity a = open(9001);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The eight rows hold a header, the concepts, the taxable base, the VAT lines and the
        // total; positions 1, 3 and 5 are not checked here.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Recibo R-2026-0042\n03/02/2026 | Cliente C-101", row(list, 0));
        assertEquals("Toalla | 2.48€", row(list, 2));
        assertEquals("Base imponible | 61.41€", row(list, 4));
        // 21% of the 31.41 base is 6.5961, shown rounded to 6.60.
        assertEquals("IVA 21% (31.41€) | 6.60€", row(list, 6));
        // The total is the 61.41 base plus the 6.60 of VAT.
        assertEquals("Total | 68.01€", row(list, 7));
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void unknownReceiptShowsTheServerProblemToast() throws Exception {
        // 9999 is an id the stub has no receipt for.
        DetallesPagoActivity a = open(9999);
        assertEquals(a.getString(R.string.problemaRespuestaServidor), ShadowToast.getTextOfLatestToast());
    }
}
