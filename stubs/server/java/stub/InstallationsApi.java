// Part of the stand-in for the sports centres' web service API (see StubServer): the
// installations service, /api/installations/bychain (the centres of a chain), and the
// InstalacionesApp controller: the centres that have the app, a centre's (or chain's) app
// configuration with its labels, registration URLs and images (plain placeholders), plus the
// registration web pages those URLs open.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class InstallationsApi {
    private InstallationsApi() {}

    public static void register(StubServer.Routes routes) {
        routes.api("installations/bychain", InstallationsApi::byChain);
        routes.app("InstalacionesApp/GetInstalacionesApp", InstallationsApi::getInstalacionesApp);
        routes.app("InstalacionesApp/GetConfiguracionInstalacionApp", InstallationsApi::getConfiguracionInstalacionApp);
        routes.app("InstalacionesApp/GetUrlsRegistroApp", InstallationsApi::getUrlsRegistroApp);
        routes.app("InstalacionesApp/GetImagenApp", InstallationsApi::getImagenApp);
        routes.add("/Web/{pagina}", InstallationsApi::webPage);
    }

    /** ?chainid=N -> [{"idInstalacion","nomInstalacion","region"}]; an unknown chain gives []. */
    static void byChain(Req req) throws Exception {
        JSONObject chain = Store.chain(req.paramInt("chainid", 0));
        JSONArray reply = new JSONArray();
        JSONArray ids = chain == null ? new JSONArray() : chain.getJSONArray("Instalaciones");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject inst = Store.installation(ids.getInt(i));
            JSONObject item = new JSONObject();
            item.put("idInstalacion", inst.getInt("IdInstalacion"));
            item.put("nomInstalacion", inst.getString("Nombre"));
            item.put("region", inst.getString("Region"));
            reply.put(item);
        }
        req.sendJson(reply);
    }

    /**
     * ?secretKey[&codigoCadena][&versionApp][&demo] -> [{"IdInstalacion","Nombre","Codigo","Region",
     * "IdCadena"}]: the centres with the app, only those of the chain when codigoCadena is given.
     */
    static void getInstalacionesApp(Req req) throws Exception {
        req.requireKey();
        int chainId = req.paramInt("codigoCadena", 0);
        JSONObject chain = Store.chain(chainId);
        JSONArray all = Store.list("installations");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject inst = all.getJSONObject(i);
            int id = inst.getInt("IdInstalacion");
            if (!inst.optBoolean("App") || (chainId > 0 && (chain == null || !Store.chainHolds(chain, id))))
                continue;
            JSONObject item = new JSONObject();
            item.put("IdInstalacion", id);
            item.put("Nombre", inst.getString("Nombre"));
            item.put("Codigo", inst.getInt("Codigo"));
            item.put("Region", inst.getString("Region"));
            item.put("IdCadena", chainOf(id));
            reply.put(item);
        }
        req.sendJson(reply);
    }

    /**
     * ?versionConfiguracion&idInstalacion&secretKey (the general key, as the app signs it)
     * [&codigoCadena when idInstalacion is not positive] -> {"Code":200,"Configuracion":{...},
     * "Etiquetas":{"<screen>":{...}}} from data/appconfig.json, or {"Code":403} for a centre or chain
     * without the app.
     */
    static void getConfiguracionInstalacionApp(Req req) throws Exception {
        req.requireKey("secretKey", null);
        int id = req.paramInt("idInstalacion", 0);
        JSONObject inst = Store.installation(id);
        int chainId = id > 0 ? chainOf(id) : req.paramInt("codigoCadena", 0);
        JSONObject chain = Store.chain(chainId);
        JSONObject record = id > 0 ? Store.find("appconfig", "IdInstalacion", id) : Store.find("appconfig", "IdCadena", chainId);
        JSONObject reply = new JSONObject();
        if (record == null || (id > 0 && !inst.optBoolean("App"))) {
            reply.put("Code", 403);
            reply.put("Mensaje", "La instalación no tiene la App");
            req.sendJson(reply);
            return;
        }
        JSONObject config = new JSONObject(record.toString());
        JSONObject labels = (JSONObject) config.remove("Etiquetas");
        String query = id > 0 ? "idInstalacion=" + id : "idCadena=" + chainId;
        config.put("IdInstalacion", id > 0 ? id : -1);
        config.put("NombreCentro", id > 0 ? inst.getString("Nombre") : chain.getString("Nombre"));
        config.put("IdCadena", chainId);
        config.put("EsCadena", chain != null);
        config.put("UrlApi", host(req));
        config.put("UrlDarDeAlta", "https://" + host(req) + "/Web/Alta?" + query);
        config.put("UrlRecordarContrasena", "https://" + host(req) + "/Web/RecordarContrasena?" + query);
        reply.put("Code", 200);
        reply.put("Configuracion", config);
        reply.put("Etiquetas", labels);
        req.sendJson(reply);
    }

    /** ?idInstalacion&secretKey -> {"URL_DarDeAlta","URL_RecordarCotnraseña"} (the keys the app reads). */
    static void getUrlsRegistroApp(Req req) throws Exception {
        req.requireKey();
        int id = req.paramInt("idInstalacion", 0);
        if (Store.installation(id) == null)
            throw Req.fail(404, "No installation " + id);
        JSONObject reply = new JSONObject();
        reply.put("URL_DarDeAlta", "https://" + host(req) + "/Web/Alta?idInstalacion=" + id);
        reply.put("URL_RecordarCotnraseña", "https://" + host(req) + "/Web/RecordarContrasena?idInstalacion=" + id);
        req.sendJson(reply);
    }

    /**
     * ?idInstalacion&secretKey&nombre=<file>.png -> a plain PNG: light grey for a "*Background.png",
     * so what is drawn on it stands out, else the centre's primary colour.
     */
    static void getImagenApp(Req req) throws Exception {
        req.requireKey();
        String name = req.param("nombre");
        if (name == null || !name.endsWith(".png"))
            throw Req.fail(404, "No image " + name);
        int id = req.paramInt("idInstalacion", 0);
        JSONObject record = Store.find("appconfig", "IdInstalacion", id);
        String color = record == null ? "#9E9E9E" : record.optString("ColorPrimario", "#9E9E9E");
        if (name.endsWith("Background.png"))
            color = "#F5F5F5";
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        req.sendBytes(200, "image/png", out.toByteArray());
    }

    /** /Web/Alta or /Web/RecordarContrasena?idInstalacion|idCadena: the page the app's WebView opens. */
    static void webPage(Req req) throws Exception {
        JSONObject where = req.param("idCadena") != null ? Store.chain(req.paramInt("idCadena", 0))
                : Store.installation(req.paramInt("idInstalacion", 0));
        if (where == null)
            throw Req.fail(404, "No centre");
        String title = req.pathParam("pagina").equalsIgnoreCase("Alta") ? "Alta" : "Recordar contraseña";
        req.sendText(200, "text/html; charset=utf-8", "<html><body><h1>" + title + "</h1><p>" + where.getString("Nombre") + "</p></body></html>");
    }

    /** The chain holding the installation, or -1. */
    private static int chainOf(int installationId) throws Exception {
        JSONArray chains = Store.list("chains");
        for (int i = 0; i < chains.length(); i++)
            if (Store.chainHolds(chains.getJSONObject(i), installationId))
                return chains.getJSONObject(i).getInt("IdCadena");
        return -1;
    }

    private static String host(Req req) {
        return req.exchange.getRequestHeaders().getFirst("Host");
    }
}
