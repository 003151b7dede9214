/*
 * Shows the user hierarchy fetched from the server as a flat, indented list. onCreate binds the
 * views, wires row taps and starts the fetch. Each successful response flattens the tree into
 * mUsers and installs a new adapter over it. A row tap or the add menu item starts the user editor
 * for a result, and an OK result triggers another fetch.
 */
package com.belnera.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.HierarchyUser;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The company's users as an indented hierarchy: a row opens the user for editing, the menu adds
 * one, and the list reloads when that screen reports a change.
 */
public class UsersHierarchyActivity extends SPActivity {

	@InjectView(R.id.toolbar)
	Toolbar mToolbar;

	@InjectView(R.id.manage_users_listview)
	ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_users);
		// Must come after setContentView, because injection looks the views up in the inflated
		// layout.
		ButterKnife.inject(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The row position indexes mUsers, the same list the adapter was built from, and
				// rows exist only once that list is set.
				HierarchyUser user = mUsers.get(i);
				openUser(user);
			}
		});

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getHierarchy(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_users, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result;
		switch (id) {
			case R.id.add_user:
				openUser(null);
				result = true;
				break;
			case android.R.id.home:
				finish();
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void openUser(HierarchyUser user) {
		Intent intent = new Intent(UsersHierarchyActivity.this, ManagedUserActivity.class);
		// A null user sends no id extra; the add menu item opens the editor this way.
		if (user != null)
			intent.putExtra(ManagedUserActivity.USER_ID, user.userId);
		// onActivityResult does not check this request code, so any OK result from any launched
		// activity reloads the list.
		startActivityForResult(intent, 1234);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK reloads the list; cancelling the editor leaves it as it was.
		if (resultCode == RESULT_OK) {
			getHierarchy(true);
		}
	}

	private void getHierarchy(boolean fresh) {
		SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
		Call<HierarchyUser> call = service.userHierarchy();
		call.enqueue(new Callback<HierarchyUser>() {
			@Override
			public void onResponse(Call<HierarchyUser> call, Response<HierarchyUser> response) {
				// Any status below 400 counts as success; error statuses and network failures
				// leave the current list unchanged.
				if (response.code() < 400) {
					updateList(response.body());
				}
			}

			@Override
			public void onFailure(Call<HierarchyUser> call, Throwable t) {

			}
		});
	}

	List<HierarchyUser> mUsers;
	private void updateList(HierarchyUser hierarchyUser) {
		// mUsers and the adapter are replaced together, so row taps and rendered rows keep
		// indexing the same list.
		mUsers = HierarchyUser.flatArrayFromUser(hierarchyUser);
		UsersAdapter adapter = new UsersAdapter(this, mUsers);
		mListView.setAdapter(adapter);
	}


	public class UsersAdapter extends ArrayAdapter<HierarchyUser>
	{
		public UsersAdapter(Context context, List<HierarchyUser> users)
		{
			// Resource id 0 is never used to inflate, because getView inflates its own row layout.
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			HierarchyUser user = getItem(position);

			// Recycled rows are reused, so every field below is set on each call, not only when a
			// row is inflated.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.user_item, parent, false);
			}

			TextView nameTextView = convertView.findViewById(R.id.row_title);
			TextView statusTextView = convertView.findViewById(R.id.row_subtitle);
			ImageView downArrow = convertView.findViewById(R.id.downArrow);
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) downArrow.getLayoutParams();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Converts dp to pixels: a level n above zero gets 10dp plus n times 38dp, each term
			// rounded separately. At density 2.0, level 2 gives 20 + 2*76 = 172 px, while level 0
			// gets 20dp, which is 40 px.
			if (user.hierarchyLevel > 0) {
				margins.leftMargin = (int) (10 * dm.density) + user.hierarchyLevel * (int) (38 * dm.density);
			}
			else {
				margins.leftMargin = (int) (20 * dm.density);
			}
			downArrow.setLayoutParams(margins);

			// The arrow marks users who have children; INVISIBLE keeps its space, so the names
			// stay aligned.
			if (user.children.size() > 0)
				downArrow.setVisibility(View.VISIBLE);
			else
				downArrow.setVisibility(View.INVISIBLE);

			nameTextView.setText(user.fullName());
			statusTextView.setText("(" + user.status + ")");

			// Return the completed view to render on screen
			return convertView;
		}
	}

}
