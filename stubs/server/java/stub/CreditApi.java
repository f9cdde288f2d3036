// Part of the stand-in for the sports centres' web service API (see StubServer): the credit and
// payments controllers. Creditos/GetConfiguracionCreditos (the centre's credit offers, a month of the
// person's credit movements and the balance they add up to), the payment URLs of the app's
// PaymentEndpoints (Creditos/GetPagoCredito, Pagos/GetPagoTPV) and /api/person/{id}/pendingpayments,
// which open an operation at the PaymentGateway stand-in, and Pagos/GetDetallePagoRealizadoXID
// (a receipt with its VAT lines and totals worked out from its concepts).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class CreditApi {
    private CreditApi() {}

    public static void register(StubServer.Routes routes) {
        routes.app("Creditos/GetConfiguracionCreditos", CreditApi::configuracionCreditos);
        routes.app("Creditos/GetPagoCredito", CreditApi::pagoCredito);
        routes.app("Pagos/GetPagoTPV", req -> {
            req.requireKey();
            payNotes(req, req.paramInt("idPersona", 0), req.param("notasDeCargo"), req.paramInt("idInstalacion", 0));
        });
        routes.api("person/{id}/pendingpayments", req -> payNotes(req, Integer.parseInt(req.pathParam("id")),
                req.param("paymentsList"), req.paramInt("installationid", 0)));
        routes.app("Pagos/GetDetallePagoRealizadoXID", CreditApi::detallePago);
        PaymentGateway.register(routes);
    }

    private static JSONObject data() {
        return Store.object("credit");
    }

    /** The tpv type of the centre's configuration (InstalacionesApp): -1 or less means Redsys. */
    static int tpvType(int installationId) throws Exception {
        JSONObject config = Store.find("appconfig", "IdInstalacion", installationId);
        return config == null ? 0 : config.optInt("TipoTPV", 0);
    }

    /** The person's credit: the sum of their movements. */
    static double balance(int personId) throws Exception {
        double balance = 0;
        JSONArray movements = data().getJSONArray("Movimientos");
        for (int i = 0; i < movements.length(); i++)
            if (movements.getJSONObject(i).getInt("IdPersona") == personId)
                balance += movements.getJSONObject(i).getDouble("Importe");
        return balance;
    }

    /** Adds a movement of today to the person's credit. */
    static void addMovement(int personId, String concept, double amount) throws Exception {
        data().getJSONArray("Movimientos").put(new JSONObject().put("IdPersona", personId).put("MesesAtras", 0)
                .put("Dia", LocalDate.now().getDayOfMonth()).put("Concepto", concept).put("Importe", amount));
    }

    /** The movement's date: "MesesAtras" months before this one, on day "Dia". */
    private static LocalDate date(JSONObject movement) throws Exception {
        LocalDate month = LocalDate.now().withDayOfMonth(1).minusMonths(movement.getInt("MesesAtras"));
        return month.withDayOfMonth(Math.min(movement.getInt("Dia"), month.lengthOfMonth()));
    }

    /** ?idInstalacion&idPersona&mes&anyo&secretKey: offers, that month's movements and the balance. */
    static void configuracionCreditos(Req req) throws Exception {
        req.requireKey();
        int installationId = req.paramInt("idInstalacion", 0);
        int personId = req.paramInt("idPersona", 0);
        if (Store.person(personId) == null) {
            req.sendJson(null);
            return;
        }
        JSONArray offers = new JSONArray();
        JSONArray all = data().getJSONArray("Ofertas");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("IdInstalacion") == installationId)
                offers.put(all.getJSONObject(i));

        JSONArray history = new JSONArray();
        JSONArray movements = data().getJSONArray("Movimientos");
        for (int i = 0; i < movements.length(); i++) {
            JSONObject m = movements.getJSONObject(i);
            if (m.getInt("IdPersona") != personId)
                continue;
            LocalDate d = date(m);
            if (d.getMonthValue() == req.paramInt("mes", 0) && d.getYear() == req.paramInt("anyo", 0))
                history.put(new JSONObject().put("Fecha", d + "T10:00:00").put("Concepto", m.getString("Concepto"))
                        .put("Importe", m.getDouble("Importe")));
        }
        req.sendJson(new JSONObject().put("ListaConfiguracionCreditos", offers).put("HistoricoPersona", history)
                .put("SaldoPersona", balance(personId)));
    }

    /**
     * ?idInstalacion&idPersona&importe&diasDeCaducidad&tipoDePago&secretKey: "KO" for an unknown
     * person or an amount that is not above 0; else the gateway operation. Once paid, the amount
     * plus the bonus of the centre's offer of that amount is added to the person's credit.
     */
    static void pagoCredito(Req req) throws Exception {
        req.requireKey();
        int installationId = req.paramInt("idInstalacion", 0);
        int personId = req.paramInt("idPersona", 0);
        double amount;
        try {
            amount = Double.parseDouble(req.param("importe"));
        } catch (Exception e) {
            amount = 0;
        }
        if (Store.person(personId) == null || !(amount > 0)) {
            req.sendText(200, "text/plain; charset=utf-8", "KO");
            return;
        }
        double credit = amount;
        JSONArray offers = data().getJSONArray("Ofertas");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            if (o.getInt("IdInstalacion") == installationId && o.getDouble("Credito") == amount)
                credit += o.getDouble("Incremento");
        }
        final double added = credit;
        req.sendJson(PaymentGateway.open(tpvType(installationId), amount, () -> addMovement(personId, "Compra de crédito", added)));
    }

    /**
     * The person's unpaid charge notes named in ids ("501,502"): "null" when there is none, else
     * the gateway operation for their sum; once paid, the notes are paid.
     */
    static void payNotes(Req req, int personId, String ids, int installationId) throws Exception {
        List<String> wanted = Arrays.asList(String.valueOf(ids).split("\\s*,\\s*"));
        JSONArray notes = data().getJSONArray("NotasDeCargo");
        JSONArray toPay = new JSONArray();
        double sum = 0;
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            if (n.getInt("IdPersona") == personId && !n.getBoolean("Pagada") && wanted.contains(n.get("Id").toString())) {
                toPay.put(n);
                sum += n.getDouble("Importe");
            }
        }
        if (toPay.length() == 0) {
            req.sendJson(null);
            return;
        }
        req.sendJson(PaymentGateway.open(tpvType(installationId), sum, () -> {
            for (int i = 0; i < toPay.length(); i++)
                toPay.getJSONObject(i).put("Pagada", true);
        }));
    }

    /** ?idFactura&idInstalacion&secretKey: the receipt, "null" when the centre has none of that id. */
    static void detallePago(Req req) throws Exception {
        req.requireKey();
        JSONObject receipt = null;
        JSONArray recibos = data().getJSONArray("Recibos");
        for (int i = 0; i < recibos.length(); i++)
            if (recibos.getJSONObject(i).getInt("IdFactura") == req.paramInt("idFactura", 0)
                    && recibos.getJSONObject(i).getInt("IdInstalacion") == req.paramInt("idInstalacion", 0))
                receipt = recibos.getJSONObject(i);
        if (receipt == null) {
            req.sendJson(null);
            return;
        }
        JSONArray concepts = new JSONArray();
        Map<Integer, Double> baseByRate = new TreeMap<>();
        JSONArray items = receipt.getJSONArray("Conceptos");
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.getJSONObject(i);
            concepts.put(new JSONObject().put("Concepto", c.getString("Concepto")).put("Base", money(c.getDouble("Base"))));
            baseByRate.merge(c.getInt("Iva"), c.getDouble("Base"), Double::sum);
        }
        JSONArray vat = new JSONArray();
        double base = 0;
        int topRate = 0;
        for (Map.Entry<Integer, Double> e : baseByRate.entrySet()) {
            double amount = Math.round(e.getValue() * e.getKey()) / 100.0;
            vat.put(new JSONObject().put("Iva", e.getKey().toString()).put("Base", money(e.getValue()))
                    .put("Importe", money(amount)).put("Subtotal", money(e.getValue() + amount)));
            base += e.getValue();
            topRate = Math.max(topRate, e.getKey());
        }
        req.sendJson(new JSONObject().put("Recibo", receipt.getString("Recibo")).put("Fecha", receipt.getString("Fecha"))
                .put("CodigoCliente", receipt.getString("CodigoCliente")).put("Iva", topRate)
                .put("BaseImponible", (int) Math.round(base)).put("ListaConceptos", concepts).put("ListaIva", vat));
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
