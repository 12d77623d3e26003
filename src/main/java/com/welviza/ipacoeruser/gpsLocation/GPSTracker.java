/*
 * Reads a position from LocationManager on demand. getLocation checks that a provider is on and a
 * location permission is held, takes the latest last-known fix, and asks for one fresh update.
 * That update lands in the shared location field through onLocationChanged, so it arrives only
 * after getLocation has returned and is not part of that call's result. canGetLocation reports the
 * provider state found by the most recent getLocation call.
 */
package com.welviza.ipacoeruser.gpsLocation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.welviza.ipacoeruser.R;

/**
 * Current position from Android's LocationManager: the last known fix of the network or GPS
 * provider, refreshed by one single update when location permission is granted.
 */
public class GPSTracker implements LocationListener {

    private final Context mContext;
    private boolean canGetLocation = false;
    /**
     * Stays null until a last-known or fresh fix has been seen; an earlier fix is kept when a
     * later lookup finds none.
     */
    private Location location;

    public GPSTracker(Context context) {
        this.mContext = context;
    }

    public Location getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Without the location service no fix can be read; any earlier fix is returned unchanged.
        if (locationManager == null) {
            canGetLocation = false;
            return location;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gpsEnabled || networkEnabled;

        boolean permitted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // With both providers off, or neither permission granted, the cached fix (possibly null)
        // is returned and no update is requested.
        if (!canGetLocation || !permitted) {
            return location;
        }
        try {
            // The fresh update uses GPS when it is on, otherwise the network provider, which must
            // be on to reach this line.
            String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (networkEnabled) {
                Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) {
                    location = last;
                }
            }
            // GPS is read after the network provider, so when both have a last-known fix the GPS
            // one wins; a null from either leaves the earlier value.
            if (gpsEnabled) {
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    location = last;
                }
            }
            // The result is delivered once, to onLocationChanged on the main looper.
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return location;
    }

    /** True when the GPS or the network provider is on (known after getLocation). */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** Asks the user to turn location on, opening the system's location settings on "settings". */
    public void showSettingsAlert() {
        // A dialog cannot be shown over a finishing activity, so the alert is skipped then.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.scr_gps_title)
                .setMessage(R.string.scr_gps_message)
                .setPositiveButton(R.string.scr_gps_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Starting an activity from a context that is not an Activity needs a new
                        // task.
                        if (!(mContext instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.scr_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
