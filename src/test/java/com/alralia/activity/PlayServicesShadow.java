package com.alralia.activity;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests run as a device with Google Play services (Robolectric has none, so the library
 * answers SERVICE_INVALID). Registered for every test in robolectric.properties, so all tests
 * share one sandbox. GoogleApiAvailability itself can't be shadowed: it names androidx classes
 * newer than the ones built with.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServicesShadow {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
