package app.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.psapp_gaia.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens.
 * <p>
 * Where the downloaded configuration lives (the download code writes there):
 * <ul>
 *     <li>Labels: one JSON object text per screen, {"02001000":"Usuario", ...}, in the "AppPrefs"
 *     preferences under "Etiquetas" + screen number (screen 0 = login: "Etiquetas0").</li>
 *     <li>Images: the files named in ResourceNames (imageFiles as they are, menuKeys + ".png") in
 *     new File(context.getFilesDir(), "assets"), e.g. files/assets/Logo.png.</li>
 * </ul>
 */
public class AppUtils {
    public static final String LABELS_KEY = "Etiquetas";
    public static final String ASSETS_DIR = "assets";

    private static final int[] MONTHS = {R.string.Enero, R.string.Febrero, R.string.Marzo, R.string.Abril,
            R.string.Mayo, R.string.Junio, R.string.Julio, R.string.Agosto, R.string.Septiembre,
            R.string.Octubre, R.string.Noviembre, R.string.Diciembre};

    /**
     * Trimmed, with accents and other combining marks dropped ("Ávila " gives "Avila"), for
     * matching names.
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Downloads and decodes an image on the calling thread; null on any failure.
     */
    public static Bitmap toBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2)
                    return null;
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a base64 encoded image, such as the QR the access API sends.
     */
    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The labels saved for a screen with the configuration; empty when there are none.
     */
    public static HashMap<String, String> loadLabels(int screen, Context context) {
        HashMap<String, String> labels = new HashMap<String, String>();
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject(prefs.getString(LABELS_KEY + screen, "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                labels.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return labels;
    }

    /**
     * The saved label, or null.
     */
    public static String getLabel(String key, HashMap<String, String> labels) {
        return labels.get(key);
    }

    /**
     * The saved label, else the app's own text (string "etiqueta_" + key), else "".
     */
    public static String getText(Context context, String key, HashMap<String, String> labels) {
        String label = getLabel(key, labels);
        if (label != null)
            return label;
        int id = context.getResources().getIdentifier("etiqueta_" + key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    /**
     * Ids 0-20 name ResourceNames.imageFiles, ids 100 and up ResourceNames.menuKeys (id - 100) plus
     * ".png"; the image comes from the downloaded assets folder, else a plain grey placeholder.
     * Always a BitmapDrawable, since callers take its bitmap.
     */
    public static Drawable getDrawable(int id, Resources resources, Context context) {
        String name = id >= 100 ? ResourceNames.menuKeys[id - 100] + ".png" : ResourceNames.imageFiles[id];
        File file = new File(new File(context.getFilesDir(), ASSETS_DIR), name);
        Bitmap bitmap = null;
        if (file.exists())
            bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFDDDDDD);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    public static Drawable loadBackgroundImage(int id, Context context) {
        return getDrawable(id, context.getResources(), context);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True when the device has a fingerprint sensor with at least one print enrolled.
     */
    public static boolean hasFingerprint(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * The clock counts as correct when it is set automatically from the network; unset counts as
     * automatic.
     */
    public static boolean isTimeCorrect(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /**
     * In-app updates only work for an app installed from Google Play, so only then.
     */
    public static boolean shouldCheckForUpdates(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * Forgets the remembered user and password and turns automatic login off.
     */
    public static void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("UsuarioRecordado", "");
        editor.putString("PassRecordado", "");
        editor.putBoolean("recordarAuto", false);
        editor.apply();
    }

    /**
     * The name of month "01" to "12".
     */
    public static String getMonthName(Context context, String month) {
        return context.getString(MONTHS[Integer.parseInt(month) - 1]);
    }

    public static boolean isMapsInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Asks for coarse and fine location; the answer reaches the activity's
     * onRequestPermissionsResult.
     */
    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
}
