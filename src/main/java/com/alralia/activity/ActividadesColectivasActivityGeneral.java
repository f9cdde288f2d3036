/*
 * Shows a pager of class days fetched from a remote service, one page per date, with a header for
 * the current day, a Monday-to-Sunday week range and seven weekday buttons that highlight the day
 * shown. onCreate themes the views from AppConfig.configuration, builds the request URL from the
 * installation id and a key from SecretKeyProvider, and starts LoadClassesTask. The task's
 * onPostExecute parses the reply through loadClasses and only then sets dataLoaded.
 * currentPosition is the shared index into classDays: the arrow and weekday handlers change it,
 * the pager listener copies swipes into it, and refreshPage redraws every header element from it.
 * Navigation handlers do nothing but show a toast until dataLoaded is true.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.psapp_gaia.R;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.model.ClassSession;
import app.model.ItemGroup;

import com.alralia.gestores.SecretKeyProvider;

import app.net.HttpClient2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.pager.ClassesPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasActivityGeneral extends ToolbarActivity {
	Button btnMonday, btnFriday, btnWednesday, btnTuesday, btnThursday,
			btnSaturday, btnSunday;
	TextView dayText, weekText;
	ProgressBar progressBar;
	/**
	 * One ItemGroup per date, in the order the server sent them; title holds the date as
	 * dd-MM-yyyy and items holds that day's classes. Null until loadClasses runs, so the header
	 * methods must not run before it.
	 */
	List<ItemGroup> classDays;
	ViewPager pager;
	ClassesPagerAdapter adapter;
	LinearLayout filterLayout;
	/**
	 * Index into classDays of the page shown. loadClasses resets it to 0, and the arrow and
	 * weekday handlers check the bounds before keeping a new value.
	 */
	public int currentPosition = 0;
	Context context;
	/**
	 * Becomes true only after loadClasses returns without throwing. Until then, navigation shows a
	 * loading toast instead of reading classDays.
	 */
	boolean dataLoaded = false;

	// selectedDayOfWeek: 1 = Monday ... 7 = Sunday
	private void selectDay(int selectedDayOfWeek) {
		// Moves by the weekday difference counted in list positions, so it only lands on the
		// requested day when neighbouring pages hold consecutive dates.
		if (dataLoaded) {
			String date = classDays.get(currentPosition).title;

			Calendar myDate = Calendar.getInstance();

			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			try {
				myDate.setTime(formatter.parse(date));
				// Calendar numbers the days Sunday 1 to Saturday 7; this remaps them to Monday 1
				// to Sunday 7 to match selectedDayOfWeek. For example, Wednesday's 4 becomes 3 and
				// Sunday's 1 becomes 7.
				int dayOfWeek = myDate.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek == Calendar.SUNDAY) {
					dayOfWeek = 7;
				} else {
					dayOfWeek = dayOfWeek - 1;
				}
				// Example: the current page is a Wednesday (3) at position 2. Picking Friday (5)
				// gives 2, so the position becomes 4. Picking Monday (1) gives -2, so the position
				// becomes 0.
				int daysToMove = selectedDayOfWeek - dayOfWeek;
				if ((currentPosition + daysToMove) >= 0
						&& (currentPosition + daysToMove) < classDays.size()) {
					currentPosition += daysToMove;
					pager.setCurrentItem(currentPosition, true);
				} else {
					// The target is before the first loaded day or after the last one, so
					// currentPosition is left unchanged.
					showNoDataMessage();
				}

			} catch (ParseException e) {
				// An unparseable title leaves the position unchanged; only the stack trace is
				// printed.
				e.printStackTrace();
			}
		} else {
			// classDays may still be null while the download runs, so the handler only asks the
			// user to wait.
			Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Rewrites the current title from dd-MM-yyyy to "dd <month name> yyyy" in dayText.
	 */
	private void showDateHeader() {
		String date = classDays.get(currentPosition).title;

		// Characters 3 and 4 are the MM part of dd-MM-yyyy. The replace looks for the month with a
		// dash on each side, so it cannot match inside the day or the year.
		String month = date.substring(3, 5);
		String mesNombre = monthName(month);
		String subtitle = date.replace("-" + month + "-", " " + mesNombre + " ");

		dayText.setText(subtitle);

	}

	/**
	 * Maps a two-digit month "01" to "12" to its string resource. Any other input, including "1"
	 * without a leading zero, returns the empty string.
	 */
	private String monthName(String month) {
		String monthName = "";
		switch (month) {
		case "01":
			monthName = getString(R.string.Enero);
			break;
		case "02":
			monthName = getString(R.string.Febrero);
			break;
		case "03":
			monthName = getString(R.string.Marzo);
			break;
		case "04":
			monthName = getString(R.string.Abril);
			break;
		case "05":
			monthName = getString(R.string.Mayo);
			break;
		case "06":
			monthName = getString(R.string.Junio);
			break;
		case "07":
			monthName = getString(R.string.Julio);
			break;
		case "08":
			monthName = getString(R.string.Agosto);
			break;
		case "09":
			monthName = getString(R.string.Septiembre);
			break;
		case "10":
			monthName = getString(R.string.Octubre);
			break;
		case "11":
			monthName = getString(R.string.Noviembre);
			break;
		case "12":
			monthName = getString(R.string.Diciembre);
			break;
		default:
			break;
		}

		return monthName;
	}

	/**
	 * Redraw point after currentPosition changes. It syncs the pager, then rebuilds the day
	 * header, the weekday buttons and the week range. All of these read classDays at
	 * currentPosition, so the list must be non-empty and the index valid.
	 */
	public void refreshPage() {
		pager.setCurrentItem(currentPosition);
		showDateHeader();
		updateDayButtons();
		showWeekRange();

	}

	/**
	 * Rebuilds classDays from the server array and wires the pager. Each element needs "fecha" and
	 * "clases", and each class needs Nombre, HoraInicio, color, idImagen and
	 * FechaModificacionImagen. If any of these is missing, the JSONException is wrapped in a
	 * RuntimeException, which the caller's catch turns into an error toast.
	 */
	public void loadClasses(JSONArray result) {
		classDays = new ArrayList<ItemGroup>();

		try {

			currentPosition = 0;
			for (int i = 0; i < result.length(); i++) {
				ItemGroup itemGroup = new ItemGroup();
				List<ClassSession> classes = new ArrayList<ClassSession>();

				JSONObject classesSession = result.getJSONObject(i);
				itemGroup.title = classesSession.getString("fecha");
				JSONArray classesInSession = classesSession
						.getJSONArray("clases");
				for (int j = 0; j < classesInSession.length(); j++) {

					JSONObject classJSON = classesInSession.getJSONObject(j);
					ClassSession classSession = new ClassSession();
					classSession.name = classJSON.getString("Nombre");
					classSession.startTime = classJSON.getString("HoraInicio");
					classSession.color = classJSON.getInt("color");
					classSession.imageId = classJSON.getInt("idImagen");
					classSession.imageModifiedDate = classJSON
							.getString("FechaModificacionImagen");
					// isNull is also true when the key is absent, so hasImage keeps ClassSession's
					// default unless TieneImagen holds a real value.
					if (!classJSON.isNull("TieneImagen")){
						classSession.hasImage = classJSON.getBoolean("TieneImagen");
					}
					// Optional keys fall back to an empty icon and zero intensities when they are
					// absent.
					classSession.icon = classJSON.has("Icono") ? classJSON
							.getString("Icono") : "";
					classSession.intensity = classJSON
							.has("ValorIntensidad") ? classJSON
							.getInt("ValorIntensidad") : 0;
					classSession.totalIntensity = classJSON
							.has("ValorIntensidadTotal") ? classJSON
							.getInt("ValorIntensidadTotal") : 0;
					classSession.iconColor = classJSON
							.has("ColorIcono") ? classJSON
							.getInt("ColorIcono") : 0;
					// A missing ColorIcono and an explicit 0 are treated alike: 0 is fully
					// transparent as an Android colour, so both become opaque black.
					if (classSession.iconColor==0){
						classSession.iconColor = Color.BLACK;
					}
					classes.add(classSession);
				}

				itemGroup.items = classes;
				classDays.add(itemGroup);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// The adapter is built only after the whole array has parsed, so a parse failure leaves
		// the pager as it was.
		adapter = new ClassesPagerAdapter(this, classDays);

		pager.setAdapter(adapter);
		// refreshPage reads classDays at position 0, so it needs at least one day; onPostExecute
		// filters the plain "[]" reply before calling here.
		refreshPage();
		// Swipes update currentPosition and redraw, so the header and buttons follow the page the
		// user lands on.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				currentPosition = position;
				refreshPage();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
	}

	/**
	 * Passes Calendar's own weekday number (Sunday 1 to Saturday 7) to highlightDay. This differs
	 * from the Monday-first numbering used by selectDay.
	 */
	public void updateDayButtons() {

		String date = classDays.get(currentPosition).title;

		Calendar myDate = Calendar.getInstance();

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		try {
			myDate.setTime(formatter.parse(date));
			int dayOfWeek = myDate.get(Calendar.DAY_OF_WEEK);
			highlightDay(dayOfWeek);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First resets all seven buttons to the primary background and text colours. Then, for the
	 * button matching the Calendar weekday constant, it swaps the two colours. Any other value
	 * leaves every button plain.
	 */
	public void highlightDay(int day) {

		btnMonday
				.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		btnMonday.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		btnTuesday.setBackgroundColor(AppConfig.configuration
				.getPrimaryColor());
		btnTuesday.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		btnWednesday.setBackgroundColor(AppConfig.configuration
				.getPrimaryColor());
		btnWednesday.setTextColor(AppConfig.configuration
				.getPrimaryTextColor());
		btnThursday.setBackgroundColor(AppConfig.configuration
				.getPrimaryColor());
		btnThursday
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		btnFriday.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		btnFriday.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		btnSaturday.setBackgroundColor(AppConfig.configuration
				.getPrimaryColor());
		btnSaturday
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		btnSunday.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		btnSunday.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		switch (day) {
		case Calendar.SUNDAY: {
			btnSunday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnSunday
					.setTextColor(AppConfig.configuration.getPrimaryColor());
			btnSunday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.MONDAY: {
			btnMonday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnMonday
					.setTextColor(AppConfig.configuration.getPrimaryColor());
			btnMonday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.TUESDAY: {
			btnTuesday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnTuesday.setTextColor(AppConfig.configuration
					.getPrimaryColor());
			btnTuesday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.WEDNESDAY: {
			btnWednesday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnWednesday.setTextColor(AppConfig.configuration
					.getPrimaryColor());
			btnWednesday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.THURSDAY: {
			btnThursday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnThursday.setTextColor(AppConfig.configuration
					.getPrimaryColor());
			btnThursday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.FRIDAY: {
			btnFriday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnFriday
					.setTextColor(AppConfig.configuration.getPrimaryColor());
			btnFriday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;
		case Calendar.SATURDAY: {
			btnSaturday
					.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
			btnSaturday.setTextColor(AppConfig.configuration
					.getPrimaryColor());
			btnSaturday.setBackgroundColor(AppConfig.configuration
					.getPrimaryTextColor());
		}
			break;

		default:
			break;
		}

	}

	/**
	 * Steps one day forward. On the last day it undoes the increment and shows the no-data toast
	 * instead. refreshPage moves the pager, and the pager's listener then sets currentPosition to
	 * the same value.
	 */
	public void derecha(View view) {
		if (dataLoaded) {
			currentPosition++;
			if (currentPosition < classDays.size()) {
				refreshPage();
			} else {
				// Hemos llegado al final
				currentPosition--;
				showNoDataMessage();
			}
		} else {
			Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
		}
	}

	public void domingo(View view) {
		// Sunday is 7 in selectDay's Monday-first numbering; the other weekday handlers pass 1 to
		// 6.
		this.selectDay(7);
	}

	/**
	 * Labels the Monday-to-Sunday week that contains the current page's date, with each end
	 * written as "dd <month name>". For example, a Wednesday page starts the range two days
	 * earlier and ends it six days after that Monday.
	 */
	public void showWeekRange() {

		String date = classDays.get(currentPosition).title;

		Calendar myDate = Calendar.getInstance();

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

		SimpleDateFormat formatShort = new SimpleDateFormat("dd-MM");
		try {
			myDate.setTime(formatter.parse(date));
			// Move back to the Monday of this week
			while (myDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
				myDate.add(Calendar.DATE, -1);
			}
			String weekStart = formatShort.format(myDate.getTime());
			formatter.format(myDate.getTime());
			// weekStart is dd-MM, so characters 3 and 4 are the month. Replacing "-MM" with
			// "-<name>" and then turning the dash into a space gives "dd <name>".
			String startMonth = weekStart.substring(3, 5);
			String startText = weekStart.replace("-" + startMonth,
					"-" + monthName(startMonth)).replace('-', ' ');

			// Monday plus 6 days is that week's Sunday. The end month is looked up on its own, so
			// a week that crosses a month boundary shows both month names.
			myDate.add(Calendar.DATE, 6);
			String weekEnd = formatShort.format(myDate.getTime());
			String endMonth = weekEnd.substring(3, 5);
			String endText = weekEnd.replace("-" + endMonth,
					"-" + monthName(endMonth)).replace('-', ' ');

			weekText.setText(startText + " - " + endText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void showNoDataMessage() {
		Toast.makeText(this, R.string.NoHayDatosParaEsteDia, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Mirror of derecha: steps one day back, and on the first day restores the position and shows
	 * the no-data toast.
	 */
	public void izquierda(View view) {
		if (dataLoaded) {

			currentPosition--;
			if (currentPosition < 0) {

				currentPosition++;
				showNoDataMessage();

			} else {
				refreshPage();
			}
		} else {
			Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
		}
	}

	public void jueves(View view) {
		this.selectDay(4);
	}

	public void lunes(View view) {
		this.selectDay(1);
	}

	public void martes(View view) {
		this.selectDay(2);
	}

	public void miercoles(View view) {
		this.selectDay(3);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actividades_colectivas);
		this.initToolbar();
		this.setTitle(AppConfig.configuration.getCenterName());

		context = this;

		progressBar = findViewById(R.id.pb1);
		dayText = findViewById(R.id.dia);
		weekText = findViewById(R.id.semana);
		btnMonday = findViewById(R.id.lunes);
		btnTuesday = findViewById(R.id.martes);
		btnWednesday = findViewById(R.id.miercoles);
		btnThursday = findViewById(R.id.jueves);
		btnFriday = findViewById(R.id.viernes);
		btnSaturday = findViewById(R.id.sabado);
		btnSunday = findViewById(R.id.domingo);


		pager = findViewById(R.id.pager);

		// Refreshed before any of the themed colours below are read.
		AppConfig.configuration.refresh();

		Button buscarCC = findViewById(R.id.buscarCC);
		Button agrupacionBT2 = findViewById(R.id.agrupacionBT2);
		Button actividadBT2 = findViewById(R.id.actividadBT2);

		filterLayout = findViewById(R.id.filtroPantallaCompleta);
		filterLayout.setVisibility(View.INVISIBLE);

		findViewById(R.id.aacc).setBackground(
				AppUtils.getDrawable(7, getResources(),
						getApplicationContext()));
		findViewById(R.id.imageView3).setBackground(
				AppUtils.getDrawable(8, getResources(),
						getApplicationContext()));

		findViewById(R.id.filtroPantallaCompleta)
				.setBackgroundColor(
						AppConfig.configuration.getFilterBackgroundColor());
		findViewById(R.id.agrupacionBT).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.actividadBT).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.actividadBT2).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.agrupacionBT2).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.buscarCC).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());

		((Button) findViewById(R.id.agrupacionBT))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.actividadBT))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.actividadBT2))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.agrupacionBT2))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.buscarCC))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());

		((Button) findViewById(R.id.lunes))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.martes))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.miercoles))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.jueves))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.viernes))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.sabado))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((Button) findViewById(R.id.domingo))
				.setTextColor(AppConfig.configuration.getPrimaryTextColor());

		findViewById(R.id.lunes).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.martes).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.miercoles).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.jueves).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.viernes).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.sabado).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.domingo).setBackgroundColor(
				AppConfig.configuration.getPrimaryColor());

		((TextView) findViewById(R.id.dia)).setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((TextView) findViewById(R.id.semana)).setTextColor(AppConfig.configuration.getPrimaryTextColor());
		((TextView) findViewById(R.id.textoFiltroTitulo)).setTextColor(AppConfig.configuration.getPrimaryTextColor());
		findViewById(R.id.dia).setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.semana).setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.textoFiltroTitulo).setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		findViewById(R.id.filtroLV).setBackgroundColor(AppConfig.configuration.getPrimaryColor());
		((ImageView)findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		((ImageView)findViewById(R.id.imageView1)).setImageDrawable(AppUtils.getDrawable(113,
				context.getResources(), getApplicationContext()));

		((ImageView)findViewById(R.id.imageView2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		((ImageView) findViewById(R.id.imageView2)).setImageDrawable(AppUtils.getDrawable(114,
				context.getResources(), getApplicationContext()));

		SecretKeyProvider secretKeyProvider = new SecretKeyProvider(
				SecretKeyProvider.KeyScope.EspecificaCentro,
				this);
		// Cleared before the request so navigation stays blocked until LoadClassesTask has parsed
		// a reply.
		dataLoaded = false;

		int idInstalacion = AppConfig.configuration.getInstallationId();

		// A non-positive configured id falls back to the global AppConfig.installationId. The same
		// id goes into the query and into the key request.
		if (idInstalacion <= 0) {
			idInstalacion = AppConfig.installationId;
		}

		// HTTPS GET on the configured API host and generic route; the installation id and its key
		// travel as query parameters.
		String url = "https://"
				+ AppConfig.configuration.getApiUrl()
				+ this.getString(R.string.ruta_generica)
				+ "ActividadesColectivas/GetRecuperarClasesColectivasPublica?idInstalacion="
				+ idInstalacion + "&secretKey="
				+ secretKeyProvider.getSecretKey(idInstalacion);

		LoadClassesTask task = new LoadClassesTask();
		task.execute(url);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_inicial_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.logearse:
			Intent intentLogin = new Intent(getApplicationContext(),
					FullLoginActivity.class);

			this.startActivity(intentLogin);
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Moves the pager to the page index that onSaveInstanceState stored under "posicionPager".
		pager.setCurrentItem(savedInstanceState.getInt("posicionPager"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-initialises AppConfig with this activity on every resume, including the first one
		// after onCreate.
		AppConfig.init(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("posicionPager", pager.getCurrentItem());
	}

	public void sabado(View view) {
		this.selectDay(6);
	}

	public void viernes(View view) {
		this.selectDay(5);
	}

	/**
	 * Downloads on a background thread and handles the reply on the UI thread. The constructor
	 * shows progressBar, so the task must be created on the UI thread after that field is
	 * assigned.
	 */
	class LoadClassesTask extends AsyncTask<String, String, String> {
		public LoadClassesTask() {
			super();
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... url) {
			// The body returned by HttpClient2.get goes unchanged to onPostExecute; a null result
			// is reported there as no connection.
			return HttpClient2.get(url[0]);
		}

		@Override
		protected void onPostExecute(String jsonString) {
			progressBar.setVisibility(View.INVISIBLE);
			if (jsonString != null) {
				// The literal bodies null, KO and [] in any case mean there are no classes. Both
				// header texts then show that message and dataLoaded stays false, so navigation
				// keeps showing the loading toast.
				if (jsonString.equalsIgnoreCase("null")
						|| jsonString.equalsIgnoreCase("KO")
						|| jsonString.equalsIgnoreCase("[]")) {
					Toast.makeText(ActividadesColectivasActivityGeneral.this,
							ActividadesColectivasActivityGeneral.this
									.getString(R.string.no_hay_clases_colectivas),
							Toast.LENGTH_LONG).show();

					weekText.setText(getString(R.string.no_hay_clases_colectivas));
					dayText.setText(getString(R.string.no_hay_clases_colectivas));

				} else {
					try {
						JSONArray result = new JSONArray(jsonString);
						loadClasses(result);
						// Reached only when loadClasses returns normally. Any exception from the
						// JSON constructor or from loadClasses leaves dataLoaded false and shows
						// the error toast.
						dataLoaded = true;
					} catch (Exception e) {
						Toast.makeText(
								ActividadesColectivasActivityGeneral.this,
								ActividadesColectivasActivityGeneral.this
										.getString(R.string.ProblemaMostrarClasesColectivas),
								Toast.LENGTH_LONG).show();
					}

				}
			} else {
				Toast.makeText(ActividadesColectivasActivityGeneral.this,
						getString(R.string.SinConexionAlCentro),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
