/*
 * Builds indeterminate progress dialogs with the MaterialDialog builder and shows them right away,
 * with a default variant that uses fixed loading and wait string resources.
 */
package com.belnera.views;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnera.R;

public class DialogUtils
{
	public static MaterialDialog getProgressDialog (Context context, int headerId, int messageId)
	{
		return new MaterialDialog.Builder(context)
				.progress(true, 0)
				.title(headerId)
				.content(messageId)
				.show();
	}

	public static MaterialDialog getDefaultProgressDialog (Context context)
	{
		return getProgressDialog(context, R.string.loading, R.string.wait);
	}
}
