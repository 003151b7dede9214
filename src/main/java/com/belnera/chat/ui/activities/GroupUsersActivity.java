package com.belnera.chat.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.chat.core.ChatService;
import com.belnera.helpers.misc.ToastHelper;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

/**
 * Picks a group's members among the colleagues, those of "DIALOG" checked at first, and returns
 * them as "USERS".
 */
public class GroupUsersActivity extends SPActivity {

    private ListView mUsersListView;
    private ArrayList<QBUser> mUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_users);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.members);

        mUsersListView = findViewById(R.id.usersList);
        mUsersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final QBChatDialog dialog = (QBChatDialog) getIntent().getSerializableExtra("DIALOG");

        ChatService.getInstance().getCompanyUsers(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                mUsers = users;
                ArrayList<String> names = new ArrayList<>();
                for (QBUser user : users) {
                    names.add(user.getFullName());
                }
                mUsersListView.setAdapter(new ArrayAdapter<>(GroupUsersActivity.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; dialog != null && i < users.size(); i++) {
                    mUsersListView.setItemChecked(i, dialog.getOccupants().contains(users.get(i).getId()));
                }
            }

            @Override
            public void onError(QBResponseException e) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ToastHelper.makeSingletoneToast("get users errors: " + e.getErrors());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            ArrayList<QBUser> picked = new ArrayList<>();
            SparseBooleanArray checked = mUsersListView.getCheckedItemPositions();
            for (int i = 0; i < mUsers.size(); i++) {
                if (checked.get(i)) {
                    picked.add(mUsers.get(i));
                }
            }
            setResult(RESULT_OK, new Intent().putExtra("USERS", picked));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
