/*
 * Shows the user's pins as a sortable, searchable list that starts with locally stored pins and
 * then loads pages of 100 from the server while the user scrolls. Search text, sort column and
 * direction, the page counters and the in-flight call are held as fields; any change of search or
 * sort resets to page 1 and reloads. A swipe menu deletes a pin and a pull-to-refresh reloads
 * everything. While resumed, a broadcast receiver triggers a light refresh that only drops pins
 * that are no longer valid.
 */
package com.belnera.fragments.list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.FieldHelper;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.DeleteHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.Filter;
import com.belnera.models.LocalUser;
import com.belnera.realm.Field;
import com.belnera.realm.Pin;
import com.belnera.retrofit.PagedResult;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.views.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement OnPinListItemSelectedListener, since onAttach casts it.
 */
public class PinsListFragment extends SPFragment {

    @InjectView(R.id.pin_list_pull_refresh_layout) SwipeRefreshLayout mRefreshLayout;
    @InjectView(R.id.lv_pins) SwipeMenuListView mPinsListView;
    @InjectView(R.id.fragment_pin_list_edit_text_search) EditText mSearchEdit;
    @InjectView(R.id.fragment_pin_list_status_arrow) ImageView mStatusArrow;
    @InjectView(R.id.fragment_pin_list_address_arrow) ImageView mAddressArrow;
    @InjectView(R.id.fragment_pin_list_date_arrow) ImageView mDateArrow;
    @InjectView(R.id.fragment_pin_list_button_clear) Button mClearButton;

    private OnPinListItemSelectedListener mListener;
    private PinsReceiver mPinsReceiver;
    private Menu homeMenu;

    private PinsAdapter mAdapter;

    /**
     * True from the moment a page request starts until its response or its uncancelled failure;
     * while true the scroll listener requests no further page.
     */
    private boolean fetching = false;
    private String mSearchText = "";
    private SortHolder mCurrentSortType = new SortHolder(SortTypes.DATE, false);
    /**
     * The page asked for next; it only grows through the scroll listener and goes back to 1 on
     * every reload.
     */
    private int mCurrPageNumber = 1;
    private int mTotalPagesNumber = 1;

    /**
     * The same list object backs the adapter, so adding to or removing from it and then notifying
     * the adapter updates the rows.
     */
    List<Pin> pins = new ArrayList<>();
    /**
     * The latest page request; a new fetch cancels it before starting its own.
     */
    private Call<PagedResult> call;

    public interface OnPinListItemSelectedListener {
        void onPinListItemSelected(Pin pin);
    }

    public static PinsListFragment getInstance() {
        return new PinsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the list, sort and page fields across a configuration
        // change.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mCurrPageNumber = 1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement the listener.
        mListener = (OnPinListItemSelectedListener) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Any successful result from a started activity reloads the list from page 1.
            refresh(true);
        }
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_list, container, false);
    }

    @Override
    public void initUI() {
        getActionBar().setTitle(R.string.list);

        // Locally stored pins fill the list at once; the server's page 1 replaces them when
        // fetchPins answers.
        pins = PinHelper.getInstance().pins(mCurrentSortType);
        mAdapter = new PinsAdapter(getActivity(), pins);
        mPinsListView.setAdapter(mAdapter);

        mPinsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                mListener.onPinListItemSelected(mAdapter.getItem(pos));
            }
        });
        mPinsListView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // At a density of 2.0 the 90 dp menu item becomes 180 pixels.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        });

        mPinsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                openDeletePinDialog(mAdapter.getItem(position));
                return false;
            }
        });

        addOnScrollListener();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        fetchPins();
    }

    private void addOnScrollListener(){
        mPinsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 100 rows loaded, 4 visible and the first visible at 95, 99 > 98
                // holds, so page 2 is fetched if the server reported more than one page.
                if (!fetching && mCurrPageNumber < mTotalPagesNumber && (firstVisibleItem + visibleItemCount > totalItemCount - 2)) {
                    // Incremented before fetchPins, which reads this field to build the query.
                    mCurrPageNumber = mCurrPageNumber + 1;

                    fetchPins();
                }
            }
        });
    }

    @OnTouch(R.id.lv_pins)
    public boolean onPinListClicked() {
        CommonHelpers.hideKeyboard(getActivity());
        // Returning false leaves the touch to the list, so hiding the keyboard does not block
        // scrolling or item clicks.
        return false;
    }

    @OnTextChanged(R.id.fragment_pin_list_edit_text_search)
    public void onTextChanged() {
        // Shown on any change, even when the text becomes empty; onClearButtonClicked hides it
        // again afterwards.
        mClearButton.setVisibility(View.VISIBLE);

        String newText = mSearchEdit.getText().toString();

        // An unchanged text, such as the same value set again, starts no reload and no tracking
        // event.
        if (!newText.equals(mSearchText)) {
            mSearchText = newText;
            reInitUI();

            ChurnZero.getInstance().trackEvent("Mobile Search", null);
        }
    }

    @OnClick(R.id.fragment_pin_list_button_clear)
    public void onClearButtonClicked() {
        mSearchEdit.setText("");
        // Must follow setText, because setText fires onTextChanged at once, which shows the button
        // again.
        mClearButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.fragment_pin_list_status_section)
    public void onStatusTextViewClicked() {
        CommonHelpers.hideKeyboard(getActivity());
        mCurrentSortType.setType(SortTypes.STATUS);
        mStatusArrow.setVisibility(View.VISIBLE);
        mAddressArrow.setVisibility(View.GONE);
        mDateArrow.setVisibility(View.GONE);
        // The direction is shared by all columns and flips on every header tap: from the default
        // date descending, tapping status gives status ascending, then tapping address gives
        // address descending.
        reverseSorting(mStatusArrow);
        reInitUI();
    }

    @OnClick(R.id.fragment_pin_list_address_section)
    public void onAddressTextViewClicked() {
        CommonHelpers.hideKeyboard(getActivity());
        mCurrentSortType.setType(SortTypes.ADDRESS);
        mStatusArrow.setVisibility(View.GONE);
        mAddressArrow.setVisibility(View.VISIBLE);
        mDateArrow.setVisibility(View.GONE);
        reverseSorting(mAddressArrow);
        reInitUI();
    }

    @OnClick(R.id.fragment_pin_list_date_section)
    public void onDateTextViewClicked() {
        CommonHelpers.hideKeyboard(getActivity());
        mCurrentSortType.setType(SortTypes.DATE);
        mStatusArrow.setVisibility(View.GONE);
        mAddressArrow.setVisibility(View.GONE);
        mDateArrow.setVisibility(View.VISIBLE);
        reverseSorting(mDateArrow);
        reInitUI();
    }

    private void reInitUI() {
        // Starts from page 1 so the first response clears the old rows instead of adding to them.
        mCurrPageNumber = 1;
        pins = PinHelper.getInstance().pins(mCurrentSortType);
        mAdapter = new PinsAdapter(getActivity(), pins);
        mPinsListView.setAdapter(mAdapter);
        addOnScrollListener();
        refresh(true);
    }

    /**
     * Flips the shared sort direction and shows an up arrow for ascending or a down arrow for
     * descending on the given header.
     */
    private void reverseSorting(ImageView arrow) {
        if (!mCurrentSortType.isAscending()) {
            mCurrentSortType.setAscending(true);
            arrow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.up_arrow));
        } else if (mCurrentSortType.isAscending()) {
            mCurrentSortType.setAscending(false);
            arrow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.down_arrow));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registration in onResume, so broadcasts only refresh the list while the
        // fragment is resumed.
        getActivity().unregisterReceiver(mPinsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.spotio.Pins");
        mPinsReceiver = new PinsReceiver();
        getActivity().registerReceiver(mPinsReceiver, filter);

        // The light refresh only drops pins that became invalid while the fragment was paused; it
        // sends no request.
        refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With an active filter and at least two menu items, the second item gets the highlighted
        // filter icon.
        if (SPHelper.getInstance().checkFilter() && homeMenu != null && homeMenu.size() >= 2) {
            homeMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_filter_orange));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so items already in the menu are not shown next to this fragment's own.
        menu.clear();
        inflater.inflate(R.menu.pins_list_menu, menu);
        homeMenu = menu;
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * Without forceClear only invalid pins are pruned; with it the local pins are reloaded under
     * the current sort, a new adapter and scroll listener are set, and page 1 is fetched.
     */
    private void refresh(boolean forceClear) {
        // Pins deleted meanwhile (in the editor or elsewhere) leave the rows before the redraw.
        for (Iterator<Pin> it = pins.iterator(); it.hasNext(); ) {
            if (!it.next().isValid()) {
                it.remove();
            }
        }
        mAdapter.notifyDataSetChanged();
        if (forceClear) {
            pins = PinHelper.getInstance().pins(mCurrentSortType);
            mAdapter = new PinsAdapter(getActivity(), pins);
            mPinsListView.setAdapter(mAdapter);
            addOnScrollListener();
            mCurrPageNumber = 1;
            fetchPins();
        }
    }

    private void fetchPins() {
        // Posted so the spinner is set on the UI thread once the layout has run, even when called
        // during setup.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(true);
                    }
                } catch (Exception ignored) {

                }
            }
        });

        // Set before the request is queued so the scroll listener cannot start a second page
        // meanwhile.
        fetching = true;

        List<Field> fields = FieldHelper.getInstance().fields();
        List<Integer> fieldIds = new ArrayList<>();
        for (Field f : fields) {
            fieldIds.add(f.realmGet$id());
        }
        // Field ids are joined with "|", so ids 4 and 7 give "4|7".
        String ids = StringUtils.join(fieldIds, "|");

        Filter filter = SPHelper.getInstance().getFilter();

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());

        Map<String, Object> map = new HashMap();
        map.put("definitionIds", ids);
        map.put("pageNumber", mCurrPageNumber);
        // Matches the scroll threshold: a page of 100 rows fills the list well past the two last
        // rows that trigger the next page.
        map.put("pageSize", 100);
        map.put("search", mSearchText);
        // Gives, for example, "UpdateDate desc" for the default sort.
        map.put("orderBy", mCurrentSortType.getQueryString());
        // Each filter part is sent only when it has content; an empty filter leaves the query with
        // search, sort and paging alone.
        if (filter.getStatuses() != null && filter.getStatuses().size() > 0) {
            map.put("statuses", filter.getServerFormattedStatuses());
        }
        if (filter.getUsers() != null && filter.getUsers().size() > 0) {
            map.put("users", filter.getServerFormattedUsers());
        }
        if (filter.getDateFrom() != null && !filter.getDateFrom().equals("")) {
            map.put("startDate", filter.getDateFrom());
        }
        if (filter.getDateTo() != null && !filter.getDateTo().equals("")) {
            map.put("endDate", filter.getDateTo());
        }

        // A newer search, sort or page replaces the request still running.
        if (call != null) {
            call.cancel();
        }

        call = service.paged(map);
        call.enqueue(new Callback<PagedResult>() {
            @Override
            public void onResponse(Call<PagedResult> call, Response<PagedResult> response) {
                fetching = false;
                // Any code below 400 counts as success and its body is read.
                if (response.code() < 400) {
                    if (mCurrPageNumber == 1) {
                        // Page 1 replaces what is shown; later pages are appended.
                        pins.clear();
                    }

                    // Bounds the scroll listener, which stops requesting once the current page
                    // reaches this count.
                    mTotalPagesNumber = response.body().totalPages;

                    // Adds the pins that savePagedPins returns for this page's results.
                    pins.addAll(PinHelper.getInstance().savePagedPins(response.body().results));

                    mAdapter.notifyDataSetChanged();
                } else {
                    // The failed page is asked for again by the next scroll.
                    mCurrPageNumber = Math.max(1, mCurrPageNumber - 1);
                }

                // The callback can arrive after the fragment is detached; its views are only
                // touched while it is added.
                if (isAdded()) {
                    mRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(mRefreshLayout != null) {
                                    mRefreshLayout.setRefreshing(false);
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<PagedResult> call, Throwable t) {
                // A request replaced by a newer one leaves fetching and the spinner to that one.
                if (call.isCanceled()) {
                    return;
                }
                Log.d("paged", String.valueOf(t.getMessage()));
                fetching = false;
                // The failed page is asked for again by the next scroll.
                mCurrPageNumber = Math.max(1, mCurrPageNumber - 1);
                if (mRefreshLayout != null && isAdded()) {
                    mRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(mRefreshLayout != null) {
                                    mRefreshLayout.setRefreshing(false);
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the row at once, then asks DeleteHelper to delete the pin; a non-null result reloads
     * the list from the server.
     */
    private void openDeletePinDialog(Pin pin) {
        final MaterialDialog progressDialog = DialogUtils.getDefaultProgressDialog(getActivity());
        if (pin.isValid()) {
            // An invalid pin is not removed here; getView drops it when the list redraws.
            pins.remove(pin);
        }
        mAdapter.notifyDataSetChanged();
        DeleteHelper.deletePin(pin, getActivity(), new AsyncCallback<String>() {
            @Override
            public void onOperationCompleted(String result) {
                // The progress dialog is cancelled when the operation ends, whatever its result.
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // The pin was kept: its row comes back.
                if (result != null) {
                    // Skips the reload when the list view is gone by the time deletion answers.
                    if (mPinsListView != null) {
                        refresh(true);
                    }
                }
            }
        });
    }

    /**
     * Any broadcast it receives runs the light refresh that prunes invalid pins.
     */
    public class PinsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    public class FilterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    public class StatusesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Draws one row per pin from the shared list, reusing recycled row views.
     */
    private class PinsAdapter extends ArrayAdapter<Pin> {

        private PinsAdapter(Context context, List<Pin> data) {
            super(context, R.layout.row_layout_pin_list, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // A new row is inflated only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater vi =
                        (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_layout_pin_list, null);
            }

            TextView nameTextView = view.findViewById(R.id.row_layout_pin_list_name);
            TextView addressTextView = view.findViewById(R.id.tvAddress);
            TextView dateTimeTextView = view.findViewById(R.id.tvDateTime);
            ImageView statusImageView = view.findViewById(R.id.status_image_view);

            // Hidden first so a recycled row does not show the previous pin's icon when this pin
            // is invalid.
            statusImageView.setVisibility(View.INVISIBLE);

            Pin pin = getItem(position);

            if (pin.isValid()) {
                String name = pin.name();
                nameTextView.setText(name);

                // A pin with an empty name gets no name line, so the address moves up.
                if (!TextUtils.isEmpty(name)) {
                    nameTextView.setVisibility(View.VISIBLE);
                } else {
                    nameTextView.setVisibility(View.GONE);
                }
                addressTextView.setText(pin.twoLineAddress());
                statusImageView.setImageBitmap(pin.realmGet$status().icon());
                statusImageView.setVisibility(View.VISIBLE);
                dateTimeTextView.setText(pin.niceDate());
            } else {
                // A pin that is no longer valid is removed from the backing list once this layout
                // is over, and the list is redrawn without it.
                final Pin gone = pin;
                // Posted because the backing list must not change while the list is laying out its
                // rows.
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

    /**
     * Converts density-independent pixels to screen pixels for the current display, truncating any
     * fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

}
