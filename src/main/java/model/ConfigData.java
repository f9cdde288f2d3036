/*
 * Holds the configuration in private fields with defaults. loadFromJson fills them from the server
 * reply or from saved text, and toJson writes them back as text that refresh can restore.
 * loadFromJson overwrites only the keys present, so a reload layers over what the object already
 * holds. The constructor starts from the API host of AppConfig.configuration. refresh needs
 * setContext to have been called first. Colours are kept as ARGB ints and written as "#AARRGGBB"
 * text.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;

/**
 * A centre's app configuration: "Configuracion" of InstalacionesApp/GetConfiguracionInstalacionApp,
 * saved as toJson() text under "DatosConfiguracion" in the "AppPrefs" preferences.
 * <p>
 * Keys: "VersionConfiguracion" (text) and "IdInstalacion" (int) must be there; optional are
 * "NombreCentro", "UrlApi", "IdCadena" (int), "EsCadena", "EsPasaporte", "EsAppDedicada",
 * "PermitirReservasVacias" (booleans), "UrlDarDeAlta", "UrlRecordarContrasena", "TituloCreditos",
 * "TituloCompartir" (texts), "TipoTPV" (int, -1 or less = Redsys) and the colours "ColorPrimario",
 * "ColorTextoPrimario", "ColorSecundario", "ColorAcento", "ColorTexto", "ColorFondo",
 * "ColorTextoNavegacion", "ColorFondoFiltro", "ColorIcono" as "#RRGGBB" or "#AARRGGBB" text.
 * A missing optional key keeps the default.
 */
public class ConfigData {
    /**
     * Application context for refresh(); ToolbarActivity sets it when a screen is created.
     */
    private static Context appContext;

    /**
     * These defaults hold until loadFromJson runs: version "0", no installation (-1) and no chain
     * (-1).
     */
    private String configVersion = "0";
    private String apiUrl;
    private int installationId = -1;
    /**
     * Holds "IdCadena". The separate flag "EsCadena" goes into isCadena.
     */
    private int cadena = -1;
    private boolean isCadena;
    private boolean isPassport;
    private boolean isDedicatedApp;
    private boolean allowsEmptyReservas;
    private String centerName;
    private String signUpUrl;
    private String forgotPasswordUrl;
    private String creditosTitle;
    private String shareTitle;
    private int tpvType = 0;
    private int primaryColor = Color.parseColor("#1565C0");
    private int primaryTextColor = Color.WHITE;
    private int secondaryColor = Color.WHITE;
    private int accentColor = Color.parseColor("#FF6F00");
    private int textColor = Color.parseColor("#212121");
    private int backgroundColor = Color.WHITE;
    private int navigationTextColor = Color.WHITE;
    private int filterBackgroundColor = Color.parseColor("#CC000000");
    private int iconColor = Color.WHITE;

    /**
     * appContext is static, so one context serves every instance; refresh fails until it is set.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The API host is the one in use, which AppConfig.init takes from R.string.url_api when no
     * configuration is saved.
     */
    public ConfigData() {
        // With no configuration loaded yet, apiUrl stays null until loadFromJson reads "UrlApi".
        if (AppConfig.configuration != null)
            apiUrl = AppConfig.configuration.getApiUrl();
    }

    /**
     * Throws on a missing required key, a value of the wrong type or a colour that is not
     * "#RRGGBB"/"#AARRGGBB"; the object may then be partly filled.
     */
    public void loadFromJson(JSONObject json) throws JSONException {
        // The two required keys are read first, so a reply lacking either throws before any field
        // has changed.
        configVersion = json.getString("VersionConfiguracion");
        installationId = json.getInt("IdInstalacion");
        // isNull covers both a missing key and a JSON null, so either keeps the current value;
        // this is how the defaults survive a sparse reply.
        if (!json.isNull("NombreCentro"))
            centerName = json.getString("NombreCentro");
        if (!json.isNull("UrlApi"))
            apiUrl = json.getString("UrlApi");
        if (!json.isNull("IdCadena"))
            cadena = json.getInt("IdCadena");
        if (!json.isNull("EsCadena"))
            isCadena = json.getBoolean("EsCadena");
        if (!json.isNull("EsPasaporte"))
            isPassport = json.getBoolean("EsPasaporte");
        if (!json.isNull("EsAppDedicada"))
            isDedicatedApp = json.getBoolean("EsAppDedicada");
        if (!json.isNull("PermitirReservasVacias"))
            allowsEmptyReservas = json.getBoolean("PermitirReservasVacias");
        if (!json.isNull("UrlDarDeAlta"))
            signUpUrl = json.getString("UrlDarDeAlta");
        if (!json.isNull("UrlRecordarContrasena"))
            forgotPasswordUrl = json.getString("UrlRecordarContrasena");
        if (!json.isNull("TituloCreditos"))
            creditosTitle = json.getString("TituloCreditos");
        if (!json.isNull("TituloCompartir"))
            shareTitle = json.getString("TituloCompartir");
        if (!json.isNull("TipoTPV"))
            tpvType = json.getInt("TipoTPV");
        // Each colour falls back to its current value. An invalid colour stops the load, and the
        // colours read before it keep their new values.
        primaryColor = readColor(json, "ColorPrimario", primaryColor);
        primaryTextColor = readColor(json, "ColorTextoPrimario", primaryTextColor);
        secondaryColor = readColor(json, "ColorSecundario", secondaryColor);
        accentColor = readColor(json, "ColorAcento", accentColor);
        textColor = readColor(json, "ColorTexto", textColor);
        backgroundColor = readColor(json, "ColorFondo", backgroundColor);
        navigationTextColor = readColor(json, "ColorTextoNavegacion", navigationTextColor);
        filterBackgroundColor = readColor(json, "ColorFondoFiltro", filterBackgroundColor);
        iconColor = readColor(json, "ColorIcono", iconColor);
    }

    /**
     * Turns the IllegalArgumentException from Color.parseColor into a JSONException naming the key
     * and its text, so callers catch one exception type. For example, "ColorFondo": "#12345" gives
     * "ColorFondo: #12345".
     */
    private static int readColor(JSONObject json, String key, int current) throws JSONException {
        if (json.isNull(key))
            return current;
        try {
            return Color.parseColor(json.getString(key));
        } catch (IllegalArgumentException e) {
            throw new JSONException(key + ": " + json.getString(key));
        }
    }

    /**
     * The JSON text loadFromJson reads back; null texts are left out.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // Every field is written, the required ones included, so the text always satisfies
            // loadFromJson. put with a null value removes the key, which is how null texts end up
            // absent.
            json.put("VersionConfiguracion", configVersion);
            json.put("IdInstalacion", installationId);
            json.put("NombreCentro", centerName);
            json.put("UrlApi", apiUrl);
            // IdCadena is written even at -1 and reads back as -1, so an unset chain round-trips
            // unchanged.
            json.put("IdCadena", cadena);
            json.put("EsCadena", isCadena);
            json.put("EsPasaporte", isPassport);
            json.put("EsAppDedicada", isDedicatedApp);
            json.put("PermitirReservasVacias", allowsEmptyReservas);
            json.put("UrlDarDeAlta", signUpUrl);
            json.put("UrlRecordarContrasena", forgotPasswordUrl);
            json.put("TituloCreditos", creditosTitle);
            json.put("TituloCompartir", shareTitle);
            json.put("TipoTPV", tpvType);
            json.put("ColorPrimario", colorText(primaryColor));
            json.put("ColorTextoPrimario", colorText(primaryTextColor));
            json.put("ColorSecundario", colorText(secondaryColor));
            json.put("ColorAcento", colorText(accentColor));
            json.put("ColorTexto", colorText(textColor));
            json.put("ColorFondo", colorText(backgroundColor));
            json.put("ColorTextoNavegacion", colorText(navigationTextColor));
            json.put("ColorFondoFiltro", colorText(filterBackgroundColor));
            json.put("ColorIcono", colorText(iconColor));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String colorText(int color) {
        // %08X keeps the alpha byte. Opaque white prints as "#FFFFFFFF", which parseColor reads
        // back as the same int, and a negative int prints as its unsigned 32-bit hex.
        return String.format("#%08X", color);
    }

    /**
     * Reloads this object from the configuration saved under "DatosConfiguracion"; with none saved
     * it stays as it is.
     */
    public void refresh() {
        // appContext must have been set through setContext before this line runs.
        SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("DatosConfiguracion")) {
            try {
                // Text that is not valid JSON, or that fails loadFromJson, is only printed. Fields
                // already loaded before the failure keep their new values.
                loadFromJson(new JSONObject(prefs.getString("DatosConfiguracion", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the installation and saves the configuration through AppConfig.
     */
    public void saveInstallation(int id) {
        // Only the id changes; the rest of this object is saved as it stands.
        installationId = id;
        AppConfig.saveConfiguration(this);
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public int getInstallationId() {
        return installationId;
    }

    public void setInstallationId(int installationId) {
        this.installationId = installationId;
    }

    public int getCadena() {
        return cadena;
    }

    public void setCadena(int cadena) {
        this.cadena = cadena;
    }

    public boolean isCadena() {
        return isCadena;
    }

    public boolean isPassport() {
        return isPassport;
    }

    public boolean isDedicatedApp() {
        return isDedicatedApp;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getCenterName() {
        return centerName;
    }

    public String getCreditosTitle() {
        return creditosTitle;
    }

    public int getTpvType() {
        return tpvType;
    }

    public boolean allowsEmptyReservas() {
        return allowsEmptyReservas;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    /**
     * Used when no share title is configured: the centre's name.
     */
    public String getDefaultShareTitle() {
        return centerName;
    }

    public int getNavigationTextColor() {
        return navigationTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getFilterBackgroundColor() {
        return filterBackgroundColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getIconColor() {
        return iconColor;
    }
}
