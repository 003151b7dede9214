/*
 * Edits a postal address split into six text fields and hands it back to the caller as an activity
 * result. Values arrive as intent extras under the keys number, street, unit, city, state and zip.
 * On the way out the same keys are written back, so the caller reads the result with the keys it
 * sent. Leaving by Back or by the toolbar's home arrow returns the current field contents with
 * RESULT_OK.
 */
package com.belnera.activities.pins;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.misc.CommonHelpers;

public class AddressActivity extends SPActivity {

	@InjectView(R.id.toolbar)
	Toolbar mToolbar;
	@InjectView(R.id.add_edit_house_number)
	EditText mHouseNumberEdit;
	@InjectView(R.id.add_edit_street_name)
	EditText mStreetNameEdit;
	@InjectView(R.id.add_edit_unit)
	EditText mUnitEdit;
	@InjectView(R.id.add_edit_city)
	EditText mCityEdit;
	@InjectView(R.id.add_edit_state)
	EditText mStateEdit;
	@InjectView(R.id.add_edit_zip)
	EditText mZipEdit;
	@InjectView(R.id.scrollView)
	ScrollView scrollContainer;

	public void initViews() {
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_address);
			ButterKnife.inject(this);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setTitle("Address");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// With no extras every field stays empty; an extra that is absent among present ones
			// gives a null string for that field.
			Bundle arguments = getIntent().getExtras();
			if (arguments != null) {
				mHouseNumberEdit.setText(arguments.getString("number"));
				mStreetNameEdit.setText(arguments.getString("street"));
				mUnitEdit.setText(arguments.getString("unit"));
				mCityEdit.setText(arguments.getString("city"));
				mStateEdit.setText(arguments.getString("state"));
				mZipEdit.setText(arguments.getString("zip"));
			}
			
			// Focus goes to the first field, so editing starts at the house number.
			mHouseNumberEdit.requestFocus();
		}catch(Exception ex){
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back never cancels: the result is always RESULT_OK carrying all six fields, even when
	 * nothing changed. The keyboard is hidden before finish so it does not linger over the
	 * previous screen.
	 */
	@Override
	public void onBackPressed() {
		CommonHelpers.hideKeyboard(this);
		Intent intent = new Intent();
		intent.putExtra("number", mHouseNumberEdit.getText().toString());
		intent.putExtra("street", mStreetNameEdit.getText().toString());
		intent.putExtra("unit", mUnitEdit.getText().toString());
		intent.putExtra("city", mCityEdit.getText().toString());
		intent.putExtra("state", mStateEdit.getText().toString());
		intent.putExtra("zip", mZipEdit.getText().toString());
		setResult(RESULT_OK, intent);

		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The save item only reports the event as handled; saving happens through the back path. Home
	 * calls onBackPressed, which sets the result and finishes, and then falls through so the
	 * superclass sees the item too and supplies the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		switch (id) {
			case R.id.action_add_edit_save:
				result = true;
				break;
			case android.R.id.home:
				onBackPressed();
				// falls through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
