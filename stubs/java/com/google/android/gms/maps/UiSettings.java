package com.google.android.gms.maps;

/** Stand-in for Google Play services maps: keeps which on-map controls were asked for (none are drawn). */
public final class UiSettings {

    boolean compassEnabled = true;
    boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
