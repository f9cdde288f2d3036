package app.model;

import android.content.Context;

import com.psapp_gaia.R;

import app.config.AppConfig;

/**
 * The payment service's addresses on the configured API host.
 */
public class PaymentEndpoints {
    private final String base;

    public PaymentEndpoints(Context context) {
        base = "https://" + AppConfig.configuration.getApiUrl() + context.getString(R.string.ruta_generica);
    }

    /** Buying credit: idInstalacion, idPersona, importe, diasDeCaducidad, tipoDePago, secretKey. */
    public String getCreditPurchaseUrl() {
        return base + "Creditos/GetPagoCredito";
    }

    /** Paying charge notes or a reservation through the gateway. */
    public String getPaymentUrl() {
        return base + "Pagos/GetPagoTPV";
    }
}
