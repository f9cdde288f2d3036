package com.alralia.activity;

import static org.junit.Assert.assertTrue;
import static testsupport.TestApp.settle;

import android.content.Intent;
import android.os.AsyncTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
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

/** Payment steps shared by the credit and payment screen tests. */
final class PagosTestSupport {
    private PagosTestSupport() {}

    /** Makes the centre's configuration pay through Redsys (TipoTPV -1; the default 0 is the gateway). */
    static void payThroughRedsys() throws Exception {
        ConfigData config = new ConfigData();
        config.loadFromJson(new JSONObject(AppConfig.configuration.toJson()).put("TipoTPV", -1));
        AppConfig.saveConfiguration(config);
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
                    gate.await(30, TimeUnit.SECONDS);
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
