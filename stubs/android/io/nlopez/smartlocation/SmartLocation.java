// Stand-in for the Smart Location library's io.nlopez.smartlocation.SmartLocation: with(context)
// .location().oneFix().start(listener) gives one fix from Android's LocationManager: the newest
// last known GPS/network location, else the first update from those providers. It is delivered
// on the main looper.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final Context context;
        private boolean oneFix;
        private LocationListener updates;

        LocationControl(Context context) {
            this.context = context;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public void start(final OnLocationUpdatedListener listener) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final Handler main = new Handler(Looper.getMainLooper());
            if (manager == null) {
                return;
            }
            try {
                Location best = null;
                for (String provider : PROVIDERS) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
                if (best != null && oneFix) {
                    final Location fix = best;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocationUpdated(fix);
                        }
                    });
                    return;
                }
                updates = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (oneFix) {
                            stop();
                        }
                        listener.onLocationUpdated(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                for (String provider : PROVIDERS) {
                    if (manager.getAllProviders().contains(provider)) {
                        manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                Log.w("SmartLocation", "no location permission", e);
            }
        }

        public void stop() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null && updates != null) {
                manager.removeUpdates(updates);
            }
            updates = null;
        }
    }
}
