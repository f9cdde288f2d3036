/*
 * The setters store a date, an upper bound and a listener. onCreateDialog builds the platform
 * picker from all three, so they must be set before the fragment is shown.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker shown as a DialogFragment. Months are 1-12 both in setFecha and in
 * OnDateSetListener.onDateSet (the platform picker counts them 0-11).
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    private int year;
    private int month;
    private int day;
    private long fechaMaxima;
    private OnDateSetListener listener;

    /**
     * Presets today's date.
     */
    public void inicializar() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so +1 stores it in this class's 1-12 form. For example, March
        // is 2 and is stored as 3.
        setFecha(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public void setFechaMaxima(long millis) {
        fechaMaxima = millis;
    }

    public void setFecha(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(),
                (view, y, m, d) -> listener.onDateSet(y, m + 1, d), year, month - 1, day);
        // The bound is in epoch milliseconds and is always applied, including when setFechaMaxima
        // was never called.
        dialog.getDatePicker().setMaxDate(fechaMaxima);
        return dialog;
    }
}
