/*
 * Starts fingerprint authentication each time the fragment resumes and cancels it on pause, so the
 * sensor is listened to only while the screen is shown. A recognised print logs in through
 * AppConfig.loginWithSavedPassword with the "password" argument. It then records the fingerprint
 * preferences and opens the main menu as a fresh task. An unrecognised print only changes the
 * message. Sensor errors and a failed login replace this fragment with LoginFragment, carrying
 * only the "user" argument.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alralia.activity.MenuCenterActivity;
import com.psapp_gaia.R;

import app.config.AppConfig;
import app.login.LoginFragment;

/**
 * Login with the remembered credentials once the fingerprint sensor recognises a print
 * (arguments user, password and primeravez). A sensor error falls back to the credentials form.
 */
public class FingerprintLoginFragment extends Fragment {
    TextView messageText;
    CancellationSignal cancellationSignal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_huella, container, false);
        messageText = view.findViewById(R.id.texto_huella);
        // When "primeravez" is missing it defaults to false, so the touch-the-sensor text is
        // shown.
        messageText.setText(requireArguments().getBoolean("primeravez", false) ? R.string.huella_primera_vez : R.string.huella_toca_sensor);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new signal is made on every resume, since the one cancelled in onPause stays
        // cancelled.
        cancellationSignal = new CancellationSignal();
        FingerprintManager manager = (FingerprintManager) requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // No CryptoObject is passed and flags are 0, so the outcome is only recognised or not.
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                logIn();
            }

            @Override
            public void onAuthenticationFailed() {
                messageText.setText(R.string.huella_no_reconocida);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Every error code goes straight to the credentials form, with no retry on this
                // screen.
                showCredentials();
            }
        }, null);
    }

    @Override
    public void onPause() {
        cancellationSignal.cancel();
        super.onPause();
    }

    private void logIn() {
        if (AppConfig.loginWithSavedPassword(requireContext(), requireArguments().getString("password"))) {
            requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("primeraVezHuella", false)
                    .putBoolean("consentimientoUsarHuella", true)
                    .apply();
            Intent intent = new Intent(getContext(), MenuCenterActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so back from the menu cannot return to
            // the login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            requireActivity().finish();
        } else {
            showCredentials();
        }
    }

    private void showCredentials() {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("user", requireArguments().getString("user"));
        loginFragment.setArguments(args);
        // The form goes into this fragment's own container, tagged "credenciales"; the password
        // argument is not passed on.
        getParentFragmentManager().beginTransaction().replace(getId(), loginFragment, "credenciales").commit();
    }
}
