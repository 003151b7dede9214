/*
 * Looks up the address screen's toolbar, six address text fields and scroll container by resource
 * id and stores them in the activity's fields. A matching reset clears them again.
 */
package com.belnera.activities.pins;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.belnera.R;

public class AddressActivity$$ViewInjector {
    /**
     * Every view is required, so a layout without one of these ids fails at inject time rather
     * than later with a null field. Each cast assumes the widget type declared on the field.
     */
    public static void inject(ButterKnife.Finder finder, com.belnera.activities.pins.AddressActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (Toolbar) view;
        view = finder.findRequiredView(source, R.id.add_edit_house_number, "field 'mHouseNumberEdit'");
        target.mHouseNumberEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.add_edit_street_name, "field 'mStreetNameEdit'");
        target.mStreetNameEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.add_edit_unit, "field 'mUnitEdit'");
        target.mUnitEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.add_edit_city, "field 'mCityEdit'");
        target.mCityEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.add_edit_state, "field 'mStateEdit'");
        target.mStateEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.add_edit_zip, "field 'mZipEdit'");
        target.mZipEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollContainer'");
        target.scrollContainer = (ScrollView) view;
    }

    /**
     * Clears the same eight fields that inject set, in the same order.
     */
    public static void reset(AddressActivity target) {
        target.mToolbar = null;
        target.mHouseNumberEdit = null;
        target.mStreetNameEdit = null;
        target.mUnitEdit = null;
        target.mCityEdit = null;
        target.mStateEdit = null;
        target.mZipEdit = null;
        target.scrollContainer = null;
    }
}
