/*
 * Handles a tap on a region in the passport-mode centersList. It collects the installations whose
 * description contains that region name and replaces the list's adapter and header with their
 * names. It then installs a CenterClickListener that carries on with the same fragment, intent and
 * alta flag.
 */
package app.login;

import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.psapp_gaia.R;

import app.config.AppConfig;
import app.model2.Option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RegionClickListener implements AdapterView.OnItemClickListener {
    /**
     * These fields are read back by CenterClickListener through its regionListener reference.
     */
    final LoginFragment loginFragment;
    final Intent intent;
    final boolean alta;
    final String[] names;

    RegionClickListener(LoginFragment fragment, String[] regionNames, Intent intent, boolean alta) {
        loginFragment = fragment;
        names = regionNames;
        this.intent = intent;
        this.alta = alta;
    }

    @Override
    public void onItemClick(AdapterView<?> av, final View v, final int position, long id) {
        List<Option> optionList = AppConfig.installations;
        List<Option> newList = new ArrayList<Option>();

        // Position 0 is the header row, so region names[k] is at position k+1.
        if (position == 0) {
            return;
        }
        for (Option option : optionList) {
            // A region matches by substring of the description, so an installation whose
            // description contains several region names shows up under each of them.
            if (option.getDescription().contains(names[position - 1])) {
                newList.add(option);
            }
        }
        Iterator<Option> iterator = newList.iterator();
        int i = 0;
        //Creamos el array de centros filtrados por la región seleccionada.
        final String[] centrosArray = new String[newList.size()];
        while (iterator.hasNext()) {
            centrosArray[i] = iterator.next().getName();
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(loginFragment.getContext(), R.layout.simple_text_letra_navigation, centrosArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the Item from ListView
                TextView view = (TextView) super.getView(position, convertView, parent);

                view.setTextColor(AppConfig.configuration.getNavigationTextColor());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    view.setGravity(Gravity.CENTER);
                }

                return view;
            }
        };

        // The old header is removed through headerView. The new one is saved at the end, so the
        // next change can remove it.
        loginFragment.centersList.removeHeaderView(loginFragment.headerView);
        // Get the layout inflater
        LayoutInflater inflater = loginFragment.getLayoutInflater();

        View view = inflater.inflate(R.layout.header_centros_pasaporte, null);
        TextView header = view.findViewById(R.id.text_header);
        header.setText("SELECCIONA EL CENTRO");
        header.setTextColor(AppConfig.configuration.getBackgroundColor());
        header.setBackgroundColor(AppConfig.configuration.getNavigationTextColor());
        loginFragment.centersList.addHeaderView(view);
        loginFragment.centersList.setVisibility(View.VISIBLE);
        loginFragment.centersList.setAdapter(adapter);
        loginFragment.headerView = view;
        synchronized (loginFragment.centersList) {
            loginFragment.centersList.notify();
        }

        loginFragment.centersList.setOnItemClickListener(new CenterClickListener(this, centrosArray));
    }
}
