// Part of the stand-in for the sports centres' web service API (see StubServer): the
// installations service, /api/installations/bychain (the centres of a chain).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstallationsApi {
    private InstallationsApi() {}

    public static void register(StubServer.Routes routes) {
        routes.api("installations/bychain", InstallationsApi::byChain);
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
}
