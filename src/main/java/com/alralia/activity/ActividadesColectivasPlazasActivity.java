/*
 * Shows a grid of places for one class and returns the place the user picks to the calling screen.
 * onCreate reads idZona, idClaseColectiva and an optional idInstalacion from the intent extras,
 * builds the request URL with a key from SecretKeyProvider and the app's version name, and starts
 * LoadPlazasTask. Its onPostExecute fills a filas-by-columnas grid with placeholder Plaza objects,
 * overwrites the cells the service lists, and hands the list to PlazaGridAdapter. Tapping a free
 * place returns it with result code 2 and finishes the screen; tapping a reserved one shows a
 * snackbar.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.psapp_gaia.R;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;

import com.alralia.gestores.SecretKeyProvider;

import app.adapter.PlazaGridAdapter;

import app.net.HttpClient2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.entity.Plaza;

public class ActividadesColectivasPlazasActivity extends ToolbarActivity {
	Context context;
	RecyclerView recyclerView;
	List<Plaza> plazas;
	PlazaGridAdapter adapter;
	int installationId;
	ProgressBar progressBar;

	/**
	 * Colours a span over the whole message white and shows it in a long snackbar anchored to the
	 * view with id snackbar.
	 */
	public void showSnackbar(String message){

		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
		SpannableStringBuilder snackbarText = new SpannableStringBuilder(message);
		snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		Snackbar.make(findViewById(R.id.snackbar), snackbarText, Snackbar.LENGTH_LONG).show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_actividades_colectivas_plazas);
		this.initToolbar();
		this.setTitle(AppConfig.configuration.getCenterName());

		context = this;
		progressBar = findViewById(R.id.pb1);

		recyclerView = findViewById(R.id.recycler_view);

		findViewById(R.id.rel_plaz).setBackground(
				AppUtils.getDrawable(7, getResources(),
						getApplicationContext()));
		findViewById(R.id.HsV).setBackground(
				AppUtils.getDrawable(8, getResources(),
						getApplicationContext()));

		SecretKeyProvider secretKeyProvider = new SecretKeyProvider(
				SecretKeyProvider.KeyScope.EspecificaCentro,
				this);
		// getExtras() is used without a null check, so the intent must carry extras. A missing
		// idZona or idClaseColectiva key yields 0.
		int idZona = this.getIntent().getExtras().getInt("idZona");
		int idClaseColectiva = this.getIntent().getExtras()
				.getInt("idClaseColectiva");

		// The global installation id is kept when the extra is absent or reading the extras
		// throws. Otherwise the extra's value is used.
		installationId = AppConfig.installationId;

		try {
			installationId = this.getIntent().getExtras()
					.getInt("idInstalacion", installationId);
		} catch (Exception e) {

		}

		String url = null;
		try {
			// The app's version name is sent as the last query parameter, after the installation
			// id and its key.
			url = "https://"
					+ AppConfig.configuration.getApiUrl()
					+ this.getString(R.string.ruta_generica)
					+ "ActividadesColectivas/GetPlazasClaseColectiva?idZona="
					+ idZona + "&idClaseColectiva=" + idClaseColectiva
					+ "&idInstalacion=" + installationId + "&secretKey="
					+ secretKeyProvider.getSecretKey(installationId)
					+ "&version="
					+ this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		LoadPlazasTask task = new LoadPlazasTask();
		task.execute(url);

	}

	/**
	 * Downloads the grid description on a background thread. The constructor shows progressBar, so
	 * the task is created only after onCreate has assigned that field.
	 */
	class LoadPlazasTask extends AsyncTask<String, String, String> {

		public LoadPlazasTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... url) {
			return HttpClient2.get(url[0]);
		}

		@Override
		protected void onPostExecute(String jsonString) {
			progressBar.setVisibility(View.INVISIBLE);
			if (jsonString != null) {
				// Only a body that reads null in any case counts as a server problem. Any other
				// body must be a JSON object with filas, columnas and listaPlazas, or the catch
				// below shows the error toast.
				if (jsonString.equalsIgnoreCase("null")) {
					Toast.makeText(
							ActividadesColectivasPlazasActivity.this,
							getString(R.string.problemaRespuestaServidor),
							Toast.LENGTH_LONG).show();
				} else {

					try {
						JSONObject plazasJson = new JSONObject(jsonString);

						int filas = plazasJson.getInt("filas");
						int columnas = plazasJson.getInt("columnas");

						JSONArray listaPlazas = plazasJson
								.getJSONArray("listaPlazas");
						plazas = new ArrayList<Plaza>();

						// Pre-fills filas*columnas empty cells in row-major order so every grid
						// position exists; for example, 3 rows by 4 columns gives 12 cells.
						for (int f = 0; f < filas; f++) {
							for (int c = 0; c < columnas; c++) {
								Plaza plaza = new Plaza();
								plazas.add(plaza);
							}
						}

						// Ahora ponemos las plazas que vienen en el servicio
						for (int p = 0; p < listaPlazas.length(); p++) {
							Plaza plaza = new Plaza(
									listaPlazas.getJSONObject(p));
							// Row-major index: with 4 columns, row 2 column 1 maps to 2*4+1 = 9.
							// An index outside the pre-filled range throws, and the catch shows
							// the error toast.
							int index = plaza.getRow() * columnas
									+ plaza.getColumn();

							// Removing and then adding at the same index replaces the placeholder
							// without shifting later cells. If two entries share a cell, the later
							// one wins.
							plazas.remove(index);
							plazas.add(index, plaza);

						}

						// The grid's span count equals columnas, so each row of the row-major list
						// fills exactly one grid row.
						RecyclerView.LayoutManager layoutManager = new GridLayoutManager(
								context, columnas);

						adapter = new PlazaGridAdapter(context, plazas,
								columnas, filas, installationId);
						adapter.setOnPlazaClickListener(new PlazaGridAdapter.OnPlazaClickListener() {

							@Override
							public void onPlazaClick(final Plaza plaza) {
								// A free place is returned as idPlaza and nombrePlaza with result
								// code 2, and the screen closes; a reserved place leaves the
								// screen open and only shows the snackbar.
								if (!plaza.isReserved()) {
									final Intent intent = new Intent();
									intent.putExtra("idPlaza", plaza.getId());
									intent.putExtra("nombrePlaza",
											plaza.getName());
									setResult(2, intent);
									finish();
								} else {
									ActividadesColectivasPlazasActivity.this.showSnackbar(getString(R.string.PlazaYaReservada));
								}


							}
						});
						recyclerView.setLayoutManager(layoutManager);
						recyclerView.setAdapter(adapter);
					} catch (Exception e) {
						Toast.makeText(ActividadesColectivasPlazasActivity.this,
								R.string.ProblemaAlRecuperarPlazasClases,
								Toast.LENGTH_LONG).show();
					}
				}

			} else {
				// A null body from HttpClient2.get is reported as no connection to the centre.
				Toast.makeText(ActividadesColectivasPlazasActivity.this,
						R.string.SinConexionAlCentro, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
