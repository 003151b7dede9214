/*
 * Builds the navigation drawer: a header showing the user's initials, an environment label outside
 * production, and a list of destinations filtered by the current user's permissions. onAttach
 * keeps the host activity as the selection listener. initUI fills the views and installs a click
 * handler that logs a menu event, marks the row checked and passes the row's fixed item id to that
 * listener. Rows carry their own ids because optional rows shift list positions. The injected view
 * fields are cleared in onDestroyView, so callbacks that arrive later check them for null.
 */
package com.belnera.fragments.misc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.Me;
import com.belnera.views.BaseArrayAdapter;
import com.belnera.views.ViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Handles all navigation drawer logic.
 *
 * @see NavigationDrawerFragment#OnNavigationDrawerItemSelectedListener
 */
public class NavigationDrawerFragment extends SPFragment {

    // region ::: Constants
    public static final int POS_PINS = 0;
    /**
     * These are item ids stored in each row, not list positions. When the leaderboard row is left
     * out, Messages (id 2) sits at list position 1.
     */
    public static final int POS_LEADERBOARD = 1;
    public static final int POS_MESSAGES = 2;
    public static final int POS_APPOINTMENTS = 3;
    public static final int POS_SETTINGS = 4;
    // endregion

    // region ::: Injections
    @InjectView(R.id.navigation_drawer_profile_image_view)
    CircleImageView mProfileImageView;

    @InjectView(R.id.navigation_drawer_user_name_text_view)
    TextView mUsernameTextView;

    @InjectView(R.id.navigation_drawer_list_view)
    ListView mNavigationDrawerItemsListView;

    @InjectView(R.id.baseUrlTextView)
    TextView baseUrlTextView;
    // endregion

    // region ::: Private Fields
    private OnNavigationDrawerItemSelectedListener mNavigationDrawerListener;
    private int defaultItemId = POS_PINS;
    // endregion

    // region ::: Lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnNavigationDrawerItemSelectedListener, or this cast
        // throws ClassCastException when the fragment attaches.
        mNavigationDrawerListener = (OnNavigationDrawerItemSelectedListener)activity;
    }
    // endregion

    // region ::: Overrides
    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void initUI() {
        // Initialize the username.
        initUsername();
        // The label is set only when env is not "prd", compared ignoring case. In production it
        // keeps whatever text the layout gives it.
        if(!SpotioConfig.getInstance().env.equalsIgnoreCase("prd")) {
            baseUrlTextView.setText(SpotioConfig.getInstance().env);
        }
        // Initialize the navigation drawer items and listener
        ArrayList<NavigationDrawerArrayAdapter.ImageText> items = new ArrayList<>();
        // The Messages icon is picked once, while the list is built, from the stored "unread"
        // flag; a missing flag counts as false and gives the plain bubble.
        int res = SPHelper.getInstance().getSharer().getBoolean("unread", false) ? R.drawable.bubblenew : R.drawable.bubble;

        // Pins, Appointments and Settings are always added. Leaderboard and Messages depend on
        // permissions. With Me null the list has three rows, at positions 0, 1 and 2 but with ids
        // 0, 3 and 4.
        items.add(new NavigationDrawerArrayAdapter.ImageText(getString(R.string.pins), R.drawable.pin_icon, POS_PINS));
        // A null Me hides the row, the same as a missing permission.
        if(SPActivity.Me != null && SPActivity.Me.canAccessLeaderboard){
            items.add(new NavigationDrawerArrayAdapter.ImageText(getString(R.string.leaderboard), R.drawable.icon_trophy, POS_LEADERBOARD));
        }
        if(SPActivity.Me != null && SPActivity.Me.canAccessChat){
            items.add(new NavigationDrawerArrayAdapter.ImageText(getString(R.string.messages), res, POS_MESSAGES));
        }
        items.add(new NavigationDrawerArrayAdapter.ImageText(getString(R.string.appointments_title), R.drawable.appointments, POS_APPOINTMENTS));
        items.add(new NavigationDrawerArrayAdapter.ImageText(getString(R.string.settings), R.drawable.icon_settings, POS_SETTINGS));

        final NavigationDrawerArrayAdapter adapter = new NavigationDrawerArrayAdapter(getActivity(), items);
        mNavigationDrawerItemsListView.setAdapter(adapter);
        mNavigationDrawerItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // The event value is the row's visible label in lower case, so it follows the
                // localized string rather than the id.
                getSPActivity().track("menu", adapter.getItem(pos).getText().toLowerCase());
                // The id is read from the item, not taken from pos, because pos and id differ
                // whenever an optional row is missing.
                int id = adapter.getItem(pos).getId();

                // The row is marked checked before the listener is told, so the highlight is in
                // place even if the listener replaces the content.
                mNavigationDrawerItemsListView.setItemChecked(pos, true);
                mNavigationDrawerListener.onNavigationItemClicked(id);
            }
        });
    }

    // Procedures
    public void initUsername() {
        // Requires the host to be an SPActivity; any other activity makes this cast throw.
        SPActivity activity = (SPActivity)getActivity();
        activity.me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                // The view may already be reset when the callback arrives.
                if(mUsernameTextView != null) {
                    // Builds initials from the first character of each non-empty name. For "Ana"
                    // and "Lopez" this gives "AL"; if only a last name is present, it is its first
                    // letter alone. With both names empty the text is set to "".
                    String val = "";
                    if (result.firstName != null && result.firstName.length() > 0) {
                        val += result.firstName.substring(0, 1);
                    }
                    if (result.lastName != null && result.lastName.length() > 0) {
                        val += result.lastName.substring(0, 1);
                    }
                    mUsernameTextView.setText(val);
                }
            }
        });
    }
    // endregion

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected fields through the injector's reset, which is why initUsername's
        // callback checks for null.
        ButterKnife.reset(this);
    }

    // region ::: Array Adapter
    private static class NavigationDrawerArrayAdapter extends BaseArrayAdapter<NavigationDrawerArrayAdapter.ImageText> {

        /**
         * Holds one drawer row: the label, the drawable resource for its icon, and the POS_* id
         * handed to the listener. The id stays independent of where the row lands in the list.
         */
        public static class ImageText {
            private String text;
            private int imageId;
            private int id;

            public ImageText(String text, int imageId, int id) {
                this.text = text;
                this.imageId = imageId;
                this.id = id;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public int getImageId() {
                return imageId;
            }

            public void setImageId(int imageId) {
                this.imageId = imageId;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }
        }

        /**
         * Every row is inflated from row_layout_navigation_drawer, which must contain the text and
         * image ids that initView looks up.
         */
        private NavigationDrawerArrayAdapter(Context context, ArrayList<ImageText> data) {
            super(context, R.layout.row_layout_navigation_drawer, data);
        }

        @Override
        protected void initView(ViewHolder holder, int position) {
            TextView itemNameTextView = (TextView)holder.getView(R.id.row_navigation_drawer_text_view);
            itemNameTextView.setText(getItem(position).getText());

            ImageView itemImageView = (ImageView)holder.getView(R.id.row_navigation_drawer_image_view);
            itemImageView.setImageResource(getItem(position).getImageId());
        }
    }
    // endregion

    // region ::: Navigation Drawer Listener
    /**
     * Defines the events that are going to be raised when a navigation drawer item is selected.
     */
    public interface OnNavigationDrawerItemSelectedListener {
        /**
         * POSSIBLE VALUES OF itemId:
         * <ul>
         *     <li>NavigationDrawerFragment.POS_PINS</li>
         *     <li>NavigationDrawerFragment.POS_LEADERBOARD</li>
         *     <li>NavigationDrawerFragment.POS_MESSAGES</li>
         *     <li>NavigationDrawerFragment.POS_APPOINTMENTS</li>
         *     <li>NavigationDrawerFragment.POS_SETTINGS</li>
         * </ul>
         * @param itemId The id of the menu item in the ListView.
         */
        void onNavigationItemClicked(int itemId);
    }
    // endregion
}
