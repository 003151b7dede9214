package com.belnera.fragments.map;

import android.view.View;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.initialization.LogInActivity;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.server.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonObject;

/**
 * Opens the map signed in, looking at a given place, and reads what it shows.
 */
public final class MapFixture {

    /** Where 20 Oak Street's three units are. */
    public static final double UNIT_LAT = 39.78240;
    public static final double OAK_LNG = -89.65015;

    private MapFixture() {
    }

    /** Signs in (remembered by the launcher) with the map's last place set to this point and zoom. */
    public static void open(Driver driver, String email, String password, double lat, double lng, int zoom) {
        SPHelper.getInstance().getSharer().edit().putString("EMAIL", email).putString("PASSWORD", password)
                .putString("COMPANY", "Acme Roofing").putFloat("user_last_lat", (float) lat)
                .putFloat("user_last_long", (float) lng).putInt("last_zoom", zoom).commit();
        driver.launch(LogInActivity.class);
    }

    public static GoogleMap map(Driver driver) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) driver.current().findViewById(R.id.sp_map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return map[0];
    }

    public static String text(Driver driver, int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    public static boolean shown(Driver driver, int id) {
        View view = driver.current().findViewById(id);
        return view != null && view.isShown();
    }

    /** The stored pin at this address (house number and street, and unit or null). */
    public static JsonObject serverPin(Driver driver, String houseNumber, String street, String unit) {
        for (JsonObject pin : Store.objects(driver.server.store().company("Acme Roofing").getAsJsonArray("pins"))) {
            JsonObject l = pin.getAsJsonObject("location");
            String u = l.has("unit") && !l.get("unit").isJsonNull() ? l.get("unit").getAsString() : null;
            if (l.get("houseNumber").getAsString().equals(houseNumber) && l.get("street").getAsString().equals(street)
                    && (unit == null ? u == null : unit.equals(u))) {
                return pin;
            }
        }
        return null;
    }
}
