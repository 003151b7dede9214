/*
 * Shows the user's chat dialogs and a slide-down panel for starting direct or group chats. initUI
 * either loads dialogs for an existing chat user or signs in with details kept in shared
 * preferences, falling back to sign-up when sign-in fails; both paths end in a chat login and then
 * getDialogs. getDialogs fetches from ChatService and passes the list to buildListView, whose item
 * clicks open ChatActivity, and a matching result reloads the list. The panel's vertical position
 * decides whether the add action opens or closes it.
 */
package com.belnera.chat.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.chat.core.ApplicationSessionStateCallback;
import com.belnera.chat.core.ChatService;
import com.belnera.chat.ui.activities.ChatActivity;
import com.belnera.chat.ui.activities.GroupNameActivity;
import com.belnera.chat.ui.activities.NewDirectMessageActivity;
import com.belnera.chat.ui.adapters.DialogsAdapter;
import com.belnera.fragments.SPFragment;
import com.belnera.gcm.QuickBloxTokenTask;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.misc.SPHelper;
import com.nineoldandroids.view.ViewHelper;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

public class DialogsFragment extends SPFragment implements ApplicationSessionStateCallback {

    /**
     * Filled by the view injector from the roomsList and progressBar ids; its reset sets both to
     * null, which is why the async callbacks test progressBar before using it.
     */
    @InjectView(R.id.roomsList)
    ListView dialogsListView;
    @InjectView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * The create-chat panel, added to the root layout; it counts as hidden while moved above its
     * own top edge.
     */
    private View mCreateView;

    public static DialogsFragment getInstance() {
        return new DialogsFragment();
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialogs_activity, container, false);

        mCreateView = inflater.inflate(R.layout.create_chat, container, false);
        root.addView(mCreateView);
        // Height is still zero before layout, so the hide runs in a posted task; a panel 120 px
        // tall ends at translation -120, just out of view.
        root.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.setTranslationY(mCreateView, -mCreateView.getHeight());
            }
        });
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initUI() {

        this.setHasOptionsMenu(true);
        getActionBar().setTitle(R.string.messages);

        // Any touch on the list closes the panel; returning false lets the list still scroll and
        // handle item clicks.
        dialogsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                showCreateMenu(false);
                return false;
            }
        });

        QBUser currentUser = ChatService.getInstance().getCurrentUser();

        // With no current chat user, the stored EMAIL, COMPANY and fullname values are used to log
        // in; each is null when never saved.
        if (currentUser != null) {
            getDialogs();
        }
        else {
            String email = SPHelper.getInstance().getSharer().getString("EMAIL", null);
            String company = SPHelper.getInstance().getSharer().getString("COMPANY", null);
            String fullname = SPHelper.getInstance().getSharer().getString("fullname", null);
            loginToChat(email, company, fullname);
        }
    }

    /**
     * Shows the progress bar, then signs in; on success it logs into the chat service and loads
     * dialogs, and on any sign-in error it tries sign-up with the same user object.
     */
    public void loginToChat(final String email, String company, String fullName) {

        progressBar.setVisibility(View.VISIBLE);
        final QBUser user = new QBUser();
        user.setLogin(email);
        user.setEmail(email);
        user.setPassword(email);
        user.setCustomData(company);
        user.setFullName(fullName);
        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle params) {
                user.setPassword(email);

                QBChatService.getInstance().login(user, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {

                        getDialogs();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // The fragment may be detached or its views cleared before this callback
                        // runs, so the bar and the alert are touched only while both are still
                        // valid.
                        if (progressBar != null && isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("chat login errors: " + e).create().show();
                        }
                    }
                });
            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e("chat", errors.getLocalizedMessage());
                // Every sign-in failure, not only an unknown user, leads to a sign-up attempt.
                signupForChat(user);
            }
        });
    }

    /**
     * After creating the account it follows loginToChat's success path: chat login, then
     * getDialogs.
     */
    private void signupForChat(QBUser user) {

        QBUsers.signUp(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle args) {

                user.setPassword(user.getEmail());
                QBChatService.getInstance().login(user, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {

                        getDialogs();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        if (progressBar != null && isAdded()) {
                            progressBar.setVisibility(View.GONE);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("chat login errors: " + e).create().show();
                        }
                    }
                });

            }

            @Override
            public void onError(QBResponseException errors) {
                Log.e("chat", errors.getLocalizedMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void subscribeForPush() {
        new QuickBloxTokenTask(getContext()).execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on each resume so chats created elsewhere appear; without a user nothing loads
        // here, since initUI handles login.
        QBUser currentUser = ChatService.getInstance().getCurrentUser();

        if (currentUser != null) {
            getDialogs();
        }

        // Clears the unread flag; commit writes synchronously before returning.
        SharedPreferences.Editor editor = SPHelper.getInstance().getSharer().edit();
        editor.putBoolean("unread", false);
        editor.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the host's menu or an earlier inflate from piling up.
        menu.clear();
        inflater.inflate(R.menu.rooms, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                // A hidden panel sits above its top edge, so its Y is negative; with Y at -120 the
                // panel opens, with Y at 0 it closes.
                boolean show = mCreateView.getY() < 0;
                showCreateMenu(show);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.directMessageRelativeLayout)
    public void onDirectMessageClick(View view) {

        // Both create actions close the panel before launching, so it is hidden when the user
        // comes back.
        ChurnZero.getInstance().trackEvent("Mobile Direct Chat Started", null);
        showCreateMenu(false);

        Intent intent = new Intent(getActivity(), NewDirectMessageActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.groupRelativeLayout)
    public void onGroupClick(View view) {
        ChurnZero.getInstance().trackEvent("Mobile Group Chat Started", null);
        showCreateMenu(false);

        Intent intent = new Intent(getActivity(), GroupNameActivity.class);
        startActivity(intent);
    }

    /**
     * Animates from the current position, so a call matching the current state leaves the panel
     * where it is.
     */
    private void showCreateMenu(Boolean show) {
        if (show) {
            mCreateView.animate().translationY(0);
            return;
        }
        mCreateView.animate().translationY(-mCreateView.getHeight());
    }

    private void getDialogs() {
        // Skips the fetch entirely while the fragment is not attached, since its views and
        // activity may be gone.
        if (isAdded()) {

            progressBar.setVisibility(View.VISIBLE);

            ChatService.getInstance().getDialogs(new QBEntityCallback<ArrayList<QBChatDialog>>() {
                @Override
                public void onSuccess(ArrayList<QBChatDialog> dialogs, Bundle bundle) {
                    // Results that arrive after the fragment detaches are dropped, as in the login
                    // callbacks.
                    if (progressBar != null && isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        buildListView(dialogs);
                    }
                }

                @Override
                public void onError(QBResponseException errors) {
                    if (progressBar != null && isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        new AlertDialog.Builder(getActivity())
                                .setMessage("get dialogs errors: " + errors).create().show();
                    }
                }
            });
        }
    }

    void buildListView(List<QBChatDialog> dialogs) {
        // A new adapter replaces the old one on every load, so the list shows only the last
        // fetched dialogs.
        final DialogsAdapter adapter = new DialogsAdapter(dialogs, getActivity());
        dialogsListView.setAdapter(adapter);
        dialogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QBChatDialog selectedDialog = adapter.getItem(position);
                Bundle bundle = new Bundle();
                // The chosen dialog goes to ChatActivity serialized under the "dialog" key;
                // request code 1234 lets onActivityResult recognise the return.
                bundle.putSerializable("dialog", selectedDialog);
                // open chat activity
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1234);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 1 from that request reloads; any other result, such as a cancel, leaves
        // the current list.
        if (requestCode == 1234 && resultCode == 1) {

            getDialogs();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStartSessionRecreation() {

    }

    @Override
    public void onFinishSessionRecreation(final boolean success) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                }
            }
        });
    }
}
