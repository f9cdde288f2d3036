package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The centre's rules for the account screen (MiCuenta/GetConfiguracionWeb): which personal data
 * the member may edit and which consent questions are shown. The same reply carries
 * "UsarGeolocQR", which the QR screen reads on its own.
 */
public class WebConfig {
    public boolean editarDni;
    public boolean editarNombre;
    public boolean editarApellidos;
    public boolean editarNick;
    public boolean editarSexo;
    public boolean editarFecha;
    public boolean editarDireccion;
    public boolean editarLocalidad;
    public boolean editarCodigoPostal;
    public boolean editarProvincia;
    public boolean editarMovil;
    public boolean editarTelefono;
    public boolean editarEmail;
    public boolean editarBanco;
    public boolean editarContrasena;
    public boolean mostrarLopd;
    public boolean mostrarDatosTerceros;
    public boolean mostrarPermitirImg;

    /**
     * Reads the reply; a missing or non-boolean key throws.
     */
    public void parse(String json) throws JSONException {
        JSONObject jso = new JSONObject(json);
        editarDni = jso.getBoolean("EditarDni");
        editarNombre = jso.getBoolean("EditarNombre");
        editarApellidos = jso.getBoolean("EditarApellidos");
        editarNick = jso.getBoolean("EditarNick");
        editarSexo = jso.getBoolean("EditarSexo");
        editarFecha = jso.getBoolean("EditarFechaNacimiento");
        editarDireccion = jso.getBoolean("EditarDireccion");
        editarLocalidad = jso.getBoolean("EditarLocalidad");
        editarCodigoPostal = jso.getBoolean("EditarCodigoPostal");
        editarProvincia = jso.getBoolean("EditarProvincia");
        editarMovil = jso.getBoolean("EditarMovil");
        editarTelefono = jso.getBoolean("EditarTelefono");
        editarEmail = jso.getBoolean("EditarEmail");
        editarBanco = jso.getBoolean("EditarCuentaBancaria");
        editarContrasena = jso.getBoolean("EditarContrasena");
        mostrarLopd = jso.getBoolean("MostrarLopd");
        mostrarDatosTerceros = jso.getBoolean("MostrarPermitirCompartirDatosATerceros");
        mostrarPermitirImg = jso.getBoolean("MostrarPermitirCompartirEnRedesSociales");
    }
}
