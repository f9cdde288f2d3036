package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The app's one HTTP client. Every call returns the reply body as UTF-8 text on a 2xx status and
 * null when the server cannot be reached or answers any other status; callers read null as "no
 * connection". Calls block, so they run inside an AsyncTask.
 */
public class HttpClient2 {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public static String get(String url) {
        return send(url, "GET", null, null);
    }

    /**
     * Posts the pairs as an application/x-www-form-urlencoded body.
     */
    public static String post(String url, List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return send(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", form.toString());
    }

    /**
     * Posts the object as a JSON body; a null object is sent as the JSON literal null.
     */
    public static String postJson(String url, JSONObject body) {
        return send(url, "POST", "application/json; charset=UTF-8", String.valueOf(body));
    }

    private static String send(String url, String method, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            // An https URL gives an HttpsURLConnection.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                bytes.write(buffer, 0, read);
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
