package com.belnera.chat.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.chat.core.ChatService;
import com.belnera.helpers.misc.ToastHelper;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the colleagues; picking one finds or creates the private chat with them and opens it.
 */
public class NewDirectMessageActivity extends SPActivity {

    private ListView mUsersListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_users);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_message);

        mUsersListView = findViewById(R.id.usersList);
        ChatService.getInstance().getCompanyUsers(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(final ArrayList<QBUser> users, Bundle params) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ArrayList<String> names = new ArrayList<>();
                for (QBUser user : users) {
                    names.add(user.getFullName());
                }
                mUsersListView.setAdapter(new ArrayAdapter<>(NewDirectMessageActivity.this,
                        android.R.layout.simple_list_item_1, names));
                mUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        openChat(users.get(position));
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ToastHelper.makeSingletoneToast("get users errors: " + e.getErrors());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void openChat(QBUser user) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.PRIVATE);
        dialog.setOccupantsIds(new ArrayList<>(Collections.singletonList(user.getId())));
        QBRestChatService.createChatDialog(dialog).performAsync(new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog created, Bundle params) {
                Intent intent = new Intent(NewDirectMessageActivity.this, ChatActivity.class);
                intent.putExtra("dialog", created);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(QBResponseException e) {
                new AlertDialog.Builder(NewDirectMessageActivity.this)
                        .setMessage("create dialog errors: " + e.getErrors()).create().show();
            }
        });
    }
}
