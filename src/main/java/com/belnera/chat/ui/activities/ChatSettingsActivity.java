/*
 * Shows and edits the settings of one chat dialog passed in the intent under "DIALOG". A group
 * dialog shows its name, member count and photo, with rows that open a members screen and a rename
 * screen. A private dialog hides those rows and shows the opponent's initials. Results from the
 * two child screens reach onActivityResult, which compares the old occupant list with the new one
 * and sends removals, then additions, to the server through updateChat. After each successful
 * update the dialog field is replaced by the server's copy, so later requests start from it.
 */
package com.belnera.chat.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amulyakhare.textdrawable.TextDrawable;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.chat.core.ChatService;
import com.belnera.helpers.misc.AsyncCallback;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingsActivity extends SPActivity {

    @InjectView(R.id.leave)
    Button leaveButton;

    @InjectView(R.id.imageView)
    ImageView imageView;

    @InjectView(R.id.membersTextView)
    TextView membersTextView;

    @InjectView(R.id.settingsRelativeLayout)
    RelativeLayout settingsRelativeLayout;

    @InjectView(R.id.memebrsRelativeLayout)
    RelativeLayout membersRelativeLayout;

    @InjectView(R.id.line1)
    LinearLayout line1;

    @InjectView(R.id.line2)
    LinearLayout line2;

    @InjectView(R.id.line3)
    LinearLayout line3;


    /**
     * Working copy of the dialog, replaced by the server response after each successful update;
     * every handler reads it.
     */
    private QBChatDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatsettings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller must supply this extra; every later step reads the dialog, so onCreate cannot
        // continue without it.
        dialog = (QBChatDialog) getIntent().getSerializableExtra("DIALOG");

        String name = "";
        if (dialog.getType() == QBDialogType.GROUP) {
            name = dialog.getName();
            leaveButton.setText("Leave Group");
            membersTextView.setText(dialog.getOccupants().size() + " members");

            if (dialog.getPhoto() != null) {
                Picasso.with(this).load(dialog.getPhoto()).into(imageView);
            }

        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            membersRelativeLayout.setVisibility(View.GONE);
            settingsRelativeLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);

            // The opponent's user must already be in ChatService's dialog-users map, because the
            // name is read straight from the lookup.
            Integer opponentID = ChatService.getInstance().getOpponentIDForPrivateDialog(dialog);
            name = ChatService.getInstance().getDialogsUsers().get(opponentID).getFullName();
            leaveButton.setText("Delete Chat");

            // Initials come from the first character of the first and second words; "Ann Lee"
            // gives "AL" and "Ann" gives "A". The name must be non-empty for substring(0, 1).
            String initials = name.substring(0 ,1);
            String[] names = name.split(" ");
            if (names.length > 1 && names[1].length() > 0) {
                initials += names[1].substring(0, 1);
            }

            imageView.setImageDrawable(TextDrawable.builder().buildRound(initials, Color.GRAY));
        }

        this.getSupportActionBar().setTitle(name);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The old occupant list is captured before either branch replaces the occupant ids, so
        // updateChat can compare old against new.
        final List<Integer> previousUsers = dialog.getOccupants();

        if (resultCode == RESULT_OK && requestCode == 1234) {
            List<QBUser> users = (List<QBUser>) data.getSerializableExtra("USERS");
            dialog.setOccupantsIds(getUserIds(users));

        } else if (resultCode == RESULT_OK && requestCode == 4321) {
            dialog.setName(data.getStringExtra("NAME"));
            getSupportActionBar().setTitle(dialog.getName());
        }

        // This runs for every result, including a cancel; when nothing changed, both request
        // builders stay empty and no request is sent.
        updateChat(previousUsers);
    }

    @OnClick(R.id.memebrsRelativeLayout)
    public void onMembersClicked(View view) {
        Intent intent = new Intent(this, GroupUsersActivity.class);
        intent.putExtra("DIALOG", dialog);
        startActivityForResult(intent, 1234);
    }

    @OnClick(R.id.settingsRelativeLayout)
    public void onSettingsClicked(View view) {
        Intent intent = new Intent(this, GroupNameActivity.class);
        intent.putExtra("DIALOG", dialog);
        startActivityForResult(intent, 4321);
    }

    @OnClick(R.id.leave)
    public void onLeaveClicked(View view) {
        leaveChat();
    }


    /**
     * Example: the current user is 5, the previous occupants are [1,2,3,5] and the new ones are
     * [2,3,4]. User 1 is removed (5 is skipped as self) and 4 is added. Additions start only after
     * removal succeeds or is skipped.
     */
    private void updateChat(final List<Integer> previousUsers) {
        final QBDialogRequestBuilder removeRequestBuilder = new QBDialogRequestBuilder();
        for (Integer occupant : previousUsers) {
            if (!dialog.getOccupants().contains(occupant) && !ChatService.getInstance().getCurrentUser().getId().equals(occupant)) {
                removeRequestBuilder.removeUsers(occupant);
            }
        }

        final QBDialogRequestBuilder addRequestBuilder = new QBDialogRequestBuilder();
        for (Integer occupant : dialog.getOccupants()) {
            if (!previousUsers.contains(occupant)) {
                addRequestBuilder.addUsers(occupant);
            }
        }

        handleRemoveUsers(removeRequestBuilder, new AsyncCallback<Boolean>() {
            @Override
            public void onOperationCompleted(Boolean result) {
                if (result) {
                    handleAddUsers(addRequestBuilder, new AsyncCallback<Boolean>() {
                        @Override
                        public void onOperationCompleted(Boolean result) {

                        }
                    });
                }
            }
        });
    }

    /**
     * An empty builder completes at once with true and makes no network call, so updateChat's
     * chain goes on without a request.
     */
    private void handleRemoveUsers(final QBDialogRequestBuilder removeRequestBuilder, final AsyncCallback<Boolean> cb) {
        if (removeRequestBuilder.getRules().isEmpty()) {
            cb.onOperationCompleted(true);
        } else {
            QBRestChatService.updateGroupChatDialog(dialog, removeRequestBuilder).performAsync(new QBEntityCallback<QBChatDialog>() {
                @Override
                public void onSuccess(final QBChatDialog qbChatDialog, Bundle args) {
                    // The server copy replaces the local dialog so the later add request and the
                    // member count use the updated occupants.
                    dialog = qbChatDialog;
                    membersTextView.setText(dialog.getOccupants().size() + " members");
                    cb.onOperationCompleted(true);
                }

                @Override
                public void onError(QBResponseException e) {
                    new AlertDialog.Builder(ChatSettingsActivity.this)
                            .setMessage("remove users from dialog errors: " + e.getErrors()).create().show();
                    // Reporting false stops updateChat from attempting the additions after a
                    // failed removal.
                    cb.onOperationCompleted(false);
                }
            });
        }
    }

    private void handleAddUsers(final QBDialogRequestBuilder addRequestBuilder, final AsyncCallback<Boolean> cb) {
        if (addRequestBuilder.getRules().isEmpty()) {
            cb.onOperationCompleted(true);
        } else {
            // By this point dialog may already be the copy returned by the removal request.
            QBRestChatService.updateGroupChatDialog(dialog, addRequestBuilder).performAsync(new QBEntityCallback<QBChatDialog>() {
                @Override
                public void onSuccess(final QBChatDialog qbChatDialog, Bundle args) {
                    dialog = qbChatDialog;
                    membersTextView.setText(dialog.getOccupants().size() + " members");
                    cb.onOperationCompleted(true);
                }

                @Override
                public void onError(QBResponseException e) {
                    new AlertDialog.Builder(ChatSettingsActivity.this)
                            .setMessage("add users to dialog errors: " + e.getErrors()).create().show();
                    cb.onOperationCompleted(false);
                }
            });
        }
    }

    private void leaveChat() {
        // On success the screen closes with a result for its caller; on error the error text is
        // shown and the screen stays open.
        QBRestChatService.deleteDialog(dialog.getDialogId(), false).performAsync(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                // Result 1 tells the caller the chat is gone; a failure stays here and says so.
                setResult(1);
                finish();
            }

            @Override
            public void onError(QBResponseException e) {
                new AlertDialog.Builder(ChatSettingsActivity.this)
                        .setMessage("leave dialog errors: " + e.getErrors()).create().show();
            }
        });
    }

    /**
     * Ids keep the order of the users list, and an empty list gives an empty result.
     */
    public static ArrayList<Integer> getUserIds(List<QBUser> users) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (QBUser user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

}
