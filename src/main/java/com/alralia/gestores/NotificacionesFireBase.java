/*
 * Sends the device's push token to the centre's Notificaciones/PostGuardarTokenApp endpoint in a
 * background task. The server must reply with something other than null or the text "null"; only
 * then is the token stored in "AppPrefs" under the person's id. sendToken takes the person id from
 * AppConfig.loggedUser when it is called, so a person must be logged in by then. The installation
 * id and API host are read later, when the task runs.
 */
package com.alralia.gestores;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.psapp_gaia.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.net.HttpClient2;

/**
 * Registers the device's push token for the logged-in person with the centre, and remembers it as
 * "tokenFireBase" + person id so it is sent again only when it changes.
 */
public class NotificacionesFireBase {
	/**
	 * Used on the background thread for the URL string and the key, and again in onPostExecute for
	 * the preferences.
	 */
	Context context;

	public NotificacionesFireBase(Context context) {
		this.context = context;
	}

	public void sendToken(String token) {
		// The id is read here, on the calling thread. The saved key therefore names the person who
		// was logged in at call time, even if AppConfig.loggedUser changes before the reply.
		new SendTokenTask(token, AppConfig.loggedUser.getId()).execute();
	}

	class SendTokenTask extends AsyncTask<String, String, String> {
		String token;
		int idPersona;

		SendTokenTask(String token, int idPersona) {
			this.token = token;
			this.idPersona = idPersona;
		}

		@Override
		protected String doInBackground(String... params) {
			SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, context);
			String url = "https://" + AppConfig.configuration.getApiUrl() + context.getString(R.string.ruta_generica)
					+ "Notificaciones/PostGuardarTokenApp";
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("idPersona", String.valueOf(idPersona)));
			form.add(new BasicNameValuePair("idInstalacion", String.valueOf(AppConfig.installationId)));
			form.add(new BasicNameValuePair("token", token));
			form.add(new BasicNameValuePair("plataforma", "Android"));
			// The key hashes R.string.SECRET_KEY with the installation id appended. It reads the
			// same AppConfig.installationId as the idInstalacion field above.
			form.add(new BasicNameValuePair("secretKey", secretKeyProvider.getSecretKey(AppConfig.installationId)));
			return HttpClient2.post(url, form);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null from HttpClient2.post or a "null" body in any letter case counts as failure.
			// Nothing is stored, so a later call sends the token again. The outcome only reaches
			// the Crashlytics log.
			if (result != null && !result.equalsIgnoreCase("null")) {
				SharedPreferences.Editor editor = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
				editor.putString("tokenFireBase" + idPersona, token);
				editor.apply();
			} else {
				FirebaseCrashlytics.getInstance().log("sendToken - " + result);
			}
		}
	}
}
