// Part of the stand-in for the sports centres' web service API (see StubServer): the group classes
// controller, the public timetable of the coming days (ActividadesColectivas/
// GetRecuperarClasesColectivasPublica, from the weekly timetable in classes.json) and the seat
// grid of a class (ActividadesColectivas/GetPlazasClaseColectiva, from class_zones.json and the
// booked seats in class_seat_bookings.json).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public final class ClassesApi {
    /** How many days, from today, the timetable lists. */
    static final int DAYS = 7;

    private ClassesApi() {}

    public static void register(StubServer.Routes routes) {
        routes.app("ActividadesColectivas/GetRecuperarClasesColectivasPublica", ClassesApi::getClases);
        routes.app("ActividadesColectivas/GetPlazasClaseColectiva", ClassesApi::getPlazas);
    }

    /**
     * ?idInstalacion&secretKey -> [{"fecha":"dd-MM-yyyy","clases":[...]}], one entry for each of
     * the DAYS days from today (a day without classes has none); [] for a centre without classes.
     */
    static void getClases(Req req) throws Exception {
        req.requireKey();
        int installationId = req.paramInt("idInstalacion", 0);
        JSONArray timetable = Store.list("classes");
        JSONArray reply = new JSONArray();
        boolean any = false;
        LocalDate today = LocalDate.now();
        for (int d = 0; d < DAYS; d++) {
            LocalDate date = today.plusDays(d);
            JSONArray clases = new JSONArray();
            for (int i = 0; i < timetable.length(); i++) {
                JSONObject c = timetable.getJSONObject(i);
                if (c.getInt("IdInstalacion") != installationId || c.getInt("DiaSemana") != date.getDayOfWeek().getValue())
                    continue;
                JSONObject clase = new JSONObject();
                clase.put("Id", c.getInt("IdClaseColectiva"));
                clase.put("Nombre", c.getString("Nombre"));
                clase.put("HoraInicio", c.getString("HoraInicio"));
                clase.put("HoraFin", c.getString("HoraFin"));
                clase.put("color", (int) (0xFF000000L | Long.parseLong(c.getString("Color").substring(1), 16)));
                clase.put("Zona", c.getInt("IdZona"));
                clase.put("idImagen", 0);
                clase.put("FechaModificacionImagen", "");
                clase.put("TieneImagen", false);
                clases.put(clase);
                any = true;
            }
            JSONObject day = new JSONObject();
            day.put("fecha", date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
            day.put("clases", clases);
            reply.put(day);
        }
        req.sendJson(any ? reply : new JSONArray());
    }

    /**
     * ?idZona&idClaseColectiva&idInstalacion&secretKey&version -> {"filas","columnas","listaPlazas":
     * [{"IdPlaza","Nombre","Fila","Columna","Reservada"}]}: the zone's seats numbered row by row,
     * skipping its empty cells ("Huecos"), id = zone id * 100 + number; null for a zone that is not
     * the centre's.
     */
    static void getPlazas(Req req) throws Exception {
        req.requireKey();
        JSONObject zone = Store.find("class_zones", "IdZona", req.paramInt("idZona", 0));
        if (zone == null || zone.getInt("IdInstalacion") != req.paramInt("idInstalacion", 0)) {
            req.sendJson(null);
            return;
        }
        int classId = req.paramInt("idClaseColectiva", 0);
        int filas = zone.getInt("Filas");
        int columnas = zone.getInt("Columnas");
        JSONArray plazas = new JSONArray();
        int number = 0;
        for (int f = 0; f < filas; f++) {
            for (int c = 0; c < columnas; c++) {
                if (isHole(zone.getJSONArray("Huecos"), f, c))
                    continue;
                number++;
                int id = zone.getInt("IdZona") * 100 + number;
                JSONObject plaza = new JSONObject();
                plaza.put("IdPlaza", id);
                plaza.put("Nombre", String.valueOf(number));
                plaza.put("Fila", f);
                plaza.put("Columna", c);
                plaza.put("Reservada", isBooked(classId, id));
                plazas.put(plaza);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("filas", filas);
        reply.put("columnas", columnas);
        reply.put("listaPlazas", plazas);
        req.sendJson(reply);
    }

    private static boolean isHole(JSONArray holes, int fila, int columna) throws Exception {
        for (int i = 0; i < holes.length(); i++)
            if (holes.getJSONArray(i).getInt(0) == fila && holes.getJSONArray(i).getInt(1) == columna)
                return true;
        return false;
    }

    private static boolean isBooked(int classId, int plazaId) throws Exception {
        JSONArray bookings = Store.list("class_seat_bookings");
        for (int i = 0; i < bookings.length(); i++)
            if (bookings.getJSONObject(i).getInt("IdClaseColectiva") == classId
                    && bookings.getJSONObject(i).getInt("IdPlaza") == plazaId)
                return true;
        return false;
    }
}
