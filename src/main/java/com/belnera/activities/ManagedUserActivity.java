/*
 * Lets the user create a new user invitation or edit an existing user's profile, access levels,
 * teams and status, including a two-step deactivation that reassigns the user's reports and pins.
 * onCreate chooses the mode from the intent extras: with extras it loads details from the server,
 * and without them it starts a fresh UserDetails in the invited state. Teams and pin access levels
 * load in parallel into mTeams and mLevels, which the pickers and label helpers read; because the
 * responses can arrive in any order, each refresh helper redraws its labels whenever new data
 * lands. Picker choices are written straight into mUserDetails, and save copies the form fields
 * into it before posting to the add or edit endpoint and caching the server's reply. All network
 * calls are enqueued, so their callbacks arrive later and do the UI updates.
 */
package com.belnera.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.LocalUser;
import com.belnera.realm.User;
import com.belnera.retrofit.Deactivation;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.PinAccessLevel;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.Team;
import com.belnera.retrofit.UserDependencies;
import com.belnera.retrofit.UserDetails;
import com.belnera.views.DialogUtils;
import com.belnera.views.InactivateUserAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManagedUserActivity extends SPActivity {

	@InjectView(R.id.toolbar) Toolbar mToolbar;

	@InjectView(R.id.firstNameEditText) EditText mFirstNameEditText;
	@InjectView(R.id.lastNameEditText) EditText mLastNameEditText;
	@InjectView(R.id.emailEditText) EditText mEmailEditText;
	@InjectView(R.id.phoneEditText) EditText mPhoneEditText;
	@InjectView(R.id.titleEditText) EditText mTitleEditText;

	@InjectView(R.id.assignedToTextView) TextView mAssignedToTextView;
	@InjectView(R.id.teamTextView) TextView mTeamTextView;
	@InjectView(R.id.canViewTextView) TextView mCanViewTextView;
	@InjectView(R.id.canEditTextView) TextView mCanEditTextView;
	@InjectView(R.id.teamsCanViewTextView) TextView mTeamsCanViewTextView;
	@InjectView(R.id.teamsCanEditTextView) TextView mTeamsCanEditTextView;

	@InjectView(R.id.adminCheckBox) CheckBox mIsAdministratorCheckBox;
	@InjectView(R.id.manageUsersCheckBox) CheckBox mCanManageUsersCheckBox;
	@InjectView(R.id.importCheckBox) CheckBox mCanImportPinsCheckBox;
	@InjectView(R.id.reportsCheckBox) CheckBox mCanShareReportsCheckBox;

	@InjectView(R.id.currentStatusTextVew) TextView mStatusTextView;
	@InjectView(R.id.statusRelativeLayout) RelativeLayout mStatusRelativeLayout;
	@InjectView(R.id.assignedToRelativeLayout) RelativeLayout mReportsToRelativeLayout;
	@InjectView(R.id.teamRelativeLayout) RelativeLayout mTeamRelativeLayout;
	@InjectView(R.id.manageUsersRelativeLayout) RelativeLayout mManageUsersRelativeLayout;

	/**
	 * Stays null in edit mode until the details arrive, and most handlers return without action
	 * while it is null. Pickers write into it directly, so the unsaved edits live here.
	 */
	UserDetails mUserDetails = null;
	/**
	 * 0 means add mode; a positive value is the id from the extras. It decides the toolbar title,
	 * the menu items and whether the email field is editable.
	 */
	int mUserId = 0;

	/**
	 * Both lists are replaced wholesale by server responses. Until then they are empty, so pickers
	 * show no entries and name lookups return "".
	 */
	List<PinAccessLevel> mLevels = new ArrayList<>();
	List<Team> mTeams = new ArrayList<>();

    /**
     * mDeactivation is rebuilt on every entry to the second deactivation step. mDependencies stays
     * null until the first dependencies response arrives.
     */
    Deactivation mDeactivation;
    UserDependencies mDependencies;

	/**
	 * Key for the user id in the intent extras and in the saved instance state.
	 */
	static final String USER_ID = "userid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_user);

		ButterKnife.inject(this);

        // Any extras bundle selects edit mode. getInt yields 0 when the key is absent.
        Bundle arguments = getIntent().getExtras();

		if (arguments != null){
			mUserId = arguments.getInt(USER_ID);

			getUserDetails();
		}
		else{
			// Add mode: a blank UserDetails starts as "invited" and is posted through addUser
			// because its userId is not positive.
			mUserDetails = new UserDetails();
			mUserDetails.currentStatus = "invited";

			// The status picker is hidden because a new user's status is fixed at invited.
			mStatusRelativeLayout.setVisibility(View.GONE);

            me(new AsyncCallback<Me>() {
                @Override
                public void onOperationCompleted(Me result) {
                    // This is filled in later, so a save made before this callback runs keeps
                    // whatever managerId a new UserDetails starts with.
                    mUserDetails.managerId = result.userId;
                }
            });
		}

		// These three calls start independent requests. Their results fill the checkboxes, teams
		// and levels whenever each one arrives.
		enableDisableAdminOptions();
		getTeams();
		getPinAccessLevels();


		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// In edit mode mUserId was set from the extras above, so the title reflects the mode.
		getSupportActionBar().setTitle(mUserId > 0 ? "Edit User" : "Add User");

		String locale = getResources().getConfiguration().locale.getCountry();

		// Prefills the phone field with the country prefix and a trailing space, for example "+44
		// " when areaCodes returns "44". save later splits on that space. In edit mode
		// updateFields replaces the prefill once details arrive, but only when they carry a phone
		// or area code.
		String areaCode =  "+" + LocationUtils.areaCodes(locale) + " ";
		mPhoneEditText.setText(areaCode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the id under the same key used for the intent extras.
		outState.putInt(USER_ID, this.mUserId);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_edit_user, menu);

		// Indices refer to item order in the menu resource: item 2 is retitled in add mode, and
		// items 0 and 1 are shown only for an invited user. This runs again after
		// invalidateOptionsMenu in getUserDetails, which is the first time mUserDetails is
		// non-null in edit mode.
		if (mUserId == 0){
			menu.getItem(2).setTitle("Send Invite");
		}
		else if(mUserDetails != null && mUserDetails.currentStatus.equals("invited")){
			menu.getItem(0).setVisible(true);
			menu.getItem(1).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case android.R.id.home:
				finish();
				break;
			case R.id.action_add_edit_save:
				save();
				break;
			case R.id.action_resend:
				resendInvite();
				break;
			case R.id.action_cancel:
				cancelInvite();
				break;
		}


		// Handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void enableDisableAdminOptions() {
		
		// The privileged boxes start disabled so they can't be toggled before the signed-in user's
		// rights are known.
		mIsAdministratorCheckBox.setEnabled(false);
		mCanImportPinsCheckBox.setEnabled(false);
		mCanShareReportsCheckBox.setEnabled(false);

        me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                // Administrator rights enable the three privileged boxes. The manage-users box is
                // not touched here.
                mIsAdministratorCheckBox.setEnabled(result.isAdministrator);
                mCanImportPinsCheckBox.setEnabled(result.isAdministrator);
                mCanShareReportsCheckBox.setEnabled(result.isAdministrator);

                // Hierarchy access decides whether the team, reports-to and manage-users rows and
                // the team access labels are visible at all.
                mTeamRelativeLayout.setVisibility(result.canAccessCompanyHierarchy ? View.VISIBLE : View.GONE);
                mReportsToRelativeLayout.setVisibility(result.canAccessCompanyHierarchy ? View.VISIBLE : View.GONE);
                mManageUsersRelativeLayout.setVisibility(result.canAccessCompanyHierarchy ? View.VISIBLE : View.GONE);

                mTeamsCanViewTextView.setVisibility(result.canAccessCompanyHierarchy ? View.VISIBLE : View.GONE);
                mTeamsCanEditTextView.setVisibility(!result.canAccessCompanyHierarchy ? View.GONE : View.VISIBLE);
            }
        });
	}

	private void resendInvite(){
		
		if (mUserDetails != null){
			// The progress dialog is cancelled on either callback, and the activity stays open in
			// both cases.
			final MaterialDialog mProgressDialog = DialogUtils.getDefaultProgressDialog(this);

			SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
			Call<Void> call = service.resendInvitation(mUserDetails.userId);
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					mProgressDialog.cancel();
					
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					mProgressDialog.cancel();
				}
			});

		}
	}
	
	private void cancelInvite(){
		if (mUserDetails != null){
			final MaterialDialog mProgressDialog = DialogUtils.getDefaultProgressDialog(this);

			SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
			Call<Void> call = service.cancelInvitation(mUserDetails.userId);
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					// Any status below 400 counts as success: RESULT_OK goes back to the caller
					// and the screen closes. Otherwise only the dialog goes away.
					if (response.code() < 400){
						setResult(RESULT_OK);
						finish();
					}

					mProgressDialog.cancel();
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					mProgressDialog.cancel();
				}
			});
		}
	}

	private void save(){
		if (mUserDetails != null){
			// The dialog is cancelled on every exit path, including the early return for an
			// invalid phone number.
			final MaterialDialog mProgressDialog = DialogUtils.getDefaultProgressDialog(this);

			CommonHelpers.hideKeyboard(this);

			// Form values are copied into mUserDetails before the request, so they remain there
			// even if the request fails.
			mUserDetails.firstName = mFirstNameEditText.getText().toString().trim();
			mUserDetails.lastName = mLastNameEditText.getText().toString().trim();
			mUserDetails.emailAddress = mEmailEditText.getText().toString().trim();

			String phoneText = mPhoneEditText.getText().toString().trim();

			// Validation runs before the split below, which needs a space-separated prefix and
			// number.
			if (!LocationUtils.isPhoneNumberValid(phoneText)) {
				ToastHelper.makeSingletoneToast(getString(R.string.phone_number_invalid));
				mProgressDialog.cancel();
				return;
			}

			// The text is split on spaces: "+1 5550100" gives area code "+1" and phone "5550100".
			// Text after a second space is not kept, so "+1 555 0100" stores phone "555".
			String areaCode = phoneText.split(" ")[0];
			String phone =  phoneText.split(" ")[1];

			mUserDetails.phoneNumber = phone;
			mUserDetails.areaCode = areaCode;

			mUserDetails.title = mTitleEditText.getText().toString().trim();

			mUserDetails.isAdministrator = mIsAdministratorCheckBox.isChecked();
			mUserDetails.canManageUsers = mCanManageUsersCheckBox.isChecked();
			mUserDetails.canImportPins = mCanImportPinsCheckBox.isChecked();
			mUserDetails.canShareReports = mCanShareReportsCheckBox.isChecked();
			
			SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
			
			Call<UserDetails> call;
			// A positive userId means an existing user, which is edited by id. Otherwise the
			// details are posted as a new user.
			if (mUserDetails.userId > 0){
				call = service.editUser(mUserDetails.userId, mUserDetails);
			}
			else
			{
				call = service.addUser(mUserDetails);
			}

			call.enqueue(new Callback<UserDetails>() {
				@Override
				public void onResponse(Call<UserDetails> call, Response<UserDetails> response) {
					// On success the server's copy is cached through saveUsers before the screen
					// closes with RESULT_OK. On an error status the screen stays open.
					if (response.code() < 400){
						List<UserDetails> list = new ArrayList<>();

						UserDetails u = response.body();
						// The literal is compared first, so a null status gives isActive false
						// instead of throwing.
						u.isActive = "active".equals(u.currentStatus);

						list.add(u);

						UserHelper.getInstance().saveUsers(list);
						
						setResult(RESULT_OK);
						finish();
					}

					mProgressDialog.cancel();
				}

				@Override
				public void onFailure(Call<UserDetails> call, Throwable t) {
					mProgressDialog.cancel();
				}
			});
		}
	}

    @OnClick(R.id.teamRelativeLayout)
    public void onTeamClick(View view){
        if (mUserDetails != null){
            List<String> namesList = new ArrayList<>();
            // Teams shown in the dialog, index-aligned with namesList
            final List<Team> teamsList = new ArrayList<>();

            // Teams managed by the user being edited are left out of the choices.
            for (Team t : mTeams) {

                if (t.managerId != mUserDetails.userId) {
                    namesList.add(t.teamName);
                    teamsList.add(t);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Team")
                    .setItems(namesList.toArray(new String[namesList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // which indexes the filtered list, which is why teamsList is kept
                            // aligned with namesList.
                            mUserDetails.team = teamsList.get(which).teamName;

                            mTeamTextView.setText(mUserDetails.team);
                        }
                    });
            builder.show();
        }
    }

	@OnClick(R.id.assignedToRelativeLayout)
	public void onAssignedToClick(View view){
		if (mUserDetails != null){
            List<String> namesList = new ArrayList<>();
            // Teams shown in the dialog, index-aligned with namesList
            final List<Team> teamsList = new ArrayList<>();

            for (Team t : mTeams) {

                // The same filter as the team picker, but each entry is listed by manager name and
                // yields that team's managerId.
                if (t.managerId != mUserDetails.userId) {
                    namesList.add(t.managerName());
                    teamsList.add(t);
                }
            }

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Reports To")
					.setItems(namesList.toArray(new String[namesList.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							mUserDetails.managerId = teamsList.get(which).managerId;

							// A one-element array makes getTeamsTexts return just that manager's
							// name.
							mAssignedToTextView.setText(getTeamsTexts(new int[]{mUserDetails.managerId}));
						}
					});
			builder.show();
		}
	}

	@OnClick(R.id.canViewRelativeLayout)
	public void onCanViewClick(View view){
		if (mUserDetails != null){

			String[] names = new String[mLevels.size()];

			// Labels follow the order of mLevels, so which in the listener maps straight back to a
			// level.
			for (int i=0; i!= names.length; i++){
				names[i] = mLevels.get(i).display;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Can View Pins")
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int levelId = mLevels.get(which).id;

							mUserDetails.primaryViewAccess = levelId;
							// Keeps edit access at or below view access: choosing view level 2
							// while edit is 3 lowers edit to 2.
							mUserDetails.primaryEditAccess = Math.min(levelId, mUserDetails.primaryEditAccess);

							updateLevelsRelatedFields();
						}
					});
			builder.show();
		}
	}

	@OnClick(R.id.canEditRelativeLayout)
	public void onCanEditClick(View view){
		if (mUserDetails != null){

			String[] names = new String[mLevels.size()];

			for (int i=0; i!= names.length; i++){
				names[i] = mLevels.get(i).display;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Can Edit Pins")
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int levelId = mLevels.get(which).id;

							mUserDetails.primaryEditAccess = levelId;
							// The mirror rule: choosing edit level 3 while view is 2 raises view
							// to 3.
							mUserDetails.primaryViewAccess = Math.max(levelId, mUserDetails.primaryViewAccess);

							updateLevelsRelatedFields();
						}
					});
			builder.show();
		}
	}

	@OnClick(R.id.teamsCanViewRelativeLayout)
	public void onTeamsCanViewClick(View view){
		if (mUserDetails != null){

			final ArrayList<Team> selectedTeams = new ArrayList<>();

			// Teams are shown by manager name and identified by managerId. Access arrays therefore
			// hold manager ids.
			String[] names = new String[mTeams.size()];
			boolean[] checks = new boolean[mTeams.size()];

			for (int i=0; i!= names.length; i++){
				names[i] = mTeams.get(i).managerName();
				checks[i] = false;
				// The array can be null for a user with no secondary access, in which case nothing
				// starts checked.
				if (mUserDetails.secondaryTeamViewAccess != null) {
					for (int teamId : mUserDetails.secondaryTeamViewAccess) {
						if (teamId == mTeams.get(i).managerId)
							checks[i] = true;
					}
				}
				// Pre-checked teams start out selected
				if (checks[i])
					selectedTeams.add(mTeams.get(i));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Teams Can View")
					.setMultiChoiceItems(names, checks,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which,
													boolean isChecked) {
									// Toggles keep selectedTeams in step with the checks. The
									// contains test avoids removing an entry that is not present.
									if (isChecked) {
										selectedTeams.add(mTeams.get(which));
									} else if (selectedTeams.contains(mTeams.get(which))) {
										selectedTeams.remove(mTeams.get(which));
									}
								}
							})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Ids follow the order of selectedTeams: pre-checked teams in list
							// order, then new checks in tap order. Cancel leaves the stored array
							// untouched.
							int[] ids = new int[selectedTeams.size()];

							for (int i = 0; i < ids.length; i++)
								ids[i] = selectedTeams.get(i).managerId;

							mUserDetails.secondaryTeamViewAccess = ids;

							updateTeamRelatedFields();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.show();
		}
	}

	@OnClick(R.id.teamsCanEditRelativeLayout)
	public void onTeamsCanEditClick(View view){
		if (mUserDetails != null){

			// Same flow as the view picker, but it reads and writes secondaryTeamEditAccess.
			final ArrayList<Team> selectedTeams = new ArrayList<>();

			String[] names = new String[mTeams.size()];
			boolean[] checks = new boolean[mTeams.size()];

			for (int i=0; i!= names.length; i++){
				names[i] = mTeams.get(i).managerName();
				checks[i] = false;
				if (mUserDetails.secondaryTeamEditAccess != null) {
					for (int teamId : mUserDetails.secondaryTeamEditAccess) {
						if (teamId == mTeams.get(i).managerId)
							checks[i] = true;
					}
				}
				// Pre-checked teams start out selected
				if (checks[i])
					selectedTeams.add(mTeams.get(i));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Teams Can Edit")
					.setMultiChoiceItems(names, checks,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which,
													boolean isChecked) {
									if (isChecked) {
										selectedTeams.add(mTeams.get(which));
									} else if (selectedTeams.contains(mTeams.get(which))) {
										selectedTeams.remove(mTeams.get(which));
									}
								}
							})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The edit picker writes its result only when OK is tapped.
							int[] ids = new int[selectedTeams.size()];

							for (int i = 0; i < ids.length; i++)
								ids[i] = selectedTeams.get(i).managerId;

							mUserDetails.secondaryTeamEditAccess = ids;

							updateTeamRelatedFields();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.show();
		}
	}

	@OnClick(R.id.statusRelativeLayout)
	public void onStatusClick(final View view) {

        if (mUserDetails != null) {

            final String[] statuses;
            // Only the opposite status is offered: "inactive" offers "active", and any other
            // status offers "inactive".
            if (mUserDetails.currentStatus.equals("inactive")) {
                statuses = new String[]{"active"};
            } else {
                statuses = new String[]{"inactive"};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Status")
                    .setItems(statuses, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Going inactive goes through the two-step server flow. Going active
                            // only changes the local status, which is sent on the next save.
                            if (statuses[which].equals("inactive")) {
                                onInactivation();
                            } else {
                                mUserDetails.currentStatus = statuses[which];
                                mStatusTextView.setText(mUserDetails.currentStatus);
                            }
                        }
                    });
            builder.show();
        }
	}

    void onInactivation(){
        if (mUserDetails != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The first step only offers Next or Cancel and changes nothing. Next opens the second
            // step.
            builder.setView(R.layout.user_inactivation_dialog);

            final AlertDialog dialog = builder.show();
            Button nextButton = dialog.findViewById(R.id.nextButton);
            Button cancelButton = dialog.findViewById(R.id.cancelButton);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    onInactivation2ndStep();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    void onInactivation2ndStep(){
        // A new Deactivation on each entry discards targets picked in an earlier pass. The source
        // is the id the screen was opened with.
        mDeactivation = new Deactivation();
        mDeactivation.fromUserId = mUserId;

        InactivateUserAlertDialogBuilder builder = new InactivateUserAlertDialogBuilder(this);

        builder.setView(R.layout.user_inactivation_dialog_2nd_step);

        final AlertDialog dialog = builder.show();
        Button previousButton = dialog.findViewById(R.id.previousButton);

        TextView reassignUsersTextView = dialog.findViewById(R.id.reassignUsersTextView);
        reassignUsersTextView.setText(getApplicationContext().getString(R.string.deactivating_reassign_users, mUserDetails.firstName + " " + mUserDetails.lastName));

        TextView reassignPinsTextView = dialog.findViewById(R.id.reassignPinsTextView);
        reassignPinsTextView.setText(getApplicationContext().getString(R.string.deactivating_reassign_pins, mUserDetails.firstName + " " + mUserDetails.lastName));

        final AutoCompleteTextView autoCompleteUsersTextView = dialog.findViewById(R.id.autoCompleteUsersTextView);
        final AutoCompleteTextView autoCompletePinsTextView = dialog.findViewById(R.id.autoCompletePinsTextView);


        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        // The dependencies decide which reassignment targets the user must choose.
        Call<UserDependencies> call = service.getUserDependencies(mUserDetails.userId);

        call.enqueue(new Callback<UserDependencies>() {
            @Override
            public void onResponse(Call<UserDependencies> call, Response<UserDependencies> response) {
                // On an error status the pickers stay unconfigured and mDependencies keeps its
                // earlier value, which is null on the first pass.
                if (response.code() >= 400)
                    return;

                mDependencies = response.body();

                autoCompleteUsersTextView.setEnabled(mDependencies.hasUsers);
                autoCompletePinsTextView.setEnabled(mDependencies.hasPins);

                if (!mDependencies.hasUsers)
                    autoCompleteUsersTextView.setHint("No users");

                if (!mDependencies.hasPins)
                    autoCompletePinsTextView.setHint("No pins");

                // Adapters are attached only after the dependencies are known, even for a picker
                // that was just disabled.
                setUpAutoCompletePinsTextView(autoCompletePinsTextView);
                setUpAutoCompleteUsersTextView(autoCompleteUsersTextView);
            }

            @Override
            public void onFailure(Call<UserDependencies> call, Throwable t) {

            }
        });


        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Going back shows step one again, and Next there builds a fresh second step.
                onInactivation();
            }
        });

        // Created once and captured by the Next listener, so each tap reuses the same service.
        final SpotioEndpoint deactivationService = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        Button nextButton = dialog.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no target chosen. A target is required only for the kinds of dependency
                // the user actually has, so taps do nothing until the dependencies are known.
                if (mDependencies == null)
                    return;

                if (mDeactivation.toManagerId==-1 && mDependencies.hasUsers)
                    ToastHelper.makeSingletoneToast("You must first choose a manager to reassign users to.");
                else if (mDeactivation.pinsToUserId==-1 && mDependencies.hasPins)
                    ToastHelper.makeSingletoneToast("You must first choose a user to reassign pins to.");
                else {
                    Call<Void> call = deactivationService.deactivate(mDeactivation);
                    call.enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Reached for any HTTP response; only a success is told, and tells the
                            // list to reload. The details are reloaded so the form shows the
                            // server's status.
                            if (response.code() < 400) {
                                ToastHelper.makeSingletoneToast("User " + mUserDetails.firstName + " " + mUserDetails.lastName + " deactivated");
                                setResult(RESULT_OK);
                            }
                            dialog.dismiss();

                            // Reloads the details whatever the response was. A network failure in
                            // that reload closes the screen with RESULT_OK.
                            getUserDetails();
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    void setUpAutoCompleteUsersTextView(AutoCompleteTextView textView) {
        if (mUserDetails != null) {

            final List<String> namesList = new ArrayList<>();
            final List<Integer> managersList = new ArrayList<>();

            for (Team t : mTeams) {

                // Candidates are team managers, excluding the user being deactivated.
                if (t.managerId != mUserDetails.userId) {
                    namesList.add(t.managerName());
                    managersList.add(t.managerId);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_dropdown_item_1line, namesList);
            textView.setAdapter(adapter);

            textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object selected = parent.getItemAtPosition(position);
                    // The dropdown filters as the user types, so position is relative to the
                    // filtered adapter. The chosen name is mapped back through namesList, and
                    // duplicate names resolve to the first match.
                    int pos = namesList.indexOf(selected);

                    // managersList is index-aligned with namesList, so the same index gives the
                    // manager id.
                    int managerId = managersList.get(pos);

                    Log.d("ManagedUserActivity", "Selected manager to reassign users to: " + managerId);

                    mDeactivation.toManagerId = managerId;
                }
            });

        }
    }

    void setUpAutoCompletePinsTextView(AutoCompleteTextView textView) {
        // Candidates are the active users in the local cache, without the user being deactivated.
        final List<User> users = UserHelper.getInstance().users();
        final List<User> filteredUsers = new ArrayList<>();

        for (User u : users) {
            if (u.realmGet$id() != mUserDetails.userId && u.realmGet$isActive())
                filteredUsers.add(u);
        }

        final List<String> userFullNames = new ArrayList<>();

        for (User u : filteredUsers)
            userFullNames.add(u.realmGet$fullName());

        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line, userFullNames);
        textView.setAdapter(adapter);

        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selected = parent.getItemAtPosition(position);
                // Same name-to-index mapping as the users picker. Duplicate full names resolve to
                // the first matching user.
                int pos = userFullNames.indexOf(selected);
                User u = filteredUsers.get(pos);

                Log.d("ManagedUserActivity", "Selected user to reassign pins to: " + u.realmGet$fullName());

                mDeactivation.pinsToUserId = u.realmGet$id();
            }
        });
    }

	@OnCheckedChanged(R.id.adminCheckBox)
	public void onCheckedChanged(CheckBox checkBox){
		// Checking admin turns the related boxes on. Unchecking it leaves them as they are.
		if (checkBox.isChecked()){

			if (Me != null && Me.canAccessCompanyHierarchy)
				mCanManageUsersCheckBox.setChecked(checkBox.isChecked());
			
			mCanImportPinsCheckBox.setChecked(checkBox.isChecked());
			mCanShareReportsCheckBox.setChecked(checkBox.isChecked());
		}
	}

	private void getUserDetails(){
		SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
		Call<UserDetails> call = service.userDetails(mUserId);

		call.enqueue(new Callback<UserDetails>() {
			@Override
			public void onResponse(Call<UserDetails> call, Response<UserDetails> response) {
				// An error status leaves the form as it is. A network failure instead closes the
				// screen with RESULT_OK.
				if (response.code() < 400) {
					mUserDetails = response.body();

					updateFields();

					// Rebuilds the menu so the invite items can show once the status is known.
					invalidateOptionsMenu();
				}
			}

			@Override
			public void onFailure(Call<UserDetails> call, Throwable t) {
				setResult(RESULT_OK);
				finish();
			}
		});

	}
	
	private void getTeams(){
		SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
		Call<List<Team>> call = service.teams();

		call.enqueue(new Callback<List<Team>>() {
			@Override
			public void onResponse(Call<List<Team>> call, Response<List<Team>> response) {
				if (response.code() < 400){

					// Team names are drawn from mTeams, so the team labels are redrawn when the
					// list arrives.
					mTeams = response.body();

					updateTeamRelatedFields();
				}
			}

			@Override
			public void onFailure(Call<List<Team>> call, Throwable t) {

			}
		});
	}

	private void getPinAccessLevels(){
		SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
		Call<List<PinAccessLevel>> call = service.pinAccessLevels();

		call.enqueue(new Callback<List<PinAccessLevel>>() {
			@Override
			public void onResponse(Call<List<PinAccessLevel>> call, Response<List<PinAccessLevel>> response) {
				if (response.code() < 400){

					// Level labels are redrawn once the display names can be resolved.
					mLevels = response.body();

					updateLevelsRelatedFields();
				}
			}

			@Override
			public void onFailure(Call<List<PinAccessLevel>> call, Throwable t) {

			}
		});
	}

	private void updateFields(){
		if (mUserDetails != null){
			
			mFirstNameEditText.setText(mUserDetails.firstName);
			mLastNameEditText.setText(mUserDetails.lastName);
			mEmailEditText.setText(mUserDetails.emailAddress);

			// The phone text is built as "areaCode number" with one space, the format save splits
			// on. If both parts are null the prefilled prefix stays.
			String phoneNumber = "";
			if ( mUserDetails.areaCode != null){
				phoneNumber = mUserDetails.areaCode + " ";
			}

			if ( mUserDetails.phoneNumber != null) {
				phoneNumber += mUserDetails.phoneNumber;
			}

			if (phoneNumber.length() > 0){
				mPhoneEditText.setText(phoneNumber);
			}

			mTitleEditText.setText(mUserDetails.title);
			
			// This gives "" if teams have not loaded yet. updateTeamRelatedFields rewrites the
			// label when they arrive.
			mAssignedToTextView.setText(getManagerName(mUserDetails.managerId));
			mTeamTextView.setText(mUserDetails.team);

			updateLevelsRelatedFields();
			updateTeamRelatedFields();
			
			mIsAdministratorCheckBox.setChecked(mUserDetails.isAdministrator);
			mCanManageUsersCheckBox.setChecked(mUserDetails.canManageUsers);

			// A user who already manages others can't have the manage-users box changed here.
			// Nothing re-enables it.
			if (mUserDetails.hasManagedUsers)
                mCanManageUsersCheckBox.setEnabled(false);
			
			mCanImportPinsCheckBox.setChecked(mUserDetails.canImportPins);
			mCanShareReportsCheckBox.setChecked(mUserDetails.canShareReports);

			mStatusTextView.setText(mUserDetails.currentStatus);

			// updateFields runs only after details load, and in that case the email stays locked
			// when mUserId is positive.
			mEmailEditText.setEnabled(mUserId == 0);
		}
	}

	private void updateTeamRelatedFields(){
		if (mUserDetails != null){
			// The manager label is also redrawn here, so it fills in once teams arrive after the
			// details.
			mAssignedToTextView.setText(getTeamsTexts(new int[]{mUserDetails.managerId}));
			mTeamsCanViewTextView.setText(getTeamsTexts(mUserDetails.secondaryTeamViewAccess));
			mTeamsCanEditTextView.setText(getTeamsTexts(mUserDetails.secondaryTeamEditAccess));
		}
	}

	private void updateLevelsRelatedFields(){
		if (mUserDetails != null){
			mCanViewTextView.setText(getAccessLevelsTexts(mUserDetails.primaryViewAccess));
			mCanEditTextView.setText(getAccessLevelsTexts(mUserDetails.primaryEditAccess));
		}
	}

	private String getManagerName(int id){
		
		// Linear search that returns the first team with a matching managerId, or "" when none
		// matches or mTeams is empty.
		for (Team team : mTeams){
			if (team.managerId == id)
				return team.managerName();
		}
		
		return "";
	}
	
	private String getAccessLevelsTexts(int level){
		// Returns the display name of the first level with the matching id, or "" when mLevels is
		// empty or has no match.
		for (PinAccessLevel l : mLevels){
			if (l.id == level)
				return l.display;
		}
		
		return "";
	}
	
	private String getTeamsTexts(int[] managerIds){
		StringBuilder sb = new StringBuilder();
		
		// The separator is added before every name except the first: [3, 7] gives "Ann, Bob". An
		// unknown id still adds a separator, so [3, 99] gives "Ann, ", and an empty array gives
		// "".
		String prefix = "";
		for (int id : managerIds){
			sb.append(prefix);
			prefix = ", ";
			sb.append(getManagerName(id));
		}
		
		return sb.toString();
	}
}
