package com.alralia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.psapp_gaia.R;

import app.base.ToolbarActivity;

/**
 * Shows the web page of the "ir" extra (sign-up, password recovery, help, a push message's link).
 * "quitarMenu" hides the options menu (its one item goes to the app's start); with
 * "esNotificacion" up goes there too, since a push message may have opened the page without the app.
 */
public class WebViewActivity extends ToolbarActivity {
    private static final int MENU_INICIO = 1;

    boolean quitarMenu;
    boolean esNotificacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initToolbar();
        quitarMenu = getIntent().getBooleanExtra("quitarMenu", false);
        esNotificacion = getIntent().getBooleanExtra("esNotificacion", false);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("ir"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (quitarMenu)
            return false;
        menu.add(Menu.NONE, MENU_INICIO, Menu.NONE, R.string.ir_al_inicio);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INICIO || (esNotificacion && item.getItemId() == android.R.id.home)) {
            startActivity(new Intent(this, UnificadaActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
