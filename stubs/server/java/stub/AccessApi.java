// Part of the stand-in for the sports centres' web service API (see StubServer): the access
// service under /api/access: a member's QR tickets, the QR images (PNG made with the zxing
// library, base64 in "result"), the geolocation check for the personal QR and the last access.
// Seeded in data/access.json; days are counted from today.
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;

import javax.imageio.ImageIO;

public final class AccessApi {
    private static final String[][] SECTIONS = {{"cuota", "cuotasQR"}, {"bono", "bonosQR"}, {"reserva", "reservasQR"}};

    private AccessApi() {}

    public static void register(StubServer.Routes routes) {
        routes.api("access/qrcode/byid", AccessApi::byId);
        routes.api("access/qrcode/bytype", AccessApi::byType);
        routes.api("access/qrcode", AccessApi::personalQr);
        routes.api("access/last", AccessApi::last);
    }

    /** ?installationid&personid: {"result":{"mostrarQRPersonal", "cuotasQR", "bonosQR", "reservasQR"}}. */
    static void byId(Req req) throws Exception {
        int personId = member(req);
        JSONObject result = new JSONObject();
        JSONObject settings = find(access().getJSONArray("Personas"), "IdPersona", personId);
        result.put("mostrarQRPersonal", settings.optBoolean("MostrarQRPersonal"));
        for (String[] section : SECTIONS)
            result.put(section[1], new JSONArray());
        JSONArray tickets = access().getJSONArray("Entradas");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject t = tickets.getJSONObject(i);
            if (t.getInt("IdPersona") != personId)
                continue;
            JSONObject ticket = new JSONObject();
            for (String key : new String[]{"Tipo", "Id", "IdPersona", "Nombre", "Sesiones"})
                ticket.put(key, t.get(key));
            ticket.put("Fecha", day(t.getInt("DiasHastaFecha")));
            for (String[] section : SECTIONS)
                if (section[0].equals(t.getString("Tipo")))
                    result.getJSONArray(section[1]).put(ticket);
        }
        req.sendJson(new JSONObject().put("result", result));
    }

    /** POST of a ticket's JSON (as byid listed it): {"result": QR PNG of that ticket}; 404 for an unknown ticket. */
    static void byType(Req req) throws Exception {
        JSONObject asked = req.json();
        JSONArray tickets = access().getJSONArray("Entradas");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject t = tickets.getJSONObject(i);
            if (t.getString("Tipo").equals(asked.optString("Tipo")) && t.getInt("Id") == asked.optInt("Id")
                    && t.getInt("IdPersona") == asked.optInt("IdPersona")) {
                req.sendJson(new JSONObject().put("result", qrPng("GAIA-" + t.getString("Tipo") + "-" + t.getInt("Id"))));
                return;
            }
        }
        throw Req.fail(404, "No such ticket");
    }

    /**
     * ?installationid&personid[&longitude&latitude&restricted]: {"result": the person's QR PNG}; with
     * restricted=true and a position farther from the centre than its radius, {"result":"","message"}.
     */
    static void personalQr(Req req) throws Exception {
        int personId = member(req);
        int installationId = req.paramInt("installationid", 0);
        JSONObject reply = new JSONObject();
        if ("true".equals(req.param("restricted"))) {
            JSONObject centre = find(access().getJSONArray("Centros"), "IdInstalacion", installationId);
            double metres = distance(centre.getDouble("Latitud"), centre.getDouble("Longitud"),
                    number(req, "latitude"), number(req, "longitude"));
            if (metres > centre.getDouble("RadioMetros")) {
                reply.put("result", "");
                reply.put("message", "Estás a " + Math.round(metres / 1000) + " km del centro: acércate para ver tu QR.");
                req.sendJson(reply);
                return;
            }
        }
        req.sendJson(reply.put("result", qrPng("GAIA-persona-" + installationId + "-" + personId)));
    }

    /** ?installationid&personid: {"code":10,"result":{"fecha","hora","mensaje"}} for the latest access, {"code":80} when none. */
    static void last(Req req) throws Exception {
        int personId = member(req);
        int installationId = req.paramInt("installationid", 0);
        JSONObject latest = null;
        JSONArray accesses = access().getJSONArray("Accesos");
        for (int i = 0; i < accesses.length(); i++) {
            JSONObject a = accesses.getJSONObject(i);
            if (a.getInt("IdPersona") != personId || a.getInt("IdInstalacion") != installationId)
                continue;
            if (latest == null || a.getInt("DiasAtras") < latest.getInt("DiasAtras")
                    || (a.getInt("DiasAtras") == latest.getInt("DiasAtras") && a.getString("Hora").compareTo(latest.getString("Hora")) > 0))
                latest = a;
        }
        JSONObject reply = new JSONObject();
        if (latest == null) {
            reply.put("code", 80);
            reply.put("message", "No hay accesos registrados");
        } else {
            reply.put("code", 10);
            reply.put("result", new JSONObject().put("fecha", day(-latest.getInt("DiasAtras")))
                    .put("hora", latest.getString("Hora")).put("mensaje", latest.getString("Mensaje")));
        }
        req.sendJson(reply);
    }

    private static JSONObject access() {
        return Store.object("access");
    }

    /** The personid of a person who belongs to installationid; 404 otherwise. */
    private static int member(Req req) {
        int personId = req.paramInt("personid", 0);
        JSONObject person = Store.person(personId);
        if (person == null || person.optInt("IdInstalacion") != req.paramInt("installationid", 0))
            throw Req.fail(404, "No such person at this installation");
        return personId;
    }

    /** The record whose int field key equals id; 404 when none. */
    private static JSONObject find(JSONArray records, String key, int id) {
        for (int i = 0; i < records.length(); i++)
            if (records.optJSONObject(i).optInt(key) == id)
                return records.optJSONObject(i);
        throw Req.fail(404, "No record with " + key + " " + id);
    }

    private static double number(Req req, String name) {
        try {
            return Double.parseDouble(req.param(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw Req.fail(400, name + " is no number");
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Today plus offset days, dd/MM/yyyy. */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
