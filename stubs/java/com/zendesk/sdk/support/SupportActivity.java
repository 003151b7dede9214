/*
 * Unlike Zendesk's help screen with its Help Center content, this stub shows only "Support" and an
 * anonymous identity's name and email.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/** Stand-in for the Zendesk Support SDK 1.x help screen: shows who the support session is for. */
public class SupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Support");
        Identity identity = ZendeskConfig.INSTANCE.getIdentity();
        if (identity instanceof AnonymousIdentity) {
            text.append("\n").append(((AnonymousIdentity) identity).getName())
                    .append("\n").append(((AnonymousIdentity) identity).getEmail());
        }
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView view = new TextView(this);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setContentView(view);
    }

    /** Opens the support screen. */
    public static class Builder {

        public void show(Context context) {
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
