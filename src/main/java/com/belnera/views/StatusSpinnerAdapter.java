/*
 * Spinner adapter over a list of Status objects whose drop-down rows show each status's name on
 * that status's color, while the closed spinner view keeps the ArrayAdapter behaviour.
 */
package com.belnera.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.realm.Status;

import java.util.List;

public class StatusSpinnerAdapter extends ArrayAdapter<Status>
{
	/**
	 * Same list given to the superclass, kept so rows can read Status fields by position.
	 */
	private List<Status> mStatuses;

	public StatusSpinnerAdapter (Context context, int resource, List<Status> statuses)
	{
		super (context, resource, statuses);

		mStatuses = statuses;
	}

	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent)
	{
		View row = convertView;

		// A recycled row is reused as is, and only a null convertView inflates a new one; text and
		// color are set on every call, so stale values from reuse are overwritten.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.spinner_rows, null);
		}

		TextView tv = row.findViewById(R.id.spinner_row);

		// The value is applied directly as a color int.
		int backgroundColor = mStatuses.get(position).realmGet$color();
		tv.setBackgroundColor(backgroundColor);

		tv.setText(mStatuses.get(position).realmGet$name());

		return row;
	}
}
