/*
 * Stand-in for the parts of Android that Robolectric, the app's host here, leaves to its caller:
 * the content providers that the manifest declares, the launcher intent, the device's network and
 * location, and the user's grant of location.
 */
package com.telromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

public final class Host {
    private Host() {
    }

    /** What Android does before the app's first activity: it creates the manifest's providers. */
    public static void createProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "com.telromex.telromex.firebaseinitprovider");
    }

    /** The intent that the launcher sends to open the app. */
    public static Intent launcherIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The device joins a Wi-Fi network. */
    public static void joinWifi(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** The device is on mobile data of the given TelephonyManager network type. */
    public static void joinMobile(Context context, int networkType) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, networkType, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkType(networkType);
    }

    /** The user lets the app use the device's location, found by GPS and by the network. */
    public static void enableLocation(Context context) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = context.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Starts the stand-in server on target/stand-in/<host>/<path> and returns that folder. */
    public static File serve() throws Exception {
        return StandInServer.start(new File("target/stand-in"));
    }
}
