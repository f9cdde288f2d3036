/*
 * Fetches a JSON list of installations with a GET on a background thread. Back on the UI thread,
 * it rebuilds AppConfig.installations from that list, sorted by name. AppConfig.setPassportMode
 * starts it with the URL as its only parameter.
 */
package app.config;

import android.os.AsyncTask;

import app.net.HttpClient2;
import app.model2.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

class InstallationLoader extends AsyncTask<String, String, String> {
    public InstallationLoader() {}

    @Override
    protected String doInBackground(String... params) {
        return HttpClient2.get(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Null, the literal "null" and "KO" responses leave installations untouched.
        if (result != null && !result.equalsIgnoreCase("null")
                && !result.equalsIgnoreCase("KO"))
            try {
                JSONArray jArray = new JSONArray(result);
                Option item;
                // The list is replaced before parsing, so a failure partway through leaves the
                // items read so far, unsorted.
                AppConfig.installations = new ArrayList<Option>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    item = new Option();
                    item.name = jObject.getString("nomInstalacion");
                    item.id = jObject.getInt("idInstalacion");
                    // The region goes into description, which getDistinctRegions splits at its
                    // first comma.
                    item.description = jObject.getString("region");
                    AppConfig.installations.add(item);
                }

                Collections.sort(AppConfig.installations, new Comparator<Option>() {
                    public int compare(final Option item1, final Option item2) {
                        return item1.name.compareToIgnoreCase(item2.name);
                    }
                });

            } catch (Exception e) {

            }
    }
}
