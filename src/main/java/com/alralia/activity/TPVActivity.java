package com.alralia.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.psapp_gaia.R;
import com.alralia.gestores.SecretKeyProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.net.HttpClient2;
import app.model.PaymentEndpoints;
import app.model.TpvConfig;
import payment.RedsysPayment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Actividad que gestiona la pantalla de pago TPV (Redsys).
 * <p>
 * Esta activity se encarga de:
 * <ul>
 *     <li>Solicitar o recibir los datos del pago</li>
 *     <li>Cargar el TPV en un {@link WebView} mediante POST</li>
 *     <li>Interceptar las URLs de retorno (OK / KO)</li>
 *     <li>Informar del resultado del pago al usuario</li>
 * </ul>
 */
public class TPVActivity extends ToolbarActivity {

    public static String pendingMessage;

    /**
     * Vista web donde se carga el TPV.
     */
    WebView webView;

    /**
     * Indicador visual de carga mientras se procesa la respuesta del backend
     * o se carga el TPV.
     */
    ProgressBar progressBar;

    /**
     * Texto central de la pantalla, usado para mostrar estados como
     * <i>cargando</i> o <i>procesando</i>.
     */
    TextView messageText;

    /**
     * Tipo de pago recibido en el extra "tipoDePago" (0, 1 o 5).
     */
    public int paymentType = 0;

    /**
     * Maneja el resultado devuelto por el sistema de pagos cuando la respuesta
     * se recibe en formato {@link TpvConfig}.
     * <p>
     * Posibles resultados:
     * <ul>
     *     <li>0 - Continuar: lanza el TPV con los datos recibidos</li>
     *     <li>1 - Pago realizado correctamente</li>
     *     <li>-1 - Error en el pago (también si no hay datos)</li>
     * </ul>
     *
     * @param result Configuración TPV recibida.
     */
    public void handlePaymentResult(TpvConfig result) {

        // A null result leaves the code at -1, so the error branch below runs and the postUrl call
        // never dereferences null.
        int resultCode = -1;
        if (result != null) {
            resultCode = result.getResultCode();
        }

        // Code 0 means the backend returned a URL and a form body; the page is loaded by POST with
        // those bytes, using the platform default charset.
        if (resultCode == 0) {

            // Carga directa del TPV usando los datos recibidos
            webView.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.INVISIBLE);
            webView.postUrl(
                    result.getUrl(),
                    result.getPostData().getBytes()
            );

        } else {

            // These are the defaults for any code other than 1 or -1, so an unknown code shows the
            // generic payment-platform error.
            String title = getString(R.string.error);
            String message = getString(R.string.error_plataforma_pago);

            if (resultCode == 1) {
                title = getString(R.string.pago_realizado);
                message = getString(R.string.pago_realizado_2);
            } else if (resultCode == -1) {
                title = getString(R.string.pago_erroneo);
                message = getString(R.string.pago_erroneo_2);
            }

            // Whatever the outcome, accepting the dialog closes the activity, so the user never
            // stays on an empty payment screen.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.aceptar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    )
                    .create()
                    .show();
        }
    }

    /**
     * Envía el POST hacia el TPV Redsys utilizando los parámetros
     * obtenidos del backend.
     *
     * @param payment Objeto con la firma y los parámetros de la operación.
     */
    public void startRedsysPayment(RedsysPayment payment) {

        // This map is filled but never sent; the request body that is actually posted is built in
        // postPaymentForm.
        Map<String, String> params = new HashMap<>();
        params.put("DS_SIGNATURE", payment.getSignature());
        params.put("DS_MERCHANTPARAMETERS", payment.getMerchantParameters());
        params.put("DS_SIGNATUREVERSION", payment.getSignatureVersion());

        params.entrySet();

        // The fixed Redsys address is passed on, so this path never uses a URL supplied by the
        // backend.
        String url = "https://sis.redsys.es/sis/realizarPago";

        postPaymentForm(webView, url, payment);
    }

    /**
     * Realiza el POST de los parámetros de pago hacia la URL indicada
     * usando {@link WebView#postUrl(String, byte[])}.
     *
     * @param webView WebView donde se carga el TPV.
     * @param url URL del proceso de pago.
     * @param payment Parámetros necesarios para la operación.
     */
    public void postPaymentForm(WebView webView,
                                String url,
                                RedsysPayment payment) {

        // Each value is URL-encoded because the signature and the Base64 merchant parameters may
        // contain '+', '/' and '='. Sent raw, these would be decoded as a space or break the form
        // fields.
        String postData = null;
        try {
            postData =
                    "DS_SIGNATURE=" +
                            URLEncoder.encode(payment.getSignature(), "UTF-8") + "&" +
                            "DS_MERCHANTPARAMETERS=" +
                            URLEncoder.encode(payment.getMerchantParameters(), "UTF-8") + "&" +
                            "DS_SIGNATUREVERSION=" +
                            URLEncoder.encode(payment.getSignatureVersion(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If the encoding step throws, postData is still null at this point and the call fails
        // with a NullPointerException.
        webView.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.INVISIBLE);
        webView.postUrl(url, postData.getBytes());
    }

    /**
     * Inicializa la actividad, configura el WebView y decide el flujo
     * de carga del TPV según los parámetros recibidos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpv);

        initToolbar();

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        messageText = findViewById(R.id.texto);

        // JavaScript, popups and DOM storage are enabled because the gateway pages load in this
        // WebView and need them to run.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new PaymentWebViewClient());

        // Returning true from onCreateWindow and onJsPrompt without completing the Message or
        // result means the page gets no new window and no prompt answer. onJsBeforeUnload confirms,
        // so the page is left.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleMessage.message();
                return false;
            }

            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog,
                                          boolean isUserGesture,
                                          Message resultMsg) {
                resultMsg.toString();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view,
                                      String url,
                                      String message,
                                      String defaultValue,
                                      JsPromptResult result) {
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view,
                                            String url,
                                            String message,
                                            JsResult result) {
                result.confirm();
                return true;
            }
        });

        // The cache and history are cleared before each payment so an earlier session's pages do
        // not reappear.
        webView.clearCache(true);
        webView.clearHistory();

        Bundle bundle = getIntent().getExtras();

        // getExtras() is used without a null check, so this activity must always be started with
        // extras.
        paymentType = bundle.getInt("tipoDePago");

        // Type 0 shows the WebView at once. Types 1 and 5 hide it behind a status text while the
        // data is prepared, until the payment page is posted to it.
        switch (paymentType) {

            case 0:
                messageText.setVisibility(View.INVISIBLE);
                break;

            case 1:
                webView.setVisibility(View.INVISIBLE);
                messageText.setText(getString(R.string.cargando));
                break;

            case 5:
                webView.setVisibility(View.INVISIBLE);
                messageText.setText("Procesando...");
                break;
        }

        PaymentEndpoints endpoints = new PaymentEndpoints(getApplicationContext());
        // A value of 1 means the payment data came in the intent under "TPVOperacion". A value of
        // 0 means it must be fetched from the backend. Any other value does nothing.
        int comoViene = bundle.getInt("pagoViene", 0);

        if (comoViene != 0) {

            if (comoViene == 1) {

                RedsysPayment redsysPayment;

                if (paymentType != 0) {

                    if (paymentType == 5) {

                        // The same condition picks the Redsys path in every branch. Both the
                        // tpv-type check (-1 or less) and an empty demo string must hold.
                        if (AppConfig.configuration.getTpvType() <= -1
                                && getString(R.string.demo).isEmpty()) {

                            redsysPayment =
                                    bundle.getParcelable("TPVOperacion");

                            // The return URL read here is not where the form goes: it is posted
                            // to the Redsys address, as for type 0.
                            String url = "";
                            try {
                                // The merchant parameters are Base64-encoded JSON, so they are
                                // decoded and parsed only to read the return URL.
                                byte[] decodedBytes =
                                        Base64.decode(redsysPayment.merchantParameters, Base64
                                                .DEFAULT);

                                String decodedString =
                                        new String(decodedBytes, StandardCharsets.UTF_8);

                                JSONObject json =
                                        new JSONObject(decodedString);

                                url = json.getString("DS_MERCHANT_URLOK");

                            } catch (Exception e) {
                                // No se pudo obtener la URL de retorno
                            }

                            startRedsysPayment(redsysPayment);

                        } else {
                            // This cast assumes the parcelable stored under "TPVOperacion" is a
                            // TpvConfig on this branch and a RedsysPayment on the Redsys branch.
                            handlePaymentResult(
                                    (TpvConfig)
                                            bundle.getParcelable("TPVOperacion"));
                        }
                    }

                } else {

                    if (AppConfig.configuration.getTpvType() <= -1
                            && getString(R.string.demo).isEmpty()) {

                        redsysPayment =
                                bundle.getParcelable("TPVOperacion");

                        startRedsysPayment(redsysPayment);

                    } else {

                        handlePaymentResult(
                                (TpvConfig)
                                        bundle.getParcelable("TPVOperacion"));
                    }
                }
            }

        } else {

            try {

                // A non-empty "IdsMovimientos" selects the pending-payments API, called by POST.
                // Otherwise the charge-note IDs are sent to the payment URL by GET.
                if (!TextUtils.isEmpty(
                        getIntent().getExtras().getString("IdsMovimientos"))) {

                    String url =
                            "https://" + getString(R.string.url_apibase)
                                    + "/api/person/"
                                    + AppConfig.loggedUser.getId()
                                    + "/pendingpayments?paymentType=0&origen=1&paymentsList="
                                    + URLEncoder.encode(
                                    getIntent().getExtras().getString(
                                            "IdsMovimientos"),
                                    "utf-8"
                            )
                                    + "&installationid="
                                    + AppConfig.installationId;

                    // The URL includes the person and installation from AppConfig, so a user must
                    // be logged in before this runs.
                    new PendingPaymentTask().execute(url);

                } else {

                    String url =
                            endpoints.getPaymentUrl()
                                    + "?idPersona="
                                    + AppConfig.loggedUser.getId()
                                    + "&notasDeCargo="
                                    + URLEncoder.encode(
                                    getIntent().getExtras().getString(
                                            "IdsNotasDeCargo"),
                                    "utf-8"
                            )
                                    + "&idInstalacion="
                                    + AppConfig.installationId
                                    + "&secretKey="
                                    + new SecretKeyProvider(
                                    SecretKeyProvider.KeyScope
                                            .EspecificaCentro,
                                    this
                            ).getSecretKey(
                                    AppConfig.installationId)
                                    + "&tipoDePago=" + paymentType;

                    // The secret key for the installation is put straight into the query string of
                    // the GET request.
                    new TPVActivity.PaymentRequestTask().execute(url);
                }

            } catch (Exception e) {
                // Any failure while building either URL is only logged, so the screen stays open
                // with no request in flight.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tarea asíncrona que consulta el backend para obtener los datos
     * de los pagos pendientes indicados.
     */
    class PendingPaymentTask extends AsyncTask<String, String, String> {

        /**
         * The progress bar is shown in the constructor, which runs on the calling UI thread before
         * execute.
         */
        public PendingPaymentTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient2.postJson(params[0], new JSONObject());
        }

        @Override
        protected void onPostExecute(String response) {

            progressBar.setVisibility(View.INVISIBLE);

            if (response != null) {

                // The literal text "null", in any case, is treated as an empty server reply and
                // not as JSON.
                if (response.equalsIgnoreCase("null")) {

                    Toast.makeText(
                            TPVActivity.this,
                            R.string.problemaRespuestaServidor,
                            Toast.LENGTH_LONG
                    ).show();

                    finish();

                } else {

                    try {

                        // Payment types 0, 1 and 5 are handled here. For any other type the
                        // response is dropped and the screen stays as it is.
                        if (paymentType == 0 || paymentType == 1 || paymentType == 5) {

                            if (AppConfig.configuration.getTpvType() <= -1
                                    && getString(R.string.demo).isEmpty()) {

                                RedsysPayment redsysPayment =
                                        new RedsysPayment(response);

                                startRedsysPayment(redsysPayment);

                            } else {

                                TpvConfig tpvConfig =
                                        new TpvConfig(response);

                                handlePaymentResult(tpvConfig);
                            }
                        }

                    } catch (Exception e) {

                        // A parse or launch failure ends the screen, unlike PaymentRequestTask,
                        // which only shows the toast.
                        Toast.makeText(
                                TPVActivity.this,
                                R.string.ProblemaPasarelaPago,
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                    }
                }

            } else {

                Toast.makeText(
                        TPVActivity.this,
                        R.string.SinConexionAlCentro,
                        Toast.LENGTH_LONG
                ).show();

                finish();
            }
        }
    }

    /**
     * Tarea asíncrona que solicita al backend los datos del pago
     * de las notas de cargo indicadas.
     */
    class PaymentRequestTask extends AsyncTask<String, String, String> {

        public PaymentRequestTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urlArr) {
            return HttpClient2.get(urlArr[0]);
        }

        @Override
        protected void onPostExecute(String response) {

            progressBar.setVisibility(View.INVISIBLE);

            if (response != null) {

                // On an error reply this task shows a toast but does not call finish, so the
                // activity stays open.
                if (response.equalsIgnoreCase("null")) {

                    Toast.makeText(
                            TPVActivity.this,
                            R.string.problemaRespuestaServidor,
                            Toast.LENGTH_LONG
                    ).show();

                } else {

                    try {

                        if (paymentType == 0 || paymentType == 1 || paymentType == 5) {

                            if (AppConfig.configuration.getTpvType() <= -1
                                    && getString(R.string.demo).isEmpty()) {

                                RedsysPayment redsysPayment =
                                        new RedsysPayment(response);

                                startRedsysPayment(redsysPayment);

                            } else {

                                TpvConfig tpvConfig =
                                        new TpvConfig(response);

                                handlePaymentResult(tpvConfig);
                            }
                        }

                    } catch (Exception e) {

                        Toast.makeText(
                                TPVActivity.this,
                                R.string.ProblemaPasarelaPago,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

            } else {

                Toast.makeText(
                        TPVActivity.this,
                        R.string.SinConexionAlCentro,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * WebViewClient encargado de detectar las URLs de retorno
     * del TPV (OK / KO) y de controlar el ciclo de carga de la página.
     */
    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {

            // URLs are compared in lower case, so the return-page names match in any letter case.
            if (url.toLowerCase().contains("/url_ok.aspx")) {

                Toast.makeText(
                        TPVActivity.this,
                        R.string.PagoRealizadoExito,
                        Toast.LENGTH_LONG
                ).show();

                // Only the OK return page sets RESULT_OK. The KO and landing pages close the
                // screen with the default result.
                setResult(RESULT_OK, null);
                finish();

            } else if (
                    url.toLowerCase().contains("/url_ko.aspx") ||
                            url.toLowerCase().contains("/urlko.aspx")) {

                Toast.makeText(
                        TPVActivity.this,
                        R.string.PagoNoRealizado,
                        Toast.LENGTH_LONG
                ).show();

                finish();

            } else if (
                    url.toLowerCase().endsWith(".vendor.example/") ||
                            url.toLowerCase().endsWith(".vendor.example/default.aspx") ||
                            url.toLowerCase().contains("/url_landing.aspx") ||
                            url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx")) {

                finish();
            }

            // Si la URL no indica bloqueo de barra de progreso, se oculta
            if (url.indexOf("noCargarPb") == -1) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {

            // The four-argument form of this callback is used, and any load error closes the
            // payment screen.
            Toast.makeText(
                    getApplicationContext(),
                    R.string.ErrorAlCargarPagina,
                    Toast.LENGTH_LONG
            ).show();

            finish();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // All branches return false, so the WebView itself loads every URL, including the
            // return pages.
            if (url.contains("Movil/URL_OK.aspx")) {

                return false;

            } else if (url.contains("Movil/URL_KO.aspx")) {

                return false;

            } else {
                return false;
            }
        }
    }
}
