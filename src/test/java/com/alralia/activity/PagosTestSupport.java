package com.alralia.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfig;
import app.net.HttpClient2;
import model.ConfigData;
import stub.StubServer;

/** Shared steps of the credit and payment screen tests. */
final class PagosTestSupport {
    private PagosTestSupport() {}

    /** Fresh stub data and AppConfig, then logs the seeded person in at the centre with this tpv type. */
    static void login(String email, String password, int installationId, int tpvType) throws Exception {
        StubServer.start();
        StubServer.reset();
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppConfig.class, "appContext", null);
        AppConfig.configuration = null;
        AppConfig.installationId = -1;
        AppConfig.loggedUser = null;
        AppConfig.init(context);
        ConfigData config = new ConfigData();
        config.loadFromJson(new JSONObject().put("VersionConfiguracion", "1").put("IdInstalacion", installationId)
                .put("UrlApi", "localhost:8443").put("TipoTPV", tpvType));
        AppConfig.saveConfiguration(config);
        AppConfig.setInstallationId(installationId);
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("UsuarioRecordado", email).commit();
        assertTrue(AppConfig.loginWithSavedPassword(context, password));
    }

    /** Waits for the AsyncTasks started so far (one after another, real I/O) and runs their results. */
    static void settle() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens TPVActivity with its WebView recording what it is asked to post ({url, body}), then
     * lets its request run (held back behind a waiting task until the recorder is in place).
     */
    static TPVActivity openRecordingPosts(Intent intent, String[] posted) throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        TPVActivity a = Robolectric.buildActivity(TPVActivity.class, intent).setup().get();
        Object provider = ReflectionHelpers.getField(a.webView, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(a.webView, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (!method.getName().equals("postUrl"))
                        return method.invoke(provider, args);
                    posted[0] = (String) args[0];
                    posted[1] = new String((byte[]) args[1], StandardCharsets.UTF_8);
                    return null;
                }));
        gate.countDown();
        settle();
        return a;
    }

    /** What a browser does with the gateway: posts the form and follows its page to the return URL. */
    static String payAtGateway(String url, String postData) {
        String[] field = postData.split("=", 2);
        String page = HttpClient2.post(url, Collections.singletonList(new BasicNameValuePair(field[0], field[1])));
        Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }
}
