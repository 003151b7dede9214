package com.belnera.chat.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.belnera.R;
import com.belnera.chat.core.ChatService;
import com.belnera.views.BaseArrayAdapter;
import com.belnera.views.ViewHolder;
import com.quickblox.chat.model.QBChatDialog;

import java.util.List;

/**
 * The chat user's dialogs: initials, name, last message and unread count.
 */
public class DialogsAdapter extends BaseArrayAdapter<QBChatDialog> {

    public DialogsAdapter(List<QBChatDialog> dialogs, Context context) {
        super(context, R.layout.list_item_dialog, dialogs);
    }

    @Override
    protected void initView(ViewHolder holder, int position) {
        QBChatDialog dialog = getItem(position);
        String name = ChatService.getInstance().getDialogName(dialog);

        ((TextView) holder.getView(R.id.dialogNameTextView)).setText(name);
        ((TextView) holder.getView(R.id.lastMessageTextView)).setText(dialog.getLastMessage());

        Integer unread = dialog.getUnreadMessageCount();
        TextView unreadTextView = (TextView) holder.getView(R.id.unreadTextView);
        unreadTextView.setVisibility(unread != null && unread > 0 ? View.VISIBLE : View.GONE);
        unreadTextView.setText(String.valueOf(unread));

        // The first letter of the name and of its second word, as on the chat settings.
        String[] words = name.trim().split("\\s+");
        String initials = words[0].isEmpty() ? "" : words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[1].substring(0, 1);
        }
        ((ImageView) holder.getView(R.id.avatarImageView))
                .setImageDrawable(TextDrawable.builder().buildRound(initials, Color.GRAY));
    }
}
