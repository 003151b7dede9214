/*
 * Handles taps on rows of the territories list. A tap flips the row's checkbox and adds the
 * territory's id to the fragment's hidden set when the box becomes unchecked, or removes it when
 * it becomes checked. It then saves the set to preferences and asks the activity to rebuild its
 * options menu.
 */
package com.belnera.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.misc.SPHelper;

/**
 * Toggles a territory's visibility and stores the hidden territory ids.
 */
class TerritoriesItemClickListener implements AdapterView.OnItemClickListener {

	final TerritoriesFragment fragment;

	TerritoriesItemClickListener(final TerritoriesFragment t) {
		fragment = t;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		((SPActivity) fragment.getActivity()).track ("territories", "select");
		final CheckBox cb = view.findViewById(R.id.checkbox);
		cb.setChecked(!cb.isChecked());

		// The row position indexes the fragment's territory list, so the list and the rows must
		// keep the same order; ids are stored as strings because a string set is what gets
		// persisted.
		if (!cb.isChecked())
			fragment.mHiddenTerritories.add(fragment.mTerritories.get(position).id + "");
		else
			fragment.mHiddenTerritories.remove(fragment.mTerritories.get(position).id + "");

		// The whole set is written under the hiddenterritories key on every tap.
		SPHelper.getInstance().getSharer().edit().putStringSet("hiddenterritories", fragment.mHiddenTerritories).commit();
		fragment.getActivity().invalidateOptionsMenu();
	}

}
