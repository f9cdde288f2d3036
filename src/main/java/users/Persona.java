/*
 * Builds the logged-in person from a JSON object in a single constructor pass. "IdPersona" is
 * required; every other key is read only when it is present and not null, so absent data leaves
 * the Java default (null, or 0 for numbers). Nested "TipoCliente" and "DireccionDetallada" objects
 * are handed to their own constructors. After construction the object is a plain holder whose
 * setters let the account screen overwrite edited values.
 */
package users;

import org.json.JSONException;
import org.json.JSONObject;

import model.Address2;

/**
 * The logged-in person, read from "Persona" of the login reply. Text fields absent or null in the
 * JSON stay null; the three consent flags are kept as the text "true" or "false", as the account
 * screen compares and posts them.
 */
public class Persona {
    /**
     * Required: getInt throws JSONException when "IdPersona" is absent or not a number, and that
     * aborts the whole parse.
     */
    public int id;
    public String nombre;
    public String apellidos;
    public String email;
    public String telefono;
    public String movil;
    public String dni;
    public String nick;
    public String sexo;
    /**
     * "yyyy-MM-ddTHH:mm:ss", the form the account screen cuts apart.
     */
    public String fechaNacimiento;
    public String direccion;
    public String codigoPostal;
    public String localidad;
    public String provincia;
    /**
     * Stays 0 when "NumeroProvincia" is absent or null, so a stored 0 cannot be told apart from a
     * missing province number.
     */
    public int numeroProvincia;
    public String cuentaBancaria;
    /**
     * Holds "true", "false" or null; String.valueOf turns the JSON boolean into text, so true
     * becomes "true".
     */
    public String lopd;
    public String permitirCompartirEnRedesSociales;
    public String permitirCompartirDatosATerceros;
    /**
     * Taken from "IdInstalacion"; it is 0 when that key is absent or null.
     */
    public int installationId;
    /**
     * Null when "TipoCliente" is absent or null, so callers must check it before reading its id.
     */
    public TipoCliente tipoCliente;
    public Address2 direccionDetallada;

    /**
     * Keeps only the "Id" of the client type object; any other keys in it are ignored.
     */
    public static class TipoCliente {
        public int id;

        /**
         * Throws JSONException when "Id" is missing, which also fails the enclosing Persona
         * constructor.
         */
        public TipoCliente(JSONObject json) throws JSONException {
            id = json.getInt("Id");
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Every optional read is guarded by isNull, which in org.json is true both for a missing key
     * and for a JSON null. For {"IdPersona":5,"Nombre":null} the result has id 5, nombre null and
     * numeroProvincia 0. A present key with the wrong type still throws, because the guard checks
     * only for null.
     */
    public Persona(JSONObject json) throws JSONException {
        id = json.getInt("IdPersona");
        if (!json.isNull("Nombre"))
            nombre = json.getString("Nombre");
        if (!json.isNull("Apellidos"))
            apellidos = json.getString("Apellidos");
        if (!json.isNull("Email"))
            email = json.getString("Email");
        if (!json.isNull("Telefono"))
            telefono = json.getString("Telefono");
        if (!json.isNull("Movil"))
            movil = json.getString("Movil");
        if (!json.isNull("Dni"))
            dni = json.getString("Dni");
        if (!json.isNull("Nick"))
            nick = json.getString("Nick");
        if (!json.isNull("Sexo"))
            sexo = json.getString("Sexo");
        if (!json.isNull("FechaNacimiento"))
            fechaNacimiento = json.getString("FechaNacimiento");
        if (!json.isNull("Direccion"))
            direccion = json.getString("Direccion");
        if (!json.isNull("CodigoPostal"))
            codigoPostal = json.getString("CodigoPostal");
        if (!json.isNull("Localidad"))
            localidad = json.getString("Localidad");
        if (!json.isNull("Provincia"))
            provincia = json.getString("Provincia");
        if (!json.isNull("NumeroProvincia"))
            numeroProvincia = json.getInt("NumeroProvincia");
        if (!json.isNull("CuentaBancaria"))
            cuentaBancaria = json.getString("CuentaBancaria");
        // getBoolean accepts a JSON boolean or the text "true"/"false". Any other value throws
        // JSONException before the later keys are read.
        if (!json.isNull("Lopd"))
            lopd = String.valueOf(json.getBoolean("Lopd"));
        if (!json.isNull("PermitirCompartirEnRedesSociales"))
            permitirCompartirEnRedesSociales = String.valueOf(json.getBoolean("PermitirCompartirEnRedesSociales"));
        if (!json.isNull("PermitirCompartirDatosATerceros"))
            permitirCompartirDatosATerceros = String.valueOf(json.getBoolean("PermitirCompartirDatosATerceros"));
        if (!json.isNull("IdInstalacion"))
            installationId = json.getInt("IdInstalacion");
        // The nested object must itself contain "Id"; otherwise the whole person fails to parse.
        if (!json.isNull("TipoCliente"))
            tipoCliente = new TipoCliente(json.getJSONObject("TipoCliente"));
        // Address2 is built from the nested object only when it is present and not null; otherwise
        // direccionDetallada stays null.
        if (!json.isNull("DireccionDetallada"))
            direccionDetallada = new Address2(json.getJSONObject("DireccionDetallada"));
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getMovil() {
        return movil;
    }

    public void setMovil(String movil) {
        this.movil = movil;
    }

    public String getDni() {
        return dni;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    /**
     * Returns the text exactly as received, not a parsed date.
     */
    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public int getNumeroProvincia() {
        return numeroProvincia;
    }

    public String getCuentaBancaria() {
        return cuentaBancaria;
    }

    public void setCuentaBancaria(String cuentaBancaria) {
        this.cuentaBancaria = cuentaBancaria;
    }

    public String getLopd() {
        return lopd;
    }

    /**
     * Takes the text form, so a caller holding a boolean must convert it with String.valueOf to
     * match what the constructor stores.
     */
    public void setLopd(String lopd) {
        this.lopd = lopd;
    }

    public String getPermitirCompartirEnRedesSociales() {
        return permitirCompartirEnRedesSociales;
    }

    public void setPermitirCompartirEnRedesSociales(String permitirCompartirEnRedesSociales) {
        this.permitirCompartirEnRedesSociales = permitirCompartirEnRedesSociales;
    }

    public String getPermitirCompartirDatosATerceros() {
        return permitirCompartirDatosATerceros;
    }

    public void setPermitirCompartirDatosATerceros(String permitirCompartirDatosATerceros) {
        this.permitirCompartirDatosATerceros = permitirCompartirDatosATerceros;
    }

    public TipoCliente getTipoCliente() {
        return tipoCliente;
    }

    public Address2 getDireccionDetallada() {
        return direccionDetallada;
    }

    public void setDireccionDetallada(Address2 direccionDetallada) {
        this.direccionDetallada = direccionDetallada;
    }
}
