package com.belnera.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.retrofit.Territory;

/**
 * Hosts the territory editor for the territory passed in, or a new one, and closes with RESULT_OK
 * once it is saved or deleted.
 */
public class TerritoryActivity extends SPActivity
		implements DrawTerritoryFragment.OnDrawTerritoryInteraction,
		TerritoryOptionsFragment.OnTerritoryOptionsInteraction {


	private static final String TERRITORY_KEY = "territory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_territory);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Falls back to an empty Territory only when there are no extras; extras without the key
		// give null from getParcelable.
		Territory t = new Territory();

		Bundle arguments = getIntent().getExtras();
		if (arguments != null)
			t = arguments.getParcelable(TERRITORY_KEY);

		// After a re-creation the fragment manager has put back the editor with its edits.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Not added to the back stack, so Back from this first screen leaves the activity.
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
					.replace(R.id.content, DrawTerritoryFragment.newInstance(t));
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back, so a back-stacked screen is popped before the activity
				// closes.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onTerritorySaved(Territory territory) {
		// Reports success only; the saved territory is not put in a result intent. The kept
		// territories are stale now, so the list and the home map fetch them again.
		TerritoryHelper.getInstance().needsRefresh = true;
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onTerritoryOptionsDone(Territory territory) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Back-stacked so Back undoes this replace and restores the fragment shown before it.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
				.replace(R.id.content, DrawTerritoryFragment.newInstance(territory))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null);

		fragmentTransaction.commit();
	}
}
