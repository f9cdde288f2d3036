// Part of the stand-in for the sports centres' web service API (see StubServer): the login
// controller, WebServiceApp/login/GetPersonaXEmailPassword, checking email and password against
// the seeded people.
package stub;

import org.json.JSONObject;

public final class LoginApi {
    private LoginApi() {}

    public static void register(StubServer.Routes routes) {
        routes.app("login/GetPersonaXEmailPassword", LoginApi::getPersonaXEmailPassword);
    }

    /**
     * POST form idInstalacion&email&password&secretKey[&idCadena]; email and password are read from
     * the form body only. With idCadena the person may belong to any installation of that chain;
     * without it, to idInstalacion.
     */
    static void getPersonaXEmailPassword(Req req) throws Exception {
        req.requireKey();
        int installationId = req.paramInt("idInstalacion", 0);
        int chainId = req.paramInt("idCadena", 0);
        JSONObject person = Store.personByEmail(req.form("email"));

        JSONObject reply = new JSONObject();
        if (person == null || !person.optString("Password").equals(req.form("password"))) {
            reply.put("PuedeAcceder", false);
            reply.put("Mensaje", "El email o la contraseña no son correctos.");
        } else if (!belongs(person.optInt("IdInstalacion"), installationId, chainId)) {
            reply.put("PuedeAcceder", false);
            reply.put("Mensaje", chainId > 0 ? "El usuario no pertenece a ningún centro de la cadena."
                    : "El usuario no pertenece a este centro.");
        } else {
            reply.put("PuedeAcceder", true);
            reply.put("Mensaje", "");
            reply.put("Persona", Store.personaJson(person));
        }
        req.sendJson(reply);
    }

    private static boolean belongs(int personInstallation, int installationId, int chainId) {
        if (chainId > 0) {
            JSONObject chain = Store.chain(chainId);
            return chain != null && Store.chainHolds(chain, personInstallation);
        }
        return personInstallation == installationId;
    }
}
