/*
 * An Android screen that guides the user from a start panel of menu buttons to choosing a center
 * (step 1) and then a second step (step 2), tracking progress in the step field. Centers are
 * requested by building an InstalacionesApp/GetInstalacionesApp URL and running LoadCentersTask
 * with it. The chosen installation, configuration, session and user are kept in the static
 * AppConfig state that other screens also read. The back key and the toolbar Up button move
 * between steps using the same rules.
 */
package com.alralia.activity.InicialActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.psapp_gaia.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyProvider;

import java.util.ArrayList;

import app.base.MainMenuActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import model.ConfigData;
import app.net.ConnectivityChecker;

public class ProvisportGenericaActivity extends MainMenuActivity {

	/**
	 * Set from the package versionName in onCreate, or "1" if that lookup throws; it is sent as
	 * versionApp when no chain code is sent.
	 */
	String appVersion;

	// paso actual: 0 => inicio, 1 => seleccion de centro, 2 => segundo paso
	int step= 0;

	/**
	 * The chain code comes from the EsAppIndependienteCadena resource when it parses above zero,
	 * otherwise from the configured chain. For example, "12" sends codigoCadena=12 and "0" sends
	 * AppConfig's chain. Step 2 is shown at once, without waiting for the load to finish.
	 */
	public void cambiarCentroCadena(View v){

		LoadCentersTask loadCenters = new LoadCentersTask();
		SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.General, this);

		int CadenaId = Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 ? Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) : AppConfig.configuration.getCadena();

		String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + secretKeyProvider.getSecretKey() + "&codigoCadena=" + CadenaId;

		loadCenters.execute(url);

		irPaso2(v);
	}

	/**
	 * Only the positive button resets the selection: it clears the installation id, the session,
	 * the installation list and the logged user, then returns to UnificadaActivity and finishes
	 * this screen.
	 */
	public void cambiarCentro(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setMessage(getString(R.string.mensaje_cerrar_app_p1) + AppConfig.configuration.getCenterName() + getString(R.string.mensaje_cerrar_app_p2)).setTitle(R.string.importante).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				AppConfig.setInstallationId(-1);
				AppUtils.clearSession(getApplicationContext());
				AppConfig.installations = new ArrayList<>();
				AppConfig.loggedUser = null;
				Intent intent = new Intent(v.getContext(), UnificadaActivity.class);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initToolbar();

		this.centerSpinner = findViewById(R.id.provinciaSp);


		// This preferences file holds the first-run flags used below: PRIMERAVEZPREGUNTAS plus the
		// installation id, PRIMERAVEZCADENA plus the chain, and CENTROELEGIDOB.
		final SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			this.appVersion = pinfo.versionName;
		} catch (Exception e) {
			this.appVersion = "1";
		}


		if(ConnectivityChecker.isConnected(this)){
			LoadCentersTask loadCenters = new LoadCentersTask();
			SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.General, this);

			// A configuration must exist before getApiUrl is called, so one holding the default
			// API URL from resources is saved first.
			if(AppConfig.configuration == null){
				ConfigData configuration = new ConfigData();
				configuration.setApiUrl(getString(R.string.url_api));
				AppConfig.saveConfiguration(configuration);
			}

			String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp"
					+ "?secretKey=" + secretKeyProvider.getSecretKey();

			// The chain code is sent only when the app is bound to a chain and the questions flag
			// for the current installation is not yet set; in every other case the app version is
			// sent instead.
			if(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZPREGUNTAS" + AppConfig.installationId , false)) {
				url += "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
			} else {
				url += "&versionApp=" + this.appVersion;
			}

			if(!getString(R.string.demo).isEmpty()){
				url += "&demo=" + "1";
			}

			loadCenters.execute(url);

			// The flag is written with commit, which saves it synchronously before
			// cambiarCentroCadena runs. This makes the automatic jump to step 2 happen only on the
			// first launch for each chain. cambiarCentroCadena then starts a second,
			// chain-filtered load.
			if(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena() , false)) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PRIMERAVEZCADENA" + AppConfig.configuration.getCadena(), true);
				editor.commit();

				cambiarCentroCadena(findViewById(R.id.main_view_menu));
			}

		}else{
			Toast.makeText(appContext, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
		}

		// The "cargarCentros" action reloads the list and opens step one without the connectivity
		// check above. It relies on AppConfig.configuration already being set.
		if(getIntent().getStringExtra("action") != null && getIntent().getStringExtra("action").equalsIgnoreCase("cargarCentros")  ) {
			LoadCentersTask loadCenters = new LoadCentersTask();
			SecretKeyProvider secretKeyProvider = new SecretKeyProvider(SecretKeyProvider.KeyScope.General, this);

			String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp"
					+ "?secretKey=" + secretKeyProvider.getSecretKey();

			if(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZPREGUNTAS" + AppConfig.installationId , false)) {
				url += "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
			} else {
				url += "&versionApp=" + this.appVersion;
			}

			if(!getString(R.string.demo).isEmpty()){
				url += "&demo=" + "demo";
			}

			loadCenters.execute(url);

			showStepOne();
		}

		// With no CENTROELEGIDOB preference and no installation chosen (id -1), the user is sent
		// straight to center selection.
		if(!prefs.contains("CENTROELEGIDOB")){
			if(AppConfig.installationId != -1) {
				ConfigData currentConfig = AppConfig.configuration;
			} else {
				showStepOne();
			}
		}

	}

	/**
	 * The start buttons are removed from the layout with GONE, while step 2 is only hidden with
	 * INVISIBLE.
	 */
	public void showStepOne() {
		step = 1;
		buttonsLayout.setVisibility(View.GONE);
		step1Layout.setVisibility(View.VISIBLE);
		step2Layout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns to step 0 and hides every panel except the buttons, including the questions panel,
	 * and removes the Up arrow.
	 */
	public void resetToStart() {
		step = 0;
		buttonsLayout.setVisibility(View.VISIBLE);
		step1Layout.setVisibility(View.INVISIBLE);
		step2Layout.setVisibility(View.INVISIBLE);
		questionsLayout.setVisibility(View.INVISIBLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	//region menu

	@Override
	public void entrar(View v) {
		// With an installation chosen, the user goes to login once registrationUrls is loaded;
		// otherwise the install data is fetched first. With no installation, the selection panel
		// opens.
		if (AppConfig.installationId != -1) {
			if(AppConfig.registrationUrls != null){
				irAlLogin(null);
			} else {
				fetchInstallData();
			}
		} else {
			showPanelAnimated();
		}
	}

	@Override
	public void clasesColectivas(View v) {
		// Group classes open only once an installation is chosen; otherwise the selection panel
		// opens instead.
		if (AppConfig.installationId != -1) {
			Intent mi = new Intent(this, ActividadesColectivasActivityGeneral.class);
			startActivity(mi);
		} else {
			showPanelAnimated();
		}
	}

	//endregion

	public void irPaso2(View v) {
		// Hides step 1 with GONE so that step 2 takes its space.
		this.step = 2;
		step1Layout.setVisibility(View.GONE);
		this.step2Layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// In step 1, going back clears the installation and returns to UnificadaActivity. In step
		// 2, chain values -1 and 9999 go back to center selection, and any other chain resets to
		// the start panel.
		switch (this.step) {
			case 0:
				super.onBackPressed();
				break;

			case 1:
				AppConfig.setInstallationId(-1);
				startActivity(new Intent(this, UnificadaActivity.class));
				finish();

				break;

			case 2:
				if (AppConfig.configuration.getCadena() == -1 || AppConfig.configuration.getCadena() == 9999) {
					showStepOne();
					break;
				} else {
					resetToStart();
				}
				break;
			case 3:
				resetToStart();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up mirrors the back-key rules, then always hides the Up arrow and consumes the event.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);

		} else {
			switch (this.step) {
				case 0:
					super.onBackPressed();
					break;

				case 1:
					AppConfig.setInstallationId(-1);
					startActivity(new Intent(this, UnificadaActivity.class));
					finish();

					break;

				case 2:
					if (AppConfig.configuration.getCadena() == -1 || AppConfig.configuration.getCadena() == 9999) {
						showStepOne();
						break;
					} else {
						resetToStart();
					}
					break;

				case 3:
					resetToStart();
					break;
			}


			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			return true;
		}
	}

	/**
	 * Step 1 slides in after a 300 ms offset. The progress bar appears only while centersLoaded is
	 * false.
	 */
	public void showPanelAnimated() {
		this.step = 1;
		hiding = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Animation in = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
		in.setStartOffset(300);
		step1Layout.startAnimation(in);
		step1Layout.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.INVISIBLE);

		if(!centersLoaded){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
