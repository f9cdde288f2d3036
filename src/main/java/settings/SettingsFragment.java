package settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.psapp_gaia.R;

/**
 * The saved choices that other screens read from "AppPrefs": automatic login (recordarAuto) and
 * fingerprint login (consentimientoUsarHuella).
 */
public class SettingsFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		getPreferenceManager().setSharedPreferencesName("AppPrefs");
		setPreferencesFromResource(R.xml.preferencias, rootKey);
	}
}
