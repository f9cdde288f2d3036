package app.http;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks the device for its position once.
 */
public class LocationHelper {

	public interface LocationCallback {
		void onLocationResult(Location location);
	}

	/**
	 * Requests one fix from the GPS, else from the network provider, delivered on the main thread.
	 * False when neither provider is on or the location permission is missing: then no callback
	 * comes.
	 */
	public boolean requestLocation(Context context, final LocationCallback callback) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider;
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			provider = LocationManager.GPS_PROVIDER;
		else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			provider = LocationManager.NETWORK_PROVIDER;
		else
			return false;
		try {
			manager.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					callback.onLocationResult(location);
				}

				// Abstract before Android 11 (API 30), so written out for older devices.
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (SecurityException e) {
			return false;
		}
		return true;
	}
}
