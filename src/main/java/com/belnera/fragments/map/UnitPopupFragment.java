/*
 * Shows a bottom popup for one unit: its street and city, a search box, and a list of the unit's
 * pins that narrows as the user types. setUnit fills the views and resets the search, and each
 * text change rebuilds PinsAdapter from Unit.filteredPins or from all pins. Tapping a row or its
 * button hands the pin to the target SPMapFragment, which must be set as this fragment's target.
 * Focus on the search box swaps the margins of the popup and the map's add button, and a downward
 * fling on the header sends null panel data to the map.
 */
package com.belnera.fragments.map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnItemClick;
import butterknife.OnTextChanged;

import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.models.Unit;
import com.belnera.realm.Pin;

import java.util.ArrayList;
import java.util.List;

public class UnitPopupFragment extends SPFragment {
    private static final String LOG_TAG = UnitPopupFragment.class.getSimpleName();
    @InjectView(R.id.unit_panel_container) View             mBottomUnitPanelContainer;
    @InjectView(R.id.unit_popup_street_text_view) TextView  mUnitStreetTextView;
    @InjectView(R.id.unit_popup_city_text_view) TextView    mUnitCityTextView;
    @InjectView(R.id.unit_popup_edit_text_search) EditText  mEditText;
    @InjectView(R.id.pin_list_view) ListView                mPinListView;
    @InjectView(R.id.unit_panel_header) ViewGroup           mUnitPanelHeader;

    private PinsAdapter                                     mPinsAdapter;
    private Unit                                            mUnit;
    private String                                          mSearchText;
    /**
     * Created in onActivityCreated. The header touch listener reads this field at touch time, so
     * the header must not receive a touch before then.
     */
    private GestureDetectorCompat                           mSwipeGestureDetector;
    private View                                            rootView;
    /**
     * Kept so onStart can reattach the same listener that onStop detaches.
     */
    private View.OnFocusChangeListener                      mFocusListener;

    @Override
    public void initUI() {

    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeGestureDetector = new GestureDetectorCompat(getContext(), new SwipeGestureListener());
    }

    /**
     * mUnit is set before the search box is cleared below, because clearing it fires
     * onTextChanged, which reads mUnit to rebuild the list. A null unit only resets the fields and
     * leaves the views showing the previous unit.
     */
    public void setUnit(Unit unit) {
        mUnit = unit;
        mSearchText = "";

        if (unit != null) {
            // Each view is null-checked because setUnit can run before the views are injected; in
            // that case only the fields change.
            if (mUnitStreetTextView != null) {
                mUnitStreetTextView.setText(mUnit.streetAndHouseNumber());
            }
            if (mUnitCityTextView != null) {
                mUnitCityTextView.setText(mUnit.cityAndState());
            }

            if (mPinListView != null) {
                mPinsAdapter = new PinsAdapter(getContext(), unit.pins());
                mPinListView.setAdapter(mPinsAdapter);
            }

            if (mUnitPanelHeader != null) {
                // Header touches go to the swipe detector. Its onDown returns true, so the
                // detector keeps receiving the gesture and onFling can fire.
                mUnitPanelHeader.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return mSwipeGestureDetector.onTouchEvent(event);
                    }
                });
            }

            if (mEditText != null) {
                // Because mUnit is already set, this triggers onTextChanged with empty text, which
                // rebuilds the adapter from all pins again.
                mEditText.setText("");
            }
        }
    }

    @OnItemClick(R.id.pin_list_view)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter currently set, so after a search the position refers to
        // the filtered list, not the unit's full pin list.
        Pin pin = (Pin) parent.getItemAtPosition(position);
        SPMapFragment mapFragment = (SPMapFragment)getTargetFragment();
        mapFragment.showPinClicked(pin);
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view object.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_unit_popup, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The popup's layout params are cast to RelativeLayout.LayoutParams, so the popup
                // must sit in a RelativeLayout; the add button's params are cast the same way.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rootView.getLayoutParams();
                SPMapFragment mapFragment = (SPMapFragment)getTargetFragment();
                if (mapFragment != null) {
                    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mapFragment.mAddPinButton.getLayoutParams();

                    int focusedMargin = (int) getResources().getDimension(R.dimen.unit_popup_margin_focused);
                    int normalMargin = (int) getResources().getDimension(R.dimen.unit_popup_margin_normal);

                    int focusedButtonMargin = (int) getResources().getDimension(R.dimen.unit_popup_button_margin_focused);
                    int normalButtonMargin = (int) getResources().getDimension(R.dimen.unit_popup_button_margin_normal);

                    // Gaining focus switches the popup's top margin and the add button's bottom
                    // margin to the focused values; losing focus sets both back to the normal
                    // values.
                    if (hasFocus) {
                        lp.topMargin = focusedMargin;
                        buttonLayoutParams.bottomMargin = focusedButtonMargin;
                    } else {
                        lp.topMargin = normalMargin;
                        buttonLayoutParams.bottomMargin = normalButtonMargin;
                    }

                    rootView.setLayoutParams(lp);
                    mapFragment.mAddPinButton.setLayoutParams(buttonLayoutParams);
                }
            }
        };
        mEditText.setOnFocusChangeListener(mFocusListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the listener removed in onStop. onViewCreated attached it first, and setting it
        // again just replaces the same listener.
        mEditText.setOnFocusChangeListener(mFocusListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removed here and added again in onStart, so a stopped fragment never changes the map
        // button's layout.
        mEditText.setOnFocusChangeListener(null);
    }

    public void show(boolean visible) {
        if (mBottomUnitPanelContainer != null) {
            mBottomUnitPanelContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick(R.id.unit_panel_container)
    public void onPanelHeaderClicked() {
        CommonHelpers.hideKeyboard(getActivity());
    }

    @OnTextChanged(R.id.unit_popup_edit_text_search)
    public void onTextChanged(CharSequence text)
    {
        // Nothing happens until a unit is set. Each keystroke builds a new adapter to replace the
        // old one, rather than filtering in place.
        if (mUnit != null) {
            mSearchText = text.toString();
            ArrayList<Pin> pins;
            // Empty text shows all of the unit's pins; any other text goes to Unit.filteredPins.
            if (!TextUtils.isEmpty(text)) {
                pins = mUnit.filteredPins(text.toString());
            } else {
                pins = mUnit.pins();
            }
            mPinsAdapter = new PinsAdapter(getContext(), pins);
            mPinListView.setAdapter(mPinsAdapter);
        }
    }

    @OnEditorAction(R.id.unit_popup_edit_text_search)
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter from a hardware key, or the search action, hides the keyboard through the helper;
        // any other action skips that step.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_SEARCH) {
            Log.i(LOG_TAG, "Search pressed");

            CommonHelpers.hideKeyboard(getActivity());
        }

        // Runs for every editor action. Clearing focus fires the focus listener, which sets the
        // popup and add button margins back to normal.
        mEditText.clearFocus();

        // Dismiss the soft keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);

        // false tells the TextView the action was not consumed, so its default handling still
        // runs.
        return false;
    }

    /**
     * Rows are drawn from pin records looked up again by id; a record that is no longer valid is
     * dropped from the list.
     */
    public class PinsAdapter extends ArrayAdapter<Pin> {
        public PinsAdapter(Context context, List<Pin> pins) {
            // The resource id is 0 because getView inflates list_item_pin itself and never uses
            // ArrayAdapter's default row layout.
            super(context, 0, pins);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused; on the valid path every text, the icon and the button
            // listener are set again, so the row shows only this pin.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_pin, parent, false);
            }

            // A pin deleted while the popup is open leaves the list once this layout is over;
            // remove() redraws it once.
            if (getItem(position).isValid()) {
                // The pin is fetched again by id through PinHelper, and that fetched object, not
                // the adapter's item, feeds the texts and the edit button.
                final Pin pin = PinHelper.getInstance().pin(getItem(position).realmGet$id());
                TextView nameTextView = view.findViewById(R.id.list_item_pin_name);
                nameTextView.setText(pin.name());
                TextView statusTextView = view.findViewById(R.id.list_item_pin_status);
                statusTextView.setText(pin.realmGet$status().realmGet$name());
                TextView dateTextView = view.findViewById(R.id.list_item_pin_date);
                dateTextView.setText(pin.oneLineDate());

                // E.g. unit "4B" shows "#4B"; a recycled row loses the previous pin's unit.
                TextView pinUnitTextView = view.findViewById(R.id.list_item_pin_unit);
                pinUnitTextView.setText(TextUtils.isEmpty(pin.realmGet$unit()) ? "" : "#" + pin.realmGet$unit());

                ImageView icon = view.findViewById(R.id.list_item_pin_icon);
                icon.setImageBitmap(pin.realmGet$status().smallIcon());

                ImageButton button = view.findViewById(R.id.list_item_image_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SPMapFragment mapFragment = (SPMapFragment)getTargetFragment();
                        mapFragment.editPinClicked(pin);
                    }
                });
            } else {
                final Pin gone = getItem(position);
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        remove(gone);
                    }
                });
            }

            return view;
        }

    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        final String LOG_TAG = SwipeGestureListener.class.getSimpleName();

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Only the down direction acts; top, left and right are just logged, yet all four return
         * true, so any fling that falls in a direction range counts as handled.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;

            int slope = getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY());
            switch (slope) {
                case 1: // top
                    Log.d(LOG_TAG, "top");
                    handled = true;
                    break;
                case 2: // left
                    Log.d(LOG_TAG, "left");
                    handled =  true;
                    break;
                case 3: // down
                    SPMapFragment mapFragment = (SPMapFragment)getTargetFragment();
                    if (mapFragment != null) {
                        // The map fragment receives null as the panel data; nothing else happens
                        // if no target fragment is set.
                        mapFragment.updateInfoPanelData(null);
                    }
                    handled =  true;
                    break;
                case 4: // right
                    Log.d(LOG_TAG, "right");
                    handled =  true;
                    break;
            }

            return handled;
        }

        private int getSlope(float x1, float y1, float x2, float y2) {
            // y1 - y2 flips screen y, which grows downward, so upward moves give positive angles.
            // For example, a drag from (100, 300) to (100, 500) gives atan2(-200, 0) = -90
            // degrees, which falls in the down range and returns 3.
            Double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
            if (angle > 45 && angle <= 135)
                // top
                return 1;
            if (angle >= 135 && angle < 180 || angle < -135 && angle > -180)
                // left
                return 2;
            if (angle < -45 && angle >= -135)
                // down
                return 3;
            if (angle > -45 && angle <= 45)
                // right
                return 4;
            return 0;
        }
    }
}
