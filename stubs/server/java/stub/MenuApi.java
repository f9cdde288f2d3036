// Part of the stand-in for the sports centres' web service API (see StubServer): the main menu of
// a centre (RecuperarDatosApp/GetRecuperarMenu), the push token registration of a device
// (Notificaciones/PostGuardarTokenApp) and the texts of push messages
// (Notificaciones/GetTextoNotificacionAppXID).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenuApi {
    private MenuApi() {}

    public static void register(StubServer.Routes routes) {
        routes.app("RecuperarDatosApp/GetRecuperarMenu", MenuApi::getRecuperarMenu);
        routes.app("Notificaciones/PostGuardarTokenApp", MenuApi::postGuardarTokenApp);
        routes.app("Notificaciones/GetTextoNotificacionAppXID", MenuApi::getTextoNotificacion);
    }

    /** ?idInstalacion&secretKey&menu&version -> the centre's options; a centre without a menu gives null. */
    static void getRecuperarMenu(Req req) throws Exception {
        req.requireKey();
        JSONObject menu = Store.find("menus", "IdInstalacion", req.paramInt("idInstalacion", 0));
        req.sendJson(menu == null ? null : menu.getJSONArray("Opciones"));
    }

    /**
     * Form idPersona, idInstalacion, token, plataforma, secretKey: keeps one record per device
     * token (a token already known moves to this person) and answers "OK".
     */
    static void postGuardarTokenApp(Req req) throws Exception {
        req.requireKey();
        String token = req.param("token");
        if (token == null || token.isEmpty())
            throw Req.fail(400, "No token");
        JSONArray tokens = Store.list("push_tokens");
        JSONObject record = null;
        for (int i = 0; i < tokens.length() && record == null; i++)
            if (tokens.getJSONObject(i).getString("Token").equals(token))
                record = tokens.getJSONObject(i);
        if (record == null) {
            record = new JSONObject();
            tokens.put(record);
        }
        record.put("Token", token);
        record.put("IdPersona", req.paramInt("idPersona", 0));
        record.put("IdInstalacion", req.paramInt("idInstalacion", 0));
        record.put("Plataforma", req.param("plataforma"));
        req.sendJson("OK");
    }

    /** ?idTexto&secretKey (general key) -> the message text as a JSON string; 404 for an unknown id. */
    static void getTextoNotificacion(Req req) throws Exception {
        req.requireKey();
        JSONObject text = Store.find("notifications", "IdTexto", req.paramInt("idTexto", 0));
        if (text == null)
            throw Req.fail(404, "No text " + req.param("idTexto"));
        req.sendJson(text.getString("Texto"));
    }
}
