// Stands in for the card payment gateway that the centres' billing service sends members to (the
// bank's virtual POS, or Redsys). An operation opened here is paid at /pasarela/pago (the form the
// app's TPVActivity posts: "operacion=<id>"); the page it serves returns the browser to the app's
// return pages /Movil/URL_KO.aspx (not paid) or /Movil/URL_OK.aspx (paid). Like a billing service's
// test gateway it never charges a card on its own: it answers unpaid, and only a test may make it
// answer paid, by setting "Pagado" in the store's "gateway" object (StubServer.reset() makes it answer
// unpaid again).
package stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentGateway {
    static final String BASE = "https://localhost:" + StubServer.PORT;
    static final String PAGE = BASE + "/pasarela/pago";

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, OnPaid> open = new HashMap<>();

    private PaymentGateway() {}

    /** What paying an operation does to the service's data (runs holding the store lock). */
    public interface OnPaid {
        void paid() throws Exception;
    }

    static void register(StubServer.Routes routes) {
        routes.add("/pasarela/pago", PaymentGateway::pay);
        routes.add("/Movil/URL_OK.aspx", req -> page(req, "Pago realizado", null));
        routes.add("/Movil/URL_KO.aspx", req -> page(req, "Pago no realizado", null));
    }

    /**
     * Opens an operation of this amount and returns what the payment service answers the app: a
     * Redsys operation (Ds_Signature, Ds_MerchantParameters, Ds_SignatureVersion) when the centre's
     * tpv type is -1 or less, else {"Codigo":0,"Url":<gateway page>,"DatosPost":"operacion=<id>"}.
     */
    public static JSONObject open(int tpvType, double amount, OnPaid onPaid) throws Exception {
        String id = String.format("%012d", nextId.getAndIncrement());
        open.put(id, onPaid);
        if (tpvType > -1)
            return new JSONObject().put("Codigo", 0).put("Url", PAGE).put("DatosPost", "operacion=" + id);
        String params = Base64.getEncoder().encodeToString(new JSONObject()
                .put("DS_MERCHANT_AMOUNT", Long.toString(Math.round(amount * 100))).put("DS_MERCHANT_ORDER", id)
                .put("DS_MERCHANT_MERCHANTCODE", "999008881").put("DS_MERCHANT_CURRENCY", "978")
                .put("DS_MERCHANT_TRANSACTIONTYPE", "0").put("DS_MERCHANT_TERMINAL", "1")
                .put("DS_MERCHANT_URLOK", BASE + "/Movil/URL_OK.aspx?operacion=" + id)
                .put("DS_MERCHANT_URLKO", BASE + "/Movil/URL_KO.aspx?operacion=" + id)
                .toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SecretKeys.SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(params.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("Ds_SignatureVersion", "HMAC_SHA256_V1").put("Ds_MerchantParameters", params)
                .put("Ds_Signature", signature);
    }

    /** operacion=<id>: pays the open operation when a test said so, and returns to URL_OK/URL_KO. */
    static void pay(Req req) throws Exception {
        String id = req.param("operacion");
        if (id == null || !open.containsKey(id))
            throw Req.fail(404, "No open operation " + id);
        boolean paid = Store.object("gateway").getBoolean("Pagado");
        if (paid)
            open.remove(id).paid();
        page(req, paid ? "Pago aceptado" : "Tarjeta denegada",
                BASE + (paid ? "/Movil/URL_OK.aspx" : "/Movil/URL_KO.aspx") + "?operacion=" + id);
    }

    /** An HTML page; with a return URL, it sends the browser there at once. */
    private static void page(Req req, String text, String returnUrl) {
        String head = returnUrl == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + returnUrl + "\">";
        String link = returnUrl == null ? "" : "<a href=\"" + returnUrl + "\">Volver al comercio</a>";
        req.sendText(200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head>" + head + "</head><body><p>" + text + "</p>" + link + "</body></html>");
    }
}
