/*
 * Robolectric tests of the group-class screens. The timetable pages through days with arrows and
 * weekday buttons. The seat grid returns a free seat to its caller or shows a snackbar for a
 * booked one. Installation 1 has classes and seats; installation 2 has no classes.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestApp.fresh;
import static testsupport.TestApp.settle;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.psapp_gaia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.config.AppConfig;
import app.config.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ClasesColectivasTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = fresh();
        // Installation 1 is the centre whose timetable and seats the tests expect; a test
        // overrides it before opening a screen when it needs another.
        AppConfig.installationId = 1;
    }

    private ActividadesColectivasActivityGeneral openTimetable() throws Exception {
        ActividadesColectivasActivityGeneral timetable =
                Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class).setup().get();
        settle();
        return timetable;
    }

    @Test
    public void timetableShowsTheFirstDayAndMovesAsSelectDayComputes() throws Exception {
        ActividadesColectivasActivityGeneral timetable = openTimetable();
        Date today = new Date();
        // The first page is today, shown as the two-digit day, the month name from
        // AppUtils.getMonthName and the four-digit year.
        assertEquals(new SimpleDateFormat("dd").format(today) + " "
                        + AppUtils.getMonthName(context, new SimpleDateFormat("MM").format(today)) + " "
                        + new SimpleDateFormat("yyyy").format(today),
                timetable.dayText.getText().toString());

        // Going left from position 0 does not move the pager; instead a toast says there is no
        // data for that day.
        timetable.findViewById(R.id.imageView1).performClick(); // left of the first day
        assertEquals(context.getString(R.string.NoHayDatosParaEsteDia), ShadowToast.getTextOfLatestToast());
        assertEquals(0, timetable.currentPosition);

        // Sunday is 7 - (today's day, Monday = 1) pages ahead, always within the 7 days listed.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // weekday converts Calendar's Sunday=1 numbering to Monday=1. On a Wednesday Calendar
        // gives 4, (4+5)%7+1 is 3, and Sunday is 4 pages ahead. On a Sunday Calendar gives 1,
        // (1+5)%7+1 is 7, and the page is 0.
        timetable.findViewById(R.id.domingo).performClick();
        assertEquals(7 - weekday, timetable.currentPosition);
        // The click updates both the screen's own position and the pager's current page.
        assertEquals(7 - weekday, timetable.pager.getCurrentItem());

        // Clears the old toast so the assertion below sees only the one from the right arrow.
        ShadowToast.reset();
        timetable.pager.setCurrentItem(6); // swiping to the last day
        timetable.findViewById(R.id.imageView2).performClick();
        // Going right from the last page, 6, keeps the position and shows the same toast.
        assertEquals(6, timetable.currentPosition);
        assertEquals(context.getString(R.string.NoHayDatosParaEsteDia), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCentreWithoutClassesShowsNoClasses() throws Exception {
        AppConfig.installationId = 2;
        ActividadesColectivasActivityGeneral timetable = openTimetable();
        assertEquals(context.getString(R.string.no_hay_clases_colectivas), ShadowToast.getTextOfLatestToast());
        // With no classes, the message appears both as a toast and in place of the date.
        assertEquals(context.getString(R.string.no_hay_clases_colectivas), timetable.dayText.getText().toString());
    }

    @Test
    public void aFreeSeatIsReturnedAndAReservedOneShowsTheSnackbar() throws Exception {
        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class)
                .putExtra("idZona", 3).putExtra("idClaseColectiva", 11).putExtra("idInstalacion", 1);
        ActividadesColectivasPlazasActivity seats =
                Robolectric.buildActivity(ActividadesColectivasPlazasActivity.class, intent).setup().get();
        settle();
        // The grid is measured and laid out by hand at 480 by 800 so its view holders exist;
        // without a layout, findViewHolderForAdapterPosition returns null.
        seats.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        seats.recyclerView.layout(0, 0, 480, 800);

        // Row 0 holds seats 1-4; seat 2 (id 302) is booked for class 11.
        seat(seats, 1).performClick();
        // Runs the main looper so the snackbar is attached before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.PlazaYaReservada),
                ((TextView) seats.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(View.INVISIBLE, seat(seats, 5).getVisibility()); // the aisle at row 1, column 1

        seat(seats, 0).performClick();
        // Picking a free seat finishes the screen with result code 2, and the seat's id 301 and
        // name "1" as extras.
        assertTrue(seats.isFinishing());
        assertEquals(2, shadowOf(seats).getResultCode());
        Intent result = shadowOf(seats).getResultIntent();
        assertEquals(301, result.getIntExtra("idPlaza", 0));
        assertEquals("1", result.getStringExtra("nombrePlaza"));
    }

    @Test
    public void seatsOpenedWithoutACentreAreTheAppCentres() throws Exception {
        // Without "idInstalacion" the screen falls back to AppConfig.installationId, which setUp
        // sets to 1.
        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class)
                .putExtra("idZona", 3).putExtra("idClaseColectiva", 11);
        ActividadesColectivasPlazasActivity seats =
                Robolectric.buildActivity(ActividadesColectivasPlazasActivity.class, intent).setup().get();
        settle();
        assertNotNull(seats.recyclerView.getAdapter()); // the grid of the app's centre 1
    }

    /**
     * Returns the name view of the seat at an adapter position; it works only after the grid has
     * been laid out.
     */
    private static View seat(ActividadesColectivasPlazasActivity seats, int position) {
        return seats.recyclerView.findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.nombrePlaza);
    }
}
