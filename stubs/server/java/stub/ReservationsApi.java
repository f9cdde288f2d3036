// Part of the stand-in for the sports centres' web service API (see StubServer): the reservations
// controller. Reservas/GetDatosReservasXPersona (the person's coming reservations and the bookable
// activities), Reservas/GetHorariosXActividadYFecha (a day's free slots and zones),
// Reservas/GetDetallesNuevaReservaXActividadYPersona (prices, supplements and what the person may
// pay with), the reservation payment (Pagos/GetPagoTPV with idActividad, per tipoDePago) and
// Reservas/PostAnularReserva. Seeded reservations are "Dia" days from today at "Hora"; bookings and
// cancellations change the data in memory.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ReservationsApi {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("dd/MM/yyyy 'a las' HH:mm");
    private static final String[] FORMAS_PAGO = {"Tarjeta", "Paypal", "Crédito", "Bonos",
            "Pendiente de pago en recepción", "Gratuita", "Cuota"};
    private static final String[] PERMISOS = {"permitirPagarTPV", "permitirPagarPaypal", null,
            "permitirPagarBonos", "permitirPagosPendientes", null, null};

    private ReservationsApi() {}

    public static void register(StubServer.Routes routes) {
        routes.app("Reservas/GetDatosReservasXPersona", ReservationsApi::datosReservas);
        routes.app("Reservas/GetHorariosXActividadYFecha", ReservationsApi::horarios);
        routes.app("Reservas/GetDetallesNuevaReservaXActividadYPersona", ReservationsApi::detallesNuevaReserva);
        routes.app("Reservas/PostAnularReserva", ReservationsApi::anular);
        routes.app("Pagos/GetPagoTPV", ReservationsApi::pago);
    }

    private static JSONObject data() {
        return Store.object("reservations");
    }

    private static JSONObject actividad(Req req) throws Exception {
        JSONObject a = find("Actividades", "idActividad", req.paramInt("idActividad", 0));
        if (a == null || a.getInt("IdInstalacion") != req.paramInt("idInstalacion", 0))
            throw Req.fail(404, "No activity " + req.param("idActividad") + " in this installation");
        return a;
    }

    private static JSONObject find(String list, String key, int id) throws Exception {
        JSONArray a = data().getJSONArray(list);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getInt(key) == id)
                return a.getJSONObject(i);
        return null;
    }

    private static JSONObject saldo(int personId) throws Exception {
        JSONObject s = find("Saldos", "IdPersona", personId);
        return s != null ? s : new JSONObject().put("Bonos", 0).put("SesionesCuota", 0);
    }

    private static LocalDateTime inicio(JSONObject r) throws Exception {
        if (r.has("FechaHora"))
            return LocalDateTime.parse(r.getString("FechaHora"));
        return LocalDate.now().plusDays(r.getInt("Dia")).atTime(LocalTime.parse(r.getString("Hora")));
    }

    /** Reservations of the activity and zone that overlap [start, start + minutes). */
    private static boolean ocupada(int idActividad, int idZona, LocalDateTime start, int minutes) throws Exception {
        JSONArray all = data().getJSONArray("Reservas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            LocalDateTime s = inicio(r);
            if (r.getInt("idActividad") == idActividad && r.getInt("IDZona") == idZona
                    && s.isBefore(start.plusMinutes(minutes)) && start.isBefore(s.plusMinutes(r.getInt("Duracion"))))
                return true;
        }
        return false;
    }

    private static String nombreZona(JSONObject actividad, int idZona) throws Exception {
        JSONArray zonas = actividad.getJSONArray("zonas");
        for (int i = 0; i < zonas.length(); i++)
            if (zonas.getJSONObject(i).getInt("IDZona") == idZona)
                return zonas.getJSONObject(i).getString("NombreZona");
        throw Req.fail(404, "No zone " + idZona);
    }

    /** "<activity>, <zone>, el dd/MM/yyyy a las HH:mm": a booking as its reply and credit movements name it. */
    private static String descripcion(JSONObject actividad, int idZona, LocalDateTime start) throws Exception {
        return actividad.getString("nombre") + ", " + nombreZona(actividad, idZona) + ", el " + start.format(TEXT);
    }

    /** ?idInstalacion&idPersona&tipoDeCliente&secretKey */
    static void datosReservas(Req req) throws Exception {
        req.requireKey();
        int installationId = req.paramInt("idInstalacion", 0);
        int personId = req.paramInt("idPersona", 0);
        if (Store.person(personId) == null) {
            req.sendJson(null);
            return;
        }
        List<JSONObject> activas = new ArrayList<>();
        JSONArray all = data().getJSONArray("Reservas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            JSONObject a = find("Actividades", "idActividad", r.getInt("idActividad"));
            if (r.getInt("IdPersona") == personId && a.getInt("IdInstalacion") == installationId
                    && inicio(r).isAfter(LocalDateTime.now()))
                activas.add(new JSONObject().put("IdReserva", r.getInt("IdReserva"))
                        .put("NombreActividad", a.getString("nombre"))
                        .put("NombreZona", nombreZona(a, r.getInt("IDZona")))
                        .put("FechaHoraInicio", inicio(r).format(ISO)).put("Duracion", r.getInt("Duracion"))
                        .put("Importe", r.getString("Importe"))
                        .put("FormaPago", FORMAS_PAGO[r.getInt("TipoDePago")]));
        }
        activas.sort((x, y) -> x.optString("FechaHoraInicio").compareTo(y.optString("FechaHoraInicio")));

        JSONArray actividades = new JSONArray();
        JSONArray acts = data().getJSONArray("Actividades");
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.getJSONObject(i);
            if (a.getInt("IdInstalacion") == installationId)
                actividades.put(new JSONObject().put("idActividad", a.getInt("idActividad"))
                        .put("nombre", a.getString("nombre")).put("diasAntelacion", a.getInt("diasAntelacion")));
        }
        req.sendJson(new JSONObject().put("listaReservasActivas", new JSONArray(activas))
                .put("listaActividadesAReservar", actividades));
    }

    /** ?idInstalacion&idActividad&fecha(yyyy-MM-dd)&secretKey: the hours still to come with a free zone. */
    static void horarios(Req req) throws Exception {
        req.requireKey();
        JSONObject a = actividad(req);
        LocalDate fecha = LocalDate.parse(req.param("fecha"));
        int minutes = a.getJSONArray("precios").getJSONObject(0).getInt("duracion");
        JSONArray reply = new JSONArray();
        JSONArray horas = a.getJSONArray("horas");
        for (int i = 0; i < horas.length(); i++) {
            LocalDateTime start = fecha.atTime(LocalTime.parse(horas.getString(i)));
            if (start.isBefore(LocalDateTime.now()))
                continue;
            JSONArray libres = new JSONArray();
            JSONArray zonas = a.getJSONArray("zonas");
            for (int j = 0; j < zonas.length(); j++)
                if (!ocupada(a.getInt("idActividad"), zonas.getJSONObject(j).getInt("IDZona"), start, minutes))
                    libres.put(zonas.getJSONObject(j));
            if (libres.length() > 0)
                reply.put(new JSONObject().put("hora", horas.getString(i)).put("listaZonas", libres));
        }
        req.sendJson(reply);
    }

    /** ?idInstalacion&idActividad&idPersona&idTipoCliente&fechaHoraDeseada&secretKey&idZona */
    static void detallesNuevaReserva(Req req) throws Exception {
        req.requireKey();
        JSONObject a = actividad(req);
        int personId = req.paramInt("idPersona", 0);
        LocalDateTime start = LocalDateTime.parse(req.param("fechaHoraDeseada"));
        String motivo = null;
        if (start.isBefore(LocalDateTime.now()))
            motivo = "No se puede reservar una hora pasada";
        JSONArray all = data().getJSONArray("Reservas");
        for (int i = 0; i < all.length() && motivo == null; i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt("IdPersona") == personId && !inicio(r).isAfter(start)
                    && inicio(r).plusMinutes(r.getInt("Duracion")).isAfter(start))
                motivo = "Ya tienes una reserva a esa hora";
        }
        if (motivo != null) {
            req.sendJson(new JSONObject().put("puedeReservar", false).put("mensaje", motivo));
            return;
        }
        JSONObject saldo = saldo(personId);
        req.sendJson(new JSONObject().put("puedeReservar", true).put("mensaje", "")
                .put("cantidadBonos", String.valueOf(saldo.getInt("Bonos")))
                .put("cantidadCredito", String.valueOf(CreditApi.balance(personId)))
                .put("permitirPagosPendientes", a.getBoolean("permitirPagosPendientes"))
                .put("permitirPagarPaypal", a.getBoolean("permitirPagarPaypal"))
                .put("permitirPagarTPV", a.getBoolean("permitirPagarTPV"))
                .put("permitirPagarBonos", a.getBoolean("permitirPagarBonos") && saldo.getInt("Bonos") > 0)
                .put("permitirPagarBonosCuota", saldo.getInt("SesionesCuota") > 0)
                .put("cantidadBonosCuota", String.valueOf(saldo.getInt("SesionesCuota")))
                .put("listaPrecios", a.getJSONArray("precios"))
                .put("listaArticulos", a.getJSONArray("articulos")));
    }

    /**
     * Pagos/GetPagoTPV for a reservation: ?tipoDePago&idInstalacion&idActividad&idPersona&idTipoCliente
     * &fechaHoraDeseada&duracion&IDZona&idArticulos(id|id)&importeTotal&secretKey. 5 free, 4 at reception,
     * 3 bonuses and 6 fee sessions book at once; 2 takes the credit; 0 card and 1 PayPal open a gateway
     * operation that books when paid. Without idActividad it is TPVActivity paying charge notes (CreditApi).
     */
    static void pago(Req req) throws Exception {
        req.requireKey();
        if (req.param("idActividad") == null) {
            CreditApi.payNotes(req, req.paramInt("idPersona", 0), req.param("notasDeCargo"), req.paramInt("idInstalacion", 0));
            return;
        }
        JSONObject a = actividad(req);
        int tipo = req.paramInt("tipoDePago", -1);
        int personId = req.paramInt("idPersona", 0);
        int idZona = req.paramInt("IDZona", 0);
        int minutes = req.paramInt("duracion", 0);
        LocalDateTime start = LocalDateTime.parse(req.param("fechaHoraDeseada"));
        JSONObject precio = null;
        JSONArray precios = a.getJSONArray("precios");
        for (int i = 0; i < precios.length(); i++)
            if (precios.getJSONObject(i).getInt("duracion") == minutes)
                precio = precios.getJSONObject(i);
        if (precio == null)
            throw Req.fail(404, "No price for " + minutes + " min");

        // The amount: the duration's price, its mandatory supplements and the extras asked for.
        List<String> pedidos = Arrays.asList(String.valueOf(req.param("idArticulos")).split("\\|"));
        double importe = precio.isNull("importe") ? 0 : Double.parseDouble(precio.getString("importe"));
        JSONArray extras = new JSONArray(a.getJSONArray("articulos").toString());
        if (!precio.isNull("listaSuplementos")) {
            JSONArray sup = precio.getJSONArray("listaSuplementos");
            for (int i = 0; i < sup.length(); i++)
                extras.put(new JSONObject().put("idArticulo", sup.getJSONObject(i).getInt("IDSuplemento"))
                        .put("importe", sup.getJSONObject(i).getString("Importe"))
                        .put("esObligatorio", sup.getJSONObject(i).getBoolean("Obligatorio")));
        }
        for (int i = 0; i < extras.length(); i++) {
            JSONObject e = extras.getJSONObject(i);
            if (e.getBoolean("esObligatorio") || pedidos.contains(String.valueOf(e.getInt("idArticulo"))))
                importe += Double.parseDouble(e.getString("importe"));
        }

        if (ocupada(a.getInt("idActividad"), idZona, start, minutes)) {
            req.sendJson("ReservaOcupada");
            return;
        }
        double pedido = Double.parseDouble(String.valueOf(req.param("importeTotal")).replace(',', '.'));
        if (Math.abs(pedido - importe) > 0.005 || (tipo == 5 && importe > 0)) {
            req.sendJson("ImporteIncorrecto");
            return;
        }
        if (tipo < 0 || tipo >= FORMAS_PAGO.length || (PERMISOS[tipo] != null && !a.getBoolean(PERMISOS[tipo]))) {
            req.sendJson(new JSONObject().put("reservaRealizada", false).put("mensaje", "El centro no admite esa forma de pago para esta actividad"));
            return;
        }

        String descripcion = descripcion(a, idZona, start);
        JSONObject saldo = saldo(personId);
        int sesiones = 0;
        if (tipo == 3 || tipo == 6) {
            String clave = tipo == 3 ? "Bonos" : "SesionesCuota";
            sesiones = Integer.parseInt(precio.getString(tipo == 3 ? "sesiones" : "sesionesCuota"));
            if (saldo.getInt(clave) < sesiones) {
                req.sendJson(new JSONObject().put("reservaRealizada", false).put("mensaje", "No tienes sesiones suficientes"));
                return;
            }
            saldo.put(clave, saldo.getInt(clave) - sesiones);
        }
        if (tipo == 2) {
            if (CreditApi.balance(personId) < importe) {
                req.sendJson("CreditoInsuficiente");
                return;
            }
            CreditApi.addMovement(personId, "Reserva " + descripcion, -importe);
        }

        JSONObject reserva = new JSONObject().put("IdPersona", personId).put("idActividad", a.getInt("idActividad"))
                .put("IDZona", idZona).put("FechaHora", start.format(ISO)).put("Duracion", minutes)
                .put("Importe", String.format(Locale.ROOT, "%.2f", importe)).put("TipoDePago", tipo)
                .put("Sesiones", sesiones);
        if (tipo == 0 || tipo == 1) {
            JSONObject tpv = PaymentGateway.open(tipo == 0 ? CreditApi.tpvType(req.paramInt("idInstalacion", 0)) : 0,
                    importe, () -> reservar(reserva));
            if (tipo == 1)
                tpv.put("DS_MERCHANT_MERCHANTCODE", "paypal-" + personId);
            req.sendJson(tpv);
            return;
        }
        reservar(reserva);
        req.sendJson(new JSONObject().put("reservaRealizada", true).put("mensaje", descripcion));
    }

    private static void reservar(JSONObject reserva) throws Exception {
        JSONArray all = data().getJSONArray("Reservas");
        int id = 0;
        for (int i = 0; i < all.length(); i++)
            id = Math.max(id, all.getJSONObject(i).getInt("IdReserva"));
        all.put(reserva.put("IdReserva", id + 1));
    }

    /** POST idInstalacion&idReserva&idPersona&secretKey: removes the person's reservation, giving back credit or sessions. */
    static void anular(Req req) throws Exception {
        req.requireKey();
        int id = req.paramInt("idReserva", 0);
        JSONArray all = data().getJSONArray("Reservas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt("IdReserva") == id && r.getInt("IdPersona") == req.paramInt("idPersona", 0)
                    && inicio(r).isAfter(LocalDateTime.now())) {
                all.remove(i);
                JSONObject saldo = saldo(r.getInt("IdPersona"));
                int tipo = r.getInt("TipoDePago");
                JSONObject a = find("Actividades", "idActividad", r.getInt("idActividad"));
                if (tipo == 2)
                    CreditApi.addMovement(r.getInt("IdPersona"), "Anulación reserva " + descripcion(a, r.getInt("IDZona"), inicio(r)),
                            Double.parseDouble(r.getString("Importe")));
                else if (tipo == 3 || tipo == 6)
                    saldo.put(tipo == 3 ? "Bonos" : "SesionesCuota", saldo.getInt(tipo == 3 ? "Bonos" : "SesionesCuota") + r.getInt("Sesiones"));
                req.sendJson(new JSONObject().put("reservaRealizada", true)
                        .put("mensaje", a.getString("nombre") + ", el " + inicio(r).format(TEXT)));
                return;
            }
        }
        req.sendJson(new JSONObject().put("reservaRealizada", false).put("mensaje", "No se ha encontrado la reserva"));
    }
}
