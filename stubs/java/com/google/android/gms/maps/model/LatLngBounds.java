package com.google.android.gms.maps.model;

/** Stand-in for Google Play services maps: a south-west/north-east box; a west edge east of the east edge crosses the 180th meridian. */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here: the maps library throws IllegalArgumentException when the north-east latitude
     * is below the south-west one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        double west = southwest.longitude;
        double east = northeast.longitude;
        return west <= east ? point.longitude >= west && point.longitude <= east
                : point.longitude >= west || point.longitude <= east;
    }

    /** Grows a box around the points it is given. */
    public static final class Builder {

        private double mSouth = Double.NaN;
        private double mNorth;
        private double mWest;
        private double mEast;

        public Builder include(LatLng point) {
            if (Double.isNaN(mSouth)) {
                mSouth = mNorth = point.latitude;
                mWest = mEast = point.longitude;
            } else {
                mSouth = Math.min(mSouth, point.latitude);
                mNorth = Math.max(mNorth, point.latitude);
                // Plain min/max, so this box never crosses the 180th meridian; the library's
                // builder may extend across it when that makes a narrower box.
                mWest = Math.min(mWest, point.longitude);
                mEast = Math.max(mEast, point.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(mSouth)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
