/*
 * Unlike Zopim's chat screen, no chat starts here; it only shows the visitor's name and email.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

/** Stand-in for the Zopim chat SDK 1.x chat screen: shows the visitor the chat is for. */
public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Chat");
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        if (visitor != null) {
            text.append("\n").append(visitor.getName()).append("\n").append(visitor.getEmail());
        }
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView view = new TextView(this);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setContentView(view);
    }
}
