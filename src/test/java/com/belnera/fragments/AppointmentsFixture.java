package com.belnera.fragments;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.fragments.misc.NavigationDrawerFragment;
import com.belnera.retrofit.Appointment;
import com.belnera.server.Store;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Steps the appointments tests share: signing in, the agenda, and the backend's appointments. */
public final class AppointmentsFixture {

    public static final String COMPANY = "Acme Roofing";

    private AppointmentsFixture() {
    }

    /** Signs in as this user (the stored sign-in the launcher uses) and opens the home screen. */
    public static HomeActivity home(Driver driver, String email, String password) {
        driver.signIn(email, password);
        return driver.launch(HomeActivity.class);
    }

    /** Drawer "Appointments" on the home screen. */
    public static AppointmentsFragment agenda(Driver driver) {
        ((HomeActivity) driver.current()).onNavigationItemClicked(NavigationDrawerFragment.POS_APPOINTMENTS);
        driver.settle();
        return (AppointmentsFragment) fragment(driver);
    }

    public static Fragment fragment(Driver driver) {
        return ((android.support.v4.app.FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The names of the agenda's rows, in their order. */
    public static List<String> rows(Driver driver) {
        ListView list = (ListView) driver.current().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Appointment) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** The appointment the backend keeps under this name (with a pin or without), or null. */
    public static JsonObject stored(Driver driver, String name) {
        JsonObject company = driver.server.store().company(COMPANY);
        List<JsonObject> all = new ArrayList<>(Store.objects(company.getAsJsonArray("appointments")));
        for (JsonObject pin : Store.objects(company.getAsJsonArray("pins"))) {
            all.addAll(Store.objects(pin.getAsJsonArray("appointments")));
        }
        for (JsonObject a : all) {
            JsonElement n = a.get("name");
            if (n != null && !n.isJsonNull() && n.getAsString().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
