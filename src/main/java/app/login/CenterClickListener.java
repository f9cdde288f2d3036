/*
 * Handles a tap on a center row in the passport-mode list that RegionClickListener fills. It maps
 * the row to an installation and adds that installation's id, the alta flag and quitarMenu to the
 * shared intent. It then starts LoginFragment.ConfigTask, which fetches that installation's
 * configuration before the web page opens.
 */
package app.login;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.config.AppConfig;
import app.model2.Option;

class CenterClickListener implements AdapterView.OnItemClickListener {
    final RegionClickListener regionListener;
    final String[] names;

    CenterClickListener(RegionClickListener listener, String[] centerNames) {
        regionListener = listener;
        names = centerNames;
    }

    @Override
    public void onItemClick(AdapterView<?> av, final View v, final int position, long id) {
        // Position 0 is the header view added above the adapter rows, so it is ignored; adapter
        // row k sits at list position k+1.
        if (position == 0) {
            return;
        }
        regionListener.loginFragment.progressBar.setVisibility(View.VISIBLE);
        regionListener.loginFragment.loginLayout.bringToFront();
        Option centroSeleccionado = null;
        // Scans every installation and keeps the last one whose name equals the tapped center.
        // With names {A, B}, position 2 selects B.
        for (Option option : AppConfig.installations) {
            if (option.getName().equals(names[position - 1])) {
                centroSeleccionado = option;
            }
        }
        regionListener.intent.putExtra("idinstalacion", centroSeleccionado.getId());
        regionListener.intent.putExtra("alta", regionListener.alta);
        regionListener.intent.putExtra("quitarMenu", true);
        regionListener.loginFragment.new ConfigTask().execute(regionListener.intent);
    }
}
