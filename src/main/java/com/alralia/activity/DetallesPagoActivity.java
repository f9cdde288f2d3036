/*
 * Shows the breakdown of one paid invoice whose id arrives as the idFactura extra. onCreate
 * requests the detail from the API, and DetallePagoTask parses the response into a ProductInfo
 * plus a parallel rowTypes array. That array tells DetallePagoAdapter which kind of row to draw at
 * each position: 0 header, 1 concept, 2 footer, 3 VAT line, 4 total.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import adapters.DetallePagoAdapter;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.model.InfoRecord;
import app.model.LabelValue;
import app.model.ProductInfo;
import app.net.HttpClient2;
import network.PagosJsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetallesPagoActivity extends ToolbarActivity {

    private RecyclerView recyclerView;
    DetallePagoAdapter adapter;
    ProgressBar progressBar;
    String idFactura;
    /**
     * Set only after the adapter has been built from a fully parsed response.
     */
    boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_pago);
        initToolbar();

        recyclerView = findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        progressBar = findViewById(R.id.pb1);

        // The invoice id is read as an int and kept as text for the URL. The parser later converts
        // it back into invoiceId.
        idFactura = Integer.toString(getIntent().getExtras().getInt("idFactura"));

        SecretKeyProvider kp = new SecretKeyProvider(SecretKeyProvider.KeyScope.EspecificaCentro, this);
        // The GET request carries the invoice id, the installation and that installation's secret
        // key.
        String url = "https://" + AppConfig.configuration.getApiUrl() + getString(R.string.ruta_generica)
                + "Pagos/GetDetallePagoRealizadoXID?idFactura=" +  idFactura
                + "&idInstalacion=" +AppConfig.installationId +"&secretKey=" + kp.getSecretKey(AppConfig.installationId);

        new DetallePagoTask().execute(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.init(this);
    }

    private class DetallePagoTask extends AsyncTask<String, String, String> {
        public DetallePagoTask()
        {
            // Runs on the UI thread when the task is created, so the spinner is visible during the
            // request.
            progressBar.setVisibility(View.VISIBLE);

        }
        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.get(params[0]);
        }
        @Override
        protected void onPostExecute(String result)
        {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // A literal null response means a server problem. A null result, handled below,
                // means no connection.
                if (result.equalsIgnoreCase("null"))
                    Toast.makeText(DetallesPagoActivity.this,getString(R.string.problemaRespuestaServidor),Toast.LENGTH_LONG).show();
                else {
                    try {
                        PagosJsonParser parser = new PagosJsonParser();
                        JSONObject object = new JSONObject(result);

                        ProductInfo productInfo = new ProductInfo();
                        productInfo.invoiceId = Integer.parseInt(idFactura);
                        productInfo.receiptNumber = object.getString("Recibo");
                        productInfo.receiptDate = object.getString("Fecha");
                        productInfo.clientCode = object.getString("CodigoCliente");
                        int iva = object.getInt("Iva");
                        int base = object.getInt("BaseImponible");
                        productInfo.concepts = new ArrayList<>();
                        productInfo.vatLines =  new ArrayList<>();
                        // Items
                        JSONArray jarr = object.getJSONArray("ListaConceptos");
                        // One slot each for the header, every concept, the footer, every VAT line
                        // and the total. For example, 2 concepts and 1 VAT line give 6 slots
                        // filled as [0,1,1,2,3,4].
                        int [] rowTypes = new int[1+ jarr.length() + object.getJSONArray("ListaIva").length()+1 + 1];
                        rowTypes[0] = 0;
                        int pos=1;
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject item = jarr.getJSONObject(i);
                            LabelValue lv = new LabelValue();
                            lv.value = item.getString("Base");
                            lv.label = item.getString("Concepto");
                            productInfo.concepts.add(lv);
                            // pos advances once per written row and ends equal to the array
                            // length, so the adapter's positions match the concept and VAT lists
                            // in order.
                            rowTypes[pos]=1;
                            pos++;

                        }
                        //footer
                        rowTypes[pos]=2; pos++;

                        // Ivas
                        jarr = object.getJSONArray("ListaIva");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject item = jarr.getJSONObject(i);
                            InfoRecord r = new InfoRecord();

                            r.subtotal = item.getString("Subtotal");
                            r.base = item.getString("Base");
                            r.rate = item.getString("Iva");
                            r.vatAmount = item.getString("Importe");
                            // Totals are summed from the VAT lines' string fields. Any non-numeric
                            // value throws and ends in the payment-data error toast below.
                            productInfo.baseTotal+= Float.parseFloat(r.base);
                            productInfo.grandTotal+= Float.parseFloat(r.subtotal);
                            productInfo.vatTotal+= Float.parseFloat(r.vatAmount);
                            productInfo.vatLines.add(r);
                            rowTypes[pos]=3;
                            pos++;

                        }
                        // Total
                        rowTypes[pos]=4; pos++;

                        // The adapter receives the progress bar together with the model and the
                        // row layout.
                        adapter = new DetallePagoAdapter(productInfo,rowTypes,progressBar);
                        recyclerView.setAdapter(adapter);
                        loaded = true;
                    }catch (Exception e)
                    {
                        // Any missing key or bad number abandons the whole detail view; no partial
                        // adapter is set.
                        Toast.makeText(DetallesPagoActivity.this, R.string.ProblemasDatosPago,Toast.LENGTH_LONG).show();
                    }
                }
            } else
                Toast.makeText(DetallesPagoActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
        }
    }
}
