// Part of the stand-in for the sports centres' web service API (see StubServer): the service's
// data kept in memory, seeded from stubs/server/data/*.json (one file per kind of record, read
// back by its name without ".json"). Endpoints read and change it; reset() reloads the seed.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class Store {
    /** Every request runs holding this lock, so handlers change the data without races. */
    static final Object LOCK = new Object();

    private static final Map<String, Object> data = new HashMap<>();

    private Store() {}

    static File dataDir() {
        return StubServer.projectFile(System.getProperty("stub.data", "stubs/server/data"));
    }

    /** (Re)reads every seeded file, replacing what is in memory. */
    static void load() throws IOException, JSONException {
        File[] files = dataDir().listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null)
            throw new IOException("No seeded data in " + dataDir());
        Map<String, Object> fresh = new HashMap<>();
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            fresh.put(f.getName().substring(0, f.getName().length() - 5), new JSONTokener(text).nextValue());
        }
        synchronized (LOCK) {
            data.clear();
            data.putAll(fresh);
        }
    }

    // ---- generic access: the live objects, so changes stay until reset() ----

    /** The records of data/<name>.json (a JSON array). */
    public static JSONArray list(String name) {
        Object v = data.get(name);
        if (!(v instanceof JSONArray))
            throw new IllegalStateException("No seeded array " + name + ".json");
        return (JSONArray) v;
    }

    /** The contents of data/<name>.json (a JSON object). */
    public static JSONObject object(String name) {
        Object v = data.get(name);
        if (!(v instanceof JSONObject))
            throw new IllegalStateException("No seeded object " + name + ".json");
        return (JSONObject) v;
    }

    /** The first record of list(name) whose int field key equals id, or null. */
    public static JSONObject find(String name, String key, int id) {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.optInt(key, Integer.MIN_VALUE) == id)
                return o;
        }
        return null;
    }

    // ---- the records the login and installation endpoints share ----

    public static JSONObject installation(int id) {
        return find("installations", "IdInstalacion", id);
    }

    public static JSONObject chain(int id) {
        return find("chains", "IdCadena", id);
    }

    public static JSONObject person(int id) {
        return find("people", "IdPersona", id);
    }

    /** The person with this email (case and surrounding spaces ignored), or null. */
    public static JSONObject personByEmail(String email) {
        if (email == null)
            return null;
        JSONArray a = list("people");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null && p.optString("Email").equalsIgnoreCase(email.trim()))
                return p;
        }
        return null;
    }

    /** True when the chain holds the installation. */
    public static boolean chainHolds(JSONObject chain, int installationId) {
        JSONArray ids = chain.optJSONArray("Instalaciones");
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.optInt(i) == installationId)
                return true;
        return false;
    }

    /** The person as the app's Persona JSON: a copy of the record without its password. */
    public static JSONObject personaJson(JSONObject person) throws JSONException {
        JSONObject copy = new JSONObject(person.toString());
        copy.remove("Password");
        return copy;
    }
}
