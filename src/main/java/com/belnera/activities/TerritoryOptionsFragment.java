/*
 * Edits a territory's name, colour and assigned users before handing it back to the host activity.
 * The territory arrives in the arguments bundle and its colour seeds the selected colour. initUI
 * starts an asynchronous fetch of the user hierarchy, which fills the user list and then the
 * assigned-to names. The colour picker and the multi-choice users dialog update the selected
 * colour and the territory's user ids. The next menu item validates the name, writes name and
 * colour into the territory and calls the listener, which the host must implement.
 */
package com.belnera.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.HierarchyUser;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.Territory;
import com.woalk.apps.lib.colorpicker.ColorPickerDialog;
import com.woalk.apps.lib.colorpicker.ColorPickerSwatch;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * Use the {@link TerritoryOptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TerritoryOptionsFragment extends SPFragment {

    /**
     * Argument key that newInstance writes the territory under and onCreate reads it from.
     */
    private static final String TERRITORY_KEY = "territory";


    /**
     * Palette for the picker, 80 colours in sixteen runs of five, matching the five columns
     * requested in onColorClick.
     */
    private static final int[] COLORS = {
            Color.parseColor("#ffffff"),
            Color.parseColor("#c6c6c6"),
            Color.parseColor("#8e8e8e"),
            Color.parseColor("#545454"),
            Color.parseColor("#1c1c1c"),

            Color.parseColor("#005446"),
            Color.parseColor("#00967d"),
            Color.parseColor("#00d8b4"),
            Color.parseColor("#49ffe0"),
            Color.parseColor("#d8fff8"),

            Color.parseColor("#d8ffeb"),
            Color.parseColor("#6dffb6"),
            Color.parseColor("#00ff7f"),
            Color.parseColor("#00a854"),
            Color.parseColor("#005446"),

            Color.parseColor("#005b00"),
            Color.parseColor("#00ad00"),
            Color.parseColor("#00ff00"),
            Color.parseColor("#6dff6d"),
            Color.parseColor("#d8ffd8"),

            Color.parseColor("#ebffd8"),
            Color.parseColor("#b6ff6d"),
            Color.parseColor("#7fff00"),
            Color.parseColor("#59b200"),
            Color.parseColor("#336600"),

            Color.parseColor("#545400"),
            Color.parseColor("#969600"),
            Color.parseColor("#d8d800"),
            Color.parseColor("#ffff49"),
            Color.parseColor("#ffffd8"),

            Color.parseColor("#fff5d8"),
            Color.parseColor("#ffdf82"),
            Color.parseColor("#ffca2b"),
            Color.parseColor("#cc9900"),
            Color.parseColor("#664c00"),

            Color.parseColor("#703800"),
            Color.parseColor("#d16800"),
            Color.parseColor("#ff952b"),
            Color.parseColor("#ffc082"),
            Color.parseColor("#ffebd8"),

            Color.parseColor("#ffe2d8"),
            Color.parseColor("#ffa182"),
            Color.parseColor("#ff602b"),
            Color.parseColor("#d63500"),
            Color.parseColor("#7a1e00"),

            Color.parseColor("#700000"),
            Color.parseColor("#d10000"),
            Color.parseColor("#ff2b2b"),
            Color.parseColor("#ff8282"),
            Color.parseColor("#ffd8d8"),

            Color.parseColor("#ffd8eb"),
            Color.parseColor("#ff82c0"),
            Color.parseColor("#ff2b95"),
            Color.parseColor("#cc0066"),
            Color.parseColor("#660033"),

            Color.parseColor("#5b005b"),
            Color.parseColor("#ad00ad"),
            Color.parseColor("#ff00ff"),
            Color.parseColor("#ff6dff"),
            Color.parseColor("#ffd8ff"),

            Color.parseColor("#ebd8ff"),
            Color.parseColor("#c082ff"),
            Color.parseColor("#952bff"),
            Color.parseColor("#6600cc"),
            Color.parseColor("#330066"),

            Color.parseColor("#000070"),
            Color.parseColor("#0000d1"),
            Color.parseColor("#2b2bff"),
            Color.parseColor("#8282ff"),
            Color.parseColor("#d8d8ff"),

            Color.parseColor("#d8e5ff"),
            Color.parseColor("#82abff"),
            Color.parseColor("#2b71ff"),
            Color.parseColor("#0044cc"),
            Color.parseColor("#002266"),

            Color.parseColor("#003d5b"),
            Color.parseColor("#0073ad"),
            Color.parseColor("#00a9ff"),
            Color.parseColor("#6dceff"),
            Color.parseColor("#d8f2ff")};

    @InjectView(R.id.titleEditText)
	EditText mNameEditText;

	@InjectView(R.id.assignedToTextView)
	TextView mAssignedToTextView;

	@InjectView(R.id.colorView)
	View mColorView;

	private OnTerritoryOptionsInteraction mListener;

    /**
     * Opaque red in ARGB, kept only by a fragment created without arguments; onCreate otherwise
     * replaces it with the territory's parsed colour.
     */
    private int mSelectedColor = 0xFFFF0000;

	/**
	 * Set only from the arguments, yet initUI, the users dialog and done dereference it, so the
	 * fragment must be built through newInstance.
	 */
	Territory mTerritory;

	// Required empty public constructor
	public TerritoryOptionsFragment() {
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
     * @param t Territory object
     * @return territory fragment
	 */
	public static TerritoryOptionsFragment newInstance(final Territory t) {
		final TerritoryOptionsFragment fragment = new TerritoryOptionsFragment();
		final Bundle args = new Bundle();
		args.putParcelable(TERRITORY_KEY, t);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the screen has a text
		// field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setHasOptionsMenu(true);
		// The title starts as Add and switches to Edit only when the territory's id is positive.
		getActionBar().setTitle("Add Territory");
		if (getArguments() != null) {
			mTerritory = getArguments().getParcelable(TERRITORY_KEY);
            // The stored colour string is turned into an int here, and done writes it back as
            // #RRGGBB.
            mSelectedColor = CommonHelpers.parseColor(mTerritory.color);
			if (mTerritory.id > 0)
				getActionBar().setTitle("Edit Territory");
		}
	}

	@Override
	public View getRootView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_territory_options, container, false);
	}


	@Override
	public void initUI() {

		// The fetch is asynchronous, so the assigned-to label stays empty until the response
		// arrives.
		getUsers();

        mColorView.setBackgroundColor(mSelectedColor);

		// A null name leaves the field as the layout defines it.
		if (mTerritory.name != null) {
			mNameEditText.setText(mTerritory.name);
		}
	}

	/**
	 * Linear search of the fetched users; an id not among them yields an empty string, which shows
	 * as a blank between commas.
	 */
	private String getUserName(final int id) {
		for (final HierarchyUser u : mUsers) {
			if (u.userId == id)
				return u.fullName();
		}
		return "";
	}

	/**
	 * Puts the separator before every name except the first: ids 3 and 7 belonging to users named
	 * Ann and Bo give "Ann, Bo". An empty id list clears the label.
	 */
	private void updateAssignedNames() {
		final StringBuilder sb = new StringBuilder();
		String prefix = "";
		for (final int id : mTerritory.userIds) {
			sb.append(prefix);
			prefix = ", ";
			sb.append(getUserName(id));
		}
		mAssignedToTextView.setText(sb.toString());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.territory_options, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		boolean result;
		switch (id) {
			// Only the next item is handled here; every other item goes to the superclass.
			case R.id.next:
				done();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

        return result;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// Attaching to a host that lacks the interface fails at once instead of later in done.
		if (context instanceof OnTerritoryOptionsInteraction)
			mListener = (OnTerritoryOptionsInteraction) context;
		else
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is dropped on detach, so done may only run while the fragment is attached.
		mListener = null;
	}


    @OnClick(R.id.chooseColorRelativeLayout)
    public void onColorClick(final View view)
    {
        // Opens the picker over the palette with the current colour preselected, in five columns
        // of small swatches. A choice updates the field and the swatch at once, but the territory
        // receives the colour only in done.
        final ColorPickerDialog colorPicker = ColorPickerDialog.newInstance("Select Color", COLORS, mSelectedColor, 5,
                ColorPickerDialog.SIZE_SMALL);
        colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(final int color) {
                mSelectedColor = color;
                mColorView.setBackgroundColor(mSelectedColor);
            }
        });
        colorPicker.show(getFragmentManager(), "color");
    }

	@OnClick(R.id.assignedToRelativeLayout)
    public void onAssignedToClick(View view)
    {
		// A copy, so that Cancel leaves the territory's users as they were; OK puts it in place and
		// refreshes the names.
		final List<Integer> selectedUsers = new ArrayList<>(mTerritory.userIds);

		// Parallel arrays indexed like mUsers, so the dialog's which index maps straight back to a
		// user; before the fetch answers, both arrays are empty and the dialog lists nobody.
		String[] names = new String[mUsers.size()];
		boolean[] checks = new boolean[mUsers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = mUsers.get(i).fullName();
			checks[i] = selectedUsers.contains(mUsers.get(i).userId);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Assigned to:")
				   .setMultiChoiceItems(names, checks, new DialogInterface.OnMultiChoiceClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						   if (isChecked) {
							   selectedUsers.add(mUsers.get(which).userId);
						   } else if (selectedUsers.contains(mUsers.get(which).userId)) {
							   // Removes by the position that indexOf finds, because remove with
							   // an int argument on a List<Integer> would treat the id as an
							   // index.
							   selectedUsers.remove(selectedUsers.indexOf(Integer.valueOf(mUsers.get(which).userId)));
						   }
					   }
				   })
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   mTerritory.userIds = selectedUsers;
						   updateAssignedNames();
					   }
				   })
				   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   // User cancelled the dialog
					   }
				   });
		builder.show();
	}

    /**
     * Flattened user hierarchy from the server; it starts empty so that name lookups and the
     * dialog work before the fetch completes.
     */
    List<HierarchyUser> mUsers = new ArrayList<>();
	private void getUsers() {
		// Each call builds a service carrying the local user's auth token.
		SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
		Call<HierarchyUser> call = service.userHierarchy();
		call.enqueue(new Callback<HierarchyUser>() {
			@Override
			public void onResponse(Call<HierarchyUser> call, Response<HierarchyUser> response) {
				// Any status below 400 counts as success; error statuses and failures leave the
				// previous list and label unchanged.
				if (response.code() < 400) {
					mUsers = HierarchyUser.flatArrayFromUser(response.body());
					updateAssignedNames();
				}
			}

			@Override
			public void onFailure(Call<HierarchyUser> call, Throwable t) {

			}
		});
	}

	private void done()
	{
		// The name is trimmed, so a name of only spaces counts as empty: a toast appears, the
		// method returns, and the territory is left untouched.
		final String name = mNameEditText.getText().toString().trim();
		if (name.length() == 0) {
			ToastHelper.makeSingletoneToast(R.string.enter_name, Gravity.CENTER);
			return;
		}

		CommonHelpers.hideKeyboard(getActivity());

		mTerritory.name = name;
        // Masks off the alpha byte and prints the low 24 bits as six uppercase hex digits, so
        // 0xFF00A854 becomes #00A854.
        mTerritory.color = String.format("#%06X", 0xFFFFFF & mSelectedColor);
		// The same territory object goes back to the host, which in TerritoryActivity replaces
		// this screen with the draw fragment and puts the step on the back stack.
		mListener.onTerritoryOptionsDone(mTerritory);
	}

	/**
	 * Host callback, checked in onAttach.
	 */
	public interface OnTerritoryOptionsInteraction {
		void onTerritoryOptionsDone(Territory territory);
	}

}
