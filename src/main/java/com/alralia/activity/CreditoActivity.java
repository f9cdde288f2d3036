/*
 * Shows the logged user's credit balance and monthly account movements, and lets the user buy
 * credit. loadConfiguracion builds a request for the month in yearMonth and runs
 * ConfiguracionCreditosTask. That task's result goes through parseConfiguracion into creditoList,
 * historyList and saldo, and then the labels and list are refreshed. comprarCredito fills the
 * purchase panel from creditoList. irTPV turns the chosen bonus or a typed amount into
 * launchPayment, and PagoCreditoTask opens TPVActivity with the gateway response. When TPVActivity
 * returns OK for request 1001, the panel closes and the data reloads; the month arrows shift
 * yearMonth and reload the same way.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import adapters.MovimientoAdapter;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.model.AccountMovement;
import app.model.CreditBonus;
import app.model.PaymentEndpoints;
import app.model.TpvConfig;
import app.net.HttpClient2;
import payment.RedsysPayment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditoActivity extends ToolbarActivity {

    TextView creditoText, dateLabel, emptyHistoryText, creditoDialogText;
    Button comprarButton,comprarButton2;
    RecyclerView recyclerView;
    /**
     * Both lists are replaced with fresh instances on every parseConfiguracion call, so adapters
     * built earlier keep the old list objects.
     */
    List<AccountMovement> historyList;
    List<CreditBonus> creditoList;
    LinearLayout anadirCreditoLayout;
    ProgressBar progressBar;
    MaterialSpinner incrementoSpinner;
    EditText incrementoEditText;
    /**
     * Bonus that irTPV will pay for. It is set to the first bonus when the panel opens and updated
     * by the spinner; while it is non-null, it takes precedence over any typed amount.
     */
    CreditBonus seleccionado;
    /**
     * datosCargados is cleared at the start of each background request and set again only after a
     * complete parse, and comprarCredito refuses to open the panel while it is false. visiblepopup
     * lets the back button close the panel before leaving the screen.
     */
    public boolean datosCargados=false, visiblepopup=false;
    /**
     * Six characters: the year in positions 0-3 and a zero-padded month in 4-5. shiftMonth,
     * showDate and loadConfiguracion all slice the string at these positions.
     */
    String yearMonth;

    public float saldo;

    /**
     * Returns a new yearMonth one month later (right) or earlier (left) and leaves the field
     * itself unchanged. The callers assign the result and then reload.
     */
    private String shiftMonth(boolean right) {
        int year = Integer.parseInt(yearMonth.substring(0,4));
        int month = Integer.parseInt(yearMonth.substring(4,6));

        if(right)
            month++;
        else
            month--;

        // Wraps across year boundaries. Month 12 moved right becomes month 1 of the next year, and
        // month 1 moved left becomes month 12 of the previous year.
        if(month > 12){
            month = 1;
            year++;
        }
        else if(month < 1){
            month = 12;
            year--;
        }

        // Pads single-digit months so the result keeps the six-character layout, e.g. month 3
        // becomes "03".
        String month_str = month > 9 ? Integer.toString(month) : "0" + month;
        return year + month_str;
    }

    private void showList(){
        recyclerView.setVisibility(View.VISIBLE);
        emptyHistoryText.setVisibility(View.GONE);
    }

    private void showEmptyHistory(){
        recyclerView.setVisibility(View.GONE);
        emptyHistoryText.setVisibility(View.VISIBLE);
    }

    private void bindHistory(){
        MovimientoAdapter adaptador = new MovimientoAdapter(this,historyList);
        recyclerView.setAdapter(adaptador);
    }

    private void showSaldo(){
        // %.02f rounds to two decimals using the default locale, so a saldo of 12.5 prints as
        // 12.50 or 12,50 depending on the device.
        creditoText.setText(getString(R.string.credito_disponible) + " " + String.format("%.02f",saldo) + "€");
    }

    private void showDate(){
        String year = yearMonth.substring(0,4);
        // Sends the two-digit month text to AppUtils, which supplies the displayed name.
        String month = AppUtils.getMonthName(this, yearMonth.substring(4,6));
        dateLabel.setText(month + "-" + year);
    }

    private void loadConfiguracion(){
        String month = yearMonth.substring(4,6);
        String year = yearMonth.substring(0,4);

        SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);
        String key = skp.getSecretKey(AppConfig.installationId);

        // GET request for the credit bonuses, the person's movements for this month and year, and
        // the current balance. The key is the one for the current installation.
        String request = "https://"+ AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica) +
                "Creditos/GetConfiguracionCreditos?idInstalacion="+ AppConfig.installationId +
                "&idPersona="+ AppConfig.loggedUser.getId() +
                "&mes="+month+
                "&anyo="+year+
                "&secretKey="+key;
        // The response is handled asynchronously in ConfiguracionCreditosTask.onPostExecute, so
        // the fields are not updated when this method returns.
        new ConfiguracionCreditosTask().execute(request);
    }

    private void launchPayment(float importe, int daysExpiry){
        SecretKeyProvider skp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);
        String key = skp.getSecretKey(AppConfig.installationId);
        // A daysExpiry of -1 marks credit with no expiry and is sent as the literal text null.
        String exp = daysExpiry!=-1 ? Integer.toString(daysExpiry) : "null";

        // importe is appended with Java's float formatting, so 20f is sent as 20.0; tipoDePago is
        // always 0 here.
        String request = new PaymentEndpoints(getApplicationContext()).getCreditPurchaseUrl()+
                "?idInstalacion=" + AppConfig.installationId +
                "&idPersona=" + AppConfig.loggedUser.getId() +
                "&importe=" + importe +
                "&diasDeCaducidad=" + exp +
                "&tipoDePago=0" +
                "&secretKey=" + key;
        new PagoCreditoTask().execute(request);
    }

    public void parseConfiguracion(String jsoninput){

        // The lists are reset before parsing, so a failed parse leaves them holding only the
        // entries read before the error.
        creditoList = new ArrayList<>();
        historyList = new ArrayList<>();

        try{
            JSONObject jobj =  new JSONObject(jsoninput);

            JSONArray jarr = jobj.getJSONArray("ListaConfiguracionCreditos");
            for(int i =0; i<jarr.length(); i++) {
                JSONObject item = jarr.getJSONObject(i);
                CreditBonus cb = new CreditBonus(item);
                creditoList.add(cb);
            }

            jarr = jobj.getJSONArray("HistoricoPersona");
            for(int i =0; i<jarr.length(); i++) {
                JSONObject item = jarr.getJSONObject(i);
                AccountMovement cm = new AccountMovement(item);
                    historyList.add(cm);
            }

            // saldo is read last; if an earlier key fails, the previous balance stays in place.
            saldo = (float)jobj.getDouble("SaldoPersona");

            // Reached only when both arrays and the balance have parsed without error.
            datosCargados=true;
        }catch (Exception e){
            // On failure datosCargados stays false, so the purchase panel cannot be opened until a
            // later load succeeds.
            Toast.makeText(this,R.string.problemasTecnicos,Toast.LENGTH_LONG).show();
        }
    }

  public void comprarCredito(View v)
  {
      if(datosCargados) {
          visiblepopup=true;
          // Preselects the first bonus so that irTPV has a target even if the user never touches
          // the spinner.
          boolean primero = true;
          final List<String> descripciones = new ArrayList<>();
          List<String> precios = new ArrayList<>();
          for (CreditBonus cp : creditoList) {
              if (primero) {
                  primero = false;
                  seleccionado = cp;
              }
              // Panel text: the value from getTotal(), then the credit and increment in
              // parentheses, plus an expiry line when daysExpiry is not -1.
              String descripcion = getString(R.string.se_a_adira_a_su_cr_dito_una_cantidad_de) + cp.getTotal()+"€" +" ("+cp.credit+" + "+cp.increment+")";;
              if (cp.daysExpiry !=-1)
                  descripcion+= "\n " + getString(R.string.caduca_en) + cp.daysExpiry + getString(R.string.dias);
              descripciones.add(descripcion);
              // The spinner label is the credit amount with a euro sign, e.g. 10.0 becomes
              // "10.0€". The listener parses this text back to find the bonus.
              precios.add(cp.credit + "€");
          }
          String[] preciosArray;
          preciosArray = precios.toArray(new String[precios.size()]);
          if(preciosArray.length > 0)
          {
              incrementoSpinner.setItems(preciosArray);

              incrementoSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
                  @Override
                  public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                      for (CreditBonus cp : creditoList) {
                          // Strips the euro sign and compares the number with each bonus's credit.
                          // The text came from the same float, so 10.0€ gives back exactly 10.0.
                          if (cp.credit == Float.parseFloat(item.replace("€", "")))
                          {
                              // position indexes descripciones, which was built in the same order
                              // as creditoList and the spinner items.
                              creditoDialogText.setText(descripciones.get(position));
                              seleccionado = cp;
                          }
                      }


                  }
              });
          }
          else
          {
              // With no bonuses configured, the spinner is replaced by a free-amount field that
              // irTPV reads when seleccionado is null.
              incrementoSpinner.setVisibility(View.GONE);
              incrementoEditText.setVisibility(View.VISIBLE);

          }
          if (descripciones.size() > 0)
              creditoDialogText.setText(descripciones.get(0));
          anadirCreditoLayout.setVisibility(View.VISIBLE);
      }
      else
      {
          Toast.makeText(this,  getString(R.string.cargando_datos), Toast.LENGTH_SHORT).show();

      }
  }

    public void derecha(View v)
    {
        yearMonth = shiftMonth(true);
        loadConfiguracion();

    }

    public void irTPV(View v)
    {
        anadirCreditoLayout.setVisibility(View.GONE);
        // A selected bonus pays its credit and expiry. Otherwise a non-empty typed amount is used,
        // and otherwise nothing is launched.
        if(seleccionado!=null) {
            progressBar.setVisibility(View.VISIBLE);
            launchPayment(seleccionado.credit, seleccionado.daysExpiry);
        }
        else if (!incrementoEditText.getText().toString().equalsIgnoreCase("")){

            progressBar.setVisibility(View.VISIBLE);
            // Se elimina el EURO (€) y todos los espaciado.
            float value;
            // Normalises typed text for Float.parseFloat, e.g. "1 2,5 €" becomes "12.5", which
            // gives 12.5.
            String input = incrementoEditText.getText().toString().replace("€","").replace(",",".").replaceAll("\\s+","");
            try {
                value = Float.parseFloat(input);
                // Zero, negative and unparsable amounts hide the spinner again and show the same
                // hint. A valid typed amount is sent with no expiry (-1).
                if(value>0)
                    launchPayment(value,-1);
                else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.introducir_cantidad_credito, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex){
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this, R.string.introducir_cantidad_credito, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void izquierda(View v)
    {
        yearMonth = shiftMonth(false);
        loadConfiguracion();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // 1001 is the request code PagoCreditoTask uses for TPVActivity. Only an OK result closes
        // the panel and reloads the balance and history.
        if((requestCode==1001) && (resultCode == RESULT_OK)){
            anadirCreditoLayout.setVisibility(View.GONE);
            visiblepopup=false;
            loadConfiguracion();
        }
    }

    @Override
    public void onBackPressed(){
        // While the purchase panel is open, back only hides it.
        if (visiblepopup) {
            anadirCreditoLayout.setVisibility(View.GONE);
            visiblepopup=false;
        }else
        {
            super.onBackPressed();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credito);

        initToolbar();
        this.setTitle(AppConfig.configuration.getCreditosTitle());

        creditoText = findViewById(R.id.creditoTV);
        dateLabel = findViewById(R.id.dia);
        emptyHistoryText = findViewById(R.id.historialVacioTV);
        creditoDialogText = findViewById(R.id.cantidadCreditoDialogTV);
        comprarButton = findViewById(R.id.comprarCreditoBT);
        comprarButton2 = findViewById(R.id.comprarCreditoBT2);
        recyclerView = findViewById(R.id.recycler_view);
        anadirCreditoLayout = findViewById(R.id.anadirCreditoDialog);
        progressBar = findViewById(R.id.pb1);
        incrementoSpinner = findViewById(R.id.creditoIncrementoSP);
        incrementoEditText = findViewById(R.id.creditoIncrementoET);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        findViewById(R.id.rel1).setBackground(AppUtils.getDrawable(15, getResources(),getApplicationContext()));
        findViewById(R.id.rel2).setBackground(AppUtils.getDrawable(16, getResources(),getApplicationContext()));
        ((TextView) findViewById(R.id.titulo)).setTextColor(AppConfig.configuration.getTextColor());
        anadirCreditoLayout.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        incrementoSpinner.setTextColor(AppConfig.configuration.getTextColor());
        incrementoEditText.setTextColor(AppConfig.configuration.getTextColor());
        creditoDialogText.setTextColor(AppConfig.configuration.getPrimaryColor());

        comprarButton.setTextColor(AppConfig.configuration.getTextColor());
        comprarButton.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        comprarButton2.setTextColor(AppConfig.configuration.getTextColor());
        comprarButton2.setBackgroundColor(AppConfig.configuration.getPrimaryColor());

        // Initialises yearMonth to the current year and month, formatted as a four-digit year
        // followed by a two-digit month.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyMM");
        yearMonth = sdf.format(calendar.getTime());

        incrementoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // This first load fills the balance, the date label and the history.
        loadConfiguracion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AppConfig is re-initialised before loadConfiguracion, which reads its installation id,
        // user and API URL.
        AppConfig.init(this);
        loadConfiguracion();
    }

    class ConfiguracionCreditosTask extends AsyncTask<String, String, String> {
        /**
         * The constructor runs on the thread that creates the task, here the UI thread, so the
         * progress bar appears before the request starts.
         */
        public ConfiguracionCreditosTask()
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params) {
            // Clears the loaded flag so comprarCredito shows the loading message until this
            // response has been parsed.
            datosCargados = false;
            return HttpClient2.get(params[0]);
        }
        @Override
        protected void onPostExecute(String result)
        {
            progressBar.setVisibility(View.INVISIBLE);
            // A null result is reported as no connection to the centre. The literal text null is
            // reported as a server problem.
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else {
                    parseConfiguracion(result);
                    showSaldo();
                    showDate();
                    // The history adapter is bound only when the month has at least one movement;
                    // otherwise the empty-history text replaces the list.
                    if (historyList.size()>=1){
                        bindHistory();
                        showList();
                    }
                    else showEmptyHistory();

                }
            } else
                Toast.makeText(CreditoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }

    class PagoCreditoTask extends AsyncTask<String,String,String>
    {
        public PagoCreditoTask()
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            datosCargados = false;
            return HttpClient2.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(CreditoActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }
                else {
                    // The literal KO means the gateway could not be reached, and no payment screen
                    // is opened.
                    if (result.equals("KO"))
                        Toast.makeText(CreditoActivity.this, "No ha sido posible acceder a la pasarela de pago, contacta con tu centro", Toast.LENGTH_LONG).show();
                    else {

                        try {

                            Log.e("RECILAR", result);
                            Intent i = new Intent(CreditoActivity.this, TPVActivity.class);
                            i.putExtra("tipoDePago", 0);
                            i.putExtra("pagoViene",1);
                            // Uses TpvConfig when the configured TPV type is above -1 or the demo
                            // string is non-empty. Otherwise it uses RedsysPayment; both are built
                            // from the raw response.
                            if  (AppConfig.configuration.getTpvType()> -1 || !CreditoActivity.this.getString(R.string.demo).isEmpty())
                                i.putExtra("TPVOperacion", new TpvConfig(result));
                            else
                                i.putExtra("TPVOperacion", new RedsysPayment(result));

                            // The result returns to onActivityResult under code 1001.
                            startActivityForResult(i, 1001);
                        }catch (Exception ex){
                        }
                    }
                }
            } else
                Toast.makeText(CreditoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }
}
