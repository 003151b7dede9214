/*
 * Alert dialog builder that uses a custom layout; once shown, it fills the layout's title and
 * message text views and makes its OK button dismiss the dialog.
 */
package com.belnera.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnera.R;

public class LoggedOutAlertDialogBuilder extends AlertDialog.Builder
{
    public LoggedOutAlertDialogBuilder(Context context)
    {
        super(context);
	    setView(R.layout.logged_out_dialog);
    }

    public AlertDialog show(String title, String message)
    {
	    // The layout's views exist only after super.show() creates the dialog, so the lookups
	    // below must follow it; a null title or message is shown as empty text.
	    final AlertDialog dialog = super.show();

	    TextView titleTextView = dialog.findViewById(R.id.titleTextView);
	    titleTextView.setText((title == null) ? "" : title);

	    TextView messageTextView = dialog.findViewById(R.id.messageTextView);
	    messageTextView.setText((message == null) ? "" : message);

	    Button okButton = dialog.findViewById(R.id.okButton);

	    okButton.setOnClickListener(new View.OnClickListener()
	    {
		    @Override
		    public void onClick(View v)
		    {
			    dialog.dismiss();
		    }
	    });

	    return dialog;
    }
}
