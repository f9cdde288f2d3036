/*
 * One fragment class serves both start-up steps and chooses its work by the tag it was added with.
 * Any tag other than "descargarassets" runs the configuration step. After saving, that step
 * replaces itself with a new instance tagged "descargarassets", so the two always run in that
 * order. Configuration and labels go to AppConfig and the "AppPrefs" preferences, and images go to
 * files under AppUtils.ASSETS_DIR. Failures in the configuration step stop with a toast or a
 * dialog. Failed images only warn, and the start still goes on.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyProvider;
import com.psapp_gaia.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.config.AppConfig;
import app.config.AppUtils;
import app.config.ResourceNames;
import app.net.HttpClient2;
import model.ConfigData;

/**
 * Tagged "descargarconfiguracion": downloads the centre's (or chain's) configuration and labels.
 * Tagged "descargarassets": downloads the ResourceNames images, then opens the main menu for a
 * reloaded person or else the login.
 */
public class DownloadConfigFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_descarga_configuracion, container, false);
        TextView text = view.findViewById(R.id.texto_descarga);
        // Shared prefix; each branch appends its own endpoint and query.
        String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/";
        if ("descargarassets".equals(getTag())) {
            text.setText(R.string.descargando_imagenes);
            // The image URL ends with "&nombre=" so AssetsTask can append each file name to it.
            // The task gets the application context for its file and toast work.
            new AssetsTask(requireContext().getApplicationContext()).execute(url + "GetImagenApp?idInstalacion=" + AppConfig.installationId
                    + "&secretKey=" + new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, getContext()).getSecretKey(AppConfig.installationId)
                    + "&nombre=");
        } else {
            text.setText(R.string.descargando_configuracion);
            // versionConfiguracion is always sent as 0. The key is the General one, without the
            // installation id.
            url += "GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion=" + AppConfig.installationId
                    + "&secretKey=" + new SecretKeyProvider(SecretKeyProvider.KeyScope.General, getContext()).getSecretKey();
            // With no installation chosen (id 0 or less, as after a chain code) the chain code is
            // sent as well.
            if (AppConfig.installationId <= 0)
                url += "&codigoCadena=" + AppConfig.codigoCadena;
            new ConfigTask().execute(url);
        }
        return view;
    }

    class ConfigTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(getContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            if (result.equalsIgnoreCase("null")) {
                Toast.makeText(getContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                int codeResult = jObject.getInt("Code");
                // Code 202 or 403 shows the R.string.centro_sin_app notice, which cannot be
                // dismissed by cancelling. Accepting it resets the installation and chain to -1
                // and brings back the code screen.
                if (codeResult == 202 || codeResult == 403) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.Aviso);
                    builder.setMessage(R.string.centro_sin_app);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar, (dialog, which) -> {
                        AppConfig.setInstallationId(-1);
                        AppConfig.setChainCode(-1);
                        ((UnificadaActivity) requireActivity()).replaceFragment(new CenterCodeFragment(), "selectorcodigocentro");
                    });
                    builder.create().show();
                    return;
                }
                ConfigData configuration = new ConfigData();
                configuration.loadFromJson(jObject.getJSONObject("Configuracion"));
                // The configuration is saved before the labels are read. A failure reading
                // "Etiquetas" therefore leaves the new configuration saved while this screen stays
                // with a toast.
                AppConfig.saveConfiguration(configuration);
                // Only a true flag changes passport mode here; false leaves it as it was.
                if (configuration.isPassport())
                    AppConfig.setPassportMode(true, getContext());

                // Labels of each screen, as AppUtils.loadLabels reads them
                SharedPreferences.Editor editor = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
                JSONObject labels = jObject.getJSONObject("Etiquetas");
                Iterator<String> screens = labels.keys();
                while (screens.hasNext()) {
                    String screen = screens.next();
                    // Each screen's labels are stored whole as JSON text under AppUtils.LABELS_KEY
                    // plus the screen name. For example, screen "Login" goes under LABELS_KEY +
                    // "Login".
                    editor.putString(AppUtils.LABELS_KEY + screen, labels.getJSONObject(screen).toString());
                }
                // commit writes synchronously, so the labels are on disk before the image step
                // starts.
                editor.commit();

                ((UnificadaActivity) requireActivity()).replaceFragment(new DownloadConfigFragment(), "descargarassets");
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }
    }

    class AssetsTask extends AsyncTask<String, Void, Integer> {
        final Context context;

        AssetsTask(Context context) {
            this.context = context;
        }

        /**
         * Saves each image where AppUtils.getDrawable reads it; returns how many failed.
         */
        @Override
        protected Integer doInBackground(String... params) {
            // A new ArrayList is needed because Arrays.asList gives a fixed-size list that would
            // reject the adds below.
            List<String> names = new ArrayList<String>(Arrays.asList(ResourceNames.imageFiles));
            for (String key : ResourceNames.menuKeys)
                names.add(key + ".png");
            File dir = new File(context.getFilesDir(), AppUtils.ASSETS_DIR);
            // The result of mkdirs is not checked. A folder that cannot be made shows up later as
            // failed writes.
            dir.mkdirs();
            int failed = 0;
            for (String name : names) {
                // Each file's URL is the prefix ending in "&nombre=" plus its name. A null bitmap
                // counts as one failure and nothing is written for it.
                Bitmap bitmap = AppUtils.toBitmap(params[0] + name);
                if (bitmap == null) {
                    failed++;
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    // The image is re-encoded as PNG whatever form it was served in; PNG ignores
                    // the quality value.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    failed++;
                }
            }
            // For example, 12 names with 2 failed downloads and 1 failed write returns 3.
            return failed;
        }

        @Override
        protected void onPostExecute(Integer failed) {
            // Missing images show as placeholders, so the start goes on.
            if (failed > 0)
                Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            Intent intent;
            // A person set in UnificadaActivity.reloadedPerson skips the login: that person
            // becomes AppConfig.loggedUser before the menu opens.
            if (UnificadaActivity.reloadedPerson != null) {
                AppConfig.loggedUser = UnificadaActivity.reloadedPerson.person;
                intent = new Intent(context, MenuCenterActivity.class);
            } else {
                intent = new Intent(context, FullLoginActivity.class);
                // The login screen gets UnificadaActivity.rememberAuto as "LogeoAutomatico".
                intent.putExtra("LogeoAutomatico", UnificadaActivity.rememberAuto);
            }
            requireActivity().startActivity(intent);
            // Finishing the host means back from the next screen does not return to the download.
            requireActivity().finish();
        }
    }
}
