/*
 * Checks the typed code by fetching the list of centres that have the app in a background task.
 * The code is matched against each centre's "Codigo" and, failing that, against any entry's
 * "IdCadena". A centre match stores its installation id and name. Otherwise a chain match stores
 * the code as the chain code. Either match swaps in the configuration download. Errors show a
 * toast or a field error and leave the screen ready for another try.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyProvider;
import com.psapp_gaia.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConfig;
import app.net.HttpClient2;

/**
 * First start: asks for the code of the centre or of the chain, checks it against the centres
 * that have the app and goes on to download the configuration.
 */
public class CenterCodeFragment extends Fragment {
    EditText codeField;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_codigo_centro, container, false);
        codeField = view.findViewById(R.id.codigoCentro);
        progressBar = view.findViewById(R.id.pb_codigo);
        view.findViewById(R.id.btn_codigo).setOnClickListener(this::checkCode);
        return view;
    }

    private void checkCode(View view) {
        // Clears an earlier error so a new attempt starts without the old message.
        codeField.setError(null);
        String code = codeField.getText().toString().trim();
        // The code is trimmed, so a code of only spaces counts as empty and no request is sent.
        if (code.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The list request uses the General key, a hash of R.string.SECRET_KEY alone, because no
        // installation is chosen yet.
        String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica)
                + "InstalacionesApp/GetInstalacionesApp?secretKey="
                + new SecretKeyProvider(SecretKeyProvider.KeyScope.General, getContext()).getSecretKey();
        new CheckCodeTask(code).execute(url);
    }

    class CheckCodeTask extends AsyncTask<String, Void, String> {
        final String code;

        CheckCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // A null body means the request itself failed, while the text "null" is a reply
            // without data; each gets its own toast.
            if (result == null) {
                Toast.makeText(getContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            if (result.equalsIgnoreCase("null")) {
                Toast.makeText(getContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONArray centers = new JSONArray(result);
                boolean chain = false;
                for (int i = 0; i < centers.length(); i++) {
                    JSONObject center = centers.getJSONObject(i);
                    // A centre code match wins at once, even when an earlier entry matched the
                    // code as a chain id, because the loop returns here.
                    if (code.equals(center.getString("Codigo"))) {
                        AppConfig.setInstallationId(center.getInt("IdInstalacion"));
                        AppConfig.setInstallationName(center.getString("Nombre"));
                        download();
                        return;
                    }
                    // optString gives an empty text when IdCadena is absent, and an empty code
                    // never reaches this point, so entries without a chain never match.
                    if (code.equals(center.optString("IdCadena")))
                        chain = true;
                }
                if (chain) {
                    // parseInt throws for a non-numeric code that matched an IdCadena text. The
                    // catch below then shows the server-problem toast.
                    AppConfig.setChainCode(Integer.parseInt(code));
                    download();
                } else {
                    codeField.setError(getString(R.string.codigo_no_valido));
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The tag "descargarconfiguracion" makes the new fragment download the configuration
         * rather than the images. The host activity must be UnificadaActivity for the cast to
         * work.
         */
        private void download() {
            ((UnificadaActivity) requireActivity()).replaceFragment(new DownloadConfigFragment(), "descargarconfiguracion");
        }
    }
}
