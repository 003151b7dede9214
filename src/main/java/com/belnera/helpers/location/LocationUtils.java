package com.belnera.helpers.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.belnera.helpers.misc.AsyncCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's location, the address at a point, and phone number helpers tied to the country.
 */
public class LocationUtils {
    private static final String LOG_TAG = LocationUtils.class.getSimpleName();

    /**
     * Country calling codes by ISO country code.
     */
    private static final Map<String, String> AREA_CODES = new HashMap<>();

    static {
        String[] codes = {"US", "1", "CA", "1", "PR", "1", "MX", "52", "BR", "55", "AR", "54", "CL", "56",
                "CO", "57", "PE", "51", "GB", "44", "IE", "353", "FR", "33", "DE", "49", "ES", "34", "PT", "351",
                "IT", "39", "NL", "31", "BE", "32", "CH", "41", "AT", "43", "SE", "46", "NO", "47", "DK", "45",
                "FI", "358", "PL", "48", "CZ", "420", "GR", "30", "TR", "90", "RU", "7", "UA", "380", "IL", "972",
                "AE", "971", "SA", "966", "ZA", "27", "NG", "234", "EG", "20", "IN", "91", "PK", "92", "CN", "86",
                "JP", "81", "KR", "82", "PH", "63", "SG", "65", "MY", "60", "ID", "62", "TH", "66", "VN", "84",
                "AU", "61", "NZ", "64"};
        for (int i = 0; i < codes.length; i += 2) {
            AREA_CODES.put(codes[i], codes[i + 1]);
        }
    }

    private static LocationUtils instance;
    private final Context mContext;

    private LocationUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * Gives the newest last known fix of the enabled providers, or null when there is none or
     * location access is not granted.
     */
    public void getUserLocation(AsyncCallback<Location> callback) {
        Location best = null;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        callback.onOperationCompleted(best);
    }

    /**
     * Looks the address up off the main thread and delivers it on the main thread, or null when
     * none is found.
     */
    public static void getAddressFromLocation(final double latitude, final double longitude, final Context context,
                                              final AsyncCallback<Address> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Geocoder failed", e);
                }
                final Address result = address;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onOperationCompleted(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The calling code of a country, e.g. "44" for "GB"; "1" when the country is not known.
     */
    public static String areaCodes(String countryIso) {
        String code = countryIso != null ? AREA_CODES.get(countryIso.toUpperCase(Locale.US)) : null;
        return code != null ? code : "1";
    }

    /**
     * True for "+<calling code> <number>", e.g. "+1 5551234567"; the number has at least six
     * characters, digits, dashes or brackets.
     */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && phone.matches("\\+\\d{1,4} [0-9()\\-]{6,}");
    }
}
