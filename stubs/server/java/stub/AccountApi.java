// Part of the stand-in for the sports centres' web service API (see StubServer): the "MiCuenta"
// controller, the account screen's edit rules per centre (seeded in data/account.json) and the
// update of a person's data, which a later login returns.
package stub;

import org.json.JSONObject;

public final class AccountApi {
    private AccountApi() {}

    /** Form field of PostActualizarPersona -> key of the person's record. */
    private static final String[][] FIELDS = {
            {"DNI", "Dni"}, {"Nombre", "Nombre"}, {"Apellidos", "Apellidos"}, {"Nick", "Nick"},
            {"Sexo", "Sexo"}, {"Direccion", "Direccion"}, {"Localidad", "Localidad"},
            {"CP", "CodigoPostal"}, {"Provincia", "Provincia"}, {"Movil", "Movil"},
            {"Telefono", "Telefono"}, {"Email", "Email"}, {"Banco", "CuentaBancaria"},
            {"Contrasena", "Password"}};
    /** Form field -> key inside the record's "DireccionDetallada". */
    private static final String[][] ADDRESS_FIELDS = {
            {"DireccionTipoDeVia", "TipoVia"}, {"DireccionNombreVia", "NombreVia"},
            {"DireccionNumero", "Numero"}, {"DireccionPiso", "Piso"}, {"DireccionPuerta", "Puerta"},
            {"DireccionBloque", "Bloque"}, {"DireccionEscalera", "Escalera"}};
    /** Form field ("true"/"false") -> boolean key of the record. */
    private static final String[][] FLAGS = {
            {"PermitirNotificacionesComercialesLOPD", "Lopd"},
            {"PermitirCompartirEnRedesSociales", "PermitirCompartirEnRedesSociales"},
            {"PermitirCompartirDatosATerceros", "PermitirCompartirDatosATerceros"}};

    public static void register(StubServer.Routes routes) {
        routes.app("MiCuenta/GetConfiguracionWeb", AccountApi::getConfiguracionWeb);
        routes.app("MiCuenta/PostActualizarPersona", AccountApi::postActualizarPersona);
    }

    /** ?idInstalacion&sha: the centre's rules, {"EditarDni":bool, ..., "UsarGeolocQR":bool}. */
    static void getConfiguracionWeb(Req req) throws Exception {
        req.requireKey("sha");
        JSONObject rules = Store.object("account").getJSONObject("ConfiguracionWeb")
                .optJSONObject(String.valueOf(req.paramInt("idInstalacion", 0)));
        if (rules == null)
            throw Req.fail(404, "No account rules for this installation");
        req.sendJson(rules);
    }

    /**
     * ?secretKey&idInstalacion, form body idPersona plus the changed fields (the birth date as
     * FechaDeNacimiento "dd-MM-yyyy"). The Enviar*Comerciales fields repeat the LOPD choice, which
     * the person's record keeps once, as "Lopd". Answers the JSON string "OK".
     */
    static void postActualizarPersona(Req req) throws Exception {
        req.requireKey();
        JSONObject person = Store.person(req.paramInt("idPersona", 0));
        if (person == null || person.optInt("IdInstalacion") != req.paramInt("idInstalacion", 0))
            throw Req.fail(404, "No such person in this installation");

        for (String[] f : FIELDS)
            if (req.form(f[0]) != null)
                person.put(f[1], req.form(f[0]));
        for (String[] f : ADDRESS_FIELDS)
            if (req.form(f[0]) != null) {
                if (person.isNull("DireccionDetallada"))
                    person.put("DireccionDetallada", new JSONObject());
                person.getJSONObject("DireccionDetallada").put(f[1], req.form(f[0]));
            }
        for (String[] f : FLAGS)
            if (req.form(f[0]) != null)
                person.put(f[1], Boolean.parseBoolean(req.form(f[0])));
        String fecha = req.form("FechaDeNacimiento");
        if (fecha != null) {
            if (!fecha.matches("\\d{2}-\\d{2}-\\d{4}"))
                throw Req.fail(400, "FechaDeNacimiento is not dd-MM-yyyy: " + fecha);
            person.put("FechaNacimiento", fecha.substring(6) + "-" + fecha.substring(3, 5) + "-" + fecha.substring(0, 2) + "T00:00:00");
        }
        req.sendJson("OK");
    }
}
