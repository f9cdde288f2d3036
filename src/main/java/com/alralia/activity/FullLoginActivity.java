/*
 * Login screen that adds one login fragment to logincontainer and handles the back button. The
 * fragment depends on the saved credentials, the auto-remember, fingerprint-consent and
 * first-fingerprint-use flags in AppPrefs, device fingerprint support, and whether AppConfig
 * already holds a logged user. In dedicated, passport or Sid mode, back asks before closing the
 * whole task; otherwise it moves to ProvisportGenericaActivity.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.psapp_gaia.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;

import login.FingerprintLoginFragment;
import app.login.LoginFragment;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;

import java.util.List;

public class FullLoginActivity extends ToolbarActivity {

    FragmentManager fragmentManager;
    SharedPreferences prefs;
    /**
     * Matches DialogInterface.OnClickListener so it can be passed as a method reference. It uses
     * finishAffinity below Lollipop and finishAndRemoveTask from Lollipop on.
     */
    private void finishApp(DialogInterface dialogInterface, int i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            finishAffinity();
        else
            finishAndRemoveTask();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }


    /**
     * Tells every LoginFragment to hide its centre list before the back action is handled.
     */
    private void notifyFragmentsBack(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment: fragments){
            if (fragment instanceof LoginFragment)
                ((LoginFragment)fragment).hideCenters();
        }
    }

    @Override
    public void onBackPressed() {

        notifyFragmentsBack();

        // In these modes there is no generic screen to go back to, so leaving means closing the
        // app after confirmation.
        if (AppConfig.configuration.isDedicatedApp() || AppConfig.isPassportMode || AppConfig.isSid)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.SeguroQuieresSalir);
            alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.Si, this::finishApp)
                    .setNegativeButton(R.string.No, FullLoginActivity::cancelDialog);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else
        {   Intent i = new Intent(this, ProvisportGenericaActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_login);
        fragmentManager = getSupportFragmentManager();

        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);


        findViewById(R.id.imageView).setBackground(AppUtils.getDrawable(1, getResources(),getApplicationContext()));
        findViewById(R.id.imageView2).setBackground(AppUtils.getDrawable(2, getResources(),getApplicationContext()));

        // Black at alpha 120 of 255, roughly 47% opacity, drawn over the two background images.
        int color = getResources().getColor(R.color.black);
        color = ColorUtils.setAlphaComponent(color, 120);
        findViewById(R.id.imageView3).setBackgroundColor(color);


        final boolean autologin = getIntent().getBooleanExtra("LogeoAutomatico", false);
        final boolean hayHuella = AppUtils.hasFingerprint(FullLoginActivity.this);
        final String storedUser = prefs.getString("UsuarioRecordado", "");
        final String storedPass = prefs.getString("PassRecordado", "");
        // Saved credentials count only when both the user and the password are non-empty.
        final boolean guardado = !(storedUser.isEmpty() || storedPass.isEmpty());
        boolean recordarAuto = prefs.getBoolean("recordarAuto", false);
        // A missing consent preference counts as consent.
        boolean consentimientoHuella = prefs.getBoolean("consentimientoUsarHuella", true);


        Fragment loginFragment;
        Bundle args; 

        // Without saved credentials or auto-remember, an empty credentials form is shown.
        if (!guardado || !recordarAuto) {
            loginFragment = new LoginFragment();
            args = new Bundle();
            loginFragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.logincontainer, loginFragment, "credenciales").commit();
        }
        else if (!hayHuella || !consentimientoHuella){
            loginFragment = new LoginFragment();
            args = new Bundle();
            args.putString("user", storedUser);
            args.putString("password", storedPass);
            loginFragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.logincontainer, loginFragment,"credenciales").commit();
        }
        else
        {
            // The fingerprint fragment is used only when a user with a positive id is already
            // loaded; otherwise the prefilled form is the fallback.
            if (AppConfig.loggedUser != null && AppConfig.loggedUser.getId()>0) {
                loginFragment = new FingerprintLoginFragment();
                args = new Bundle();
                args.putString("user", storedUser);
                args.putString("password", storedPass);
                // primeravez is passed while primeraVezHuella is unset or true.
                if (prefs.getBoolean("primeraVezHuella", true)) {
                    args.putBoolean("primeravez", true);
                }
                loginFragment.setArguments(args);
                fragmentManager.beginTransaction().add(R.id.logincontainer, loginFragment,"huella").commit();
            } else {
                loginFragment = new LoginFragment();
                args = new Bundle();
                args.putString("user", storedUser);
                args.putString("password", storedPass);
                loginFragment.setArguments(args);
                fragmentManager.beginTransaction().add(R.id.logincontainer, loginFragment,"credenciales").commit();
            }
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-initialises the shared AppConfig every time the screen returns to the foreground.
        AppConfig.init(this);
    }
}
