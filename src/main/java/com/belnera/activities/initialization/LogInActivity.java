/*
 * Signs the user in through three asynchronous steps. First a configuration call supplies the
 * environment map and the oldest supported app version. Then the hosts for the email are looked up
 * in the current environment. Finally Auth.login runs against the chosen host, after which the
 * home screen opens and this one finishes. Registering a company leads into the same host lookup,
 * and each failure path shows the form again. When EMAIL, PASSWORD and COMPANY are all stored, it
 * opens home without showing the form.
 */
package com.belnera.activities.initialization;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.helpers.managers.Auth;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.ConfigurationResult;
import com.belnera.retrofit.Host;
import com.belnera.retrofit.RegistrationInfo;
import com.belnera.retrofit.RegistrationResult;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import butterknife.ButterKnife;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The sign-in screen and the app's launcher: finds the user's company host, signs in or
 * registers a company, and opens the home screen. With stored credentials it goes straight on.
 */
public class LogInActivity extends SPActivity {

    AppCompatAutoCompleteTextView mEmailView;
    EditText mPasswordView;
    View mLoginFormView;
    View mProgressView;

    /**
     * Maps environment names to values from the last configuration reply. It is null until a reply
     * arrives and again after an environment is picked, so the next logo touch fetches it anew.
     */
    private Map<String, String> mEnvironments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three keys must be present. showLogin removes them, so after a logout the form
        // appears. Returning before setContentView leaves the view fields unset.
        if (SPHelper.getInstance().getSharer().getString("EMAIL", null) != null
                && SPHelper.getInstance().getSharer().getString("PASSWORD", null) != null
                && SPHelper.getInstance().getSharer().getString("COMPANY", null) != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_log_in);
        ButterKnife.inject(this);
        // Any editor action in the password field submits the form, whatever its action id.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSignInClicked();
                return true;
            }
        });
    }

    void onSignInClicked() {
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        if (!isValid(email, password)) {
            return;
        }
        showProgress(true);
        // The configuration is checked first, so an outdated app never reaches the host lookup.
        configuration(new AsyncCallback<ConfigurationResult>() {
            @Override
            public void onOperationCompleted(ConfigurationResult result) {
                // A null result means the call failed and the error already shows on the password
                // field, so only the form comes back. An outdated app also gets the update dialog.
                if (result == null || isOutdated(result.supportedAndroidVersion)) {
                    showProgress(false);
                    if (result != null) {
                        showUpdateDialog();
                    }
                    return;
                }
                findHost(email, password);
            }
        });
    }

    /**
     * Clears old errors, then checks in order that the email is present, that it holds an @, and
     * that a password is present. Only the first failing field is marked and focused. An email
     * such as a@ passes, since only the @ is checked.
     */
    private boolean isValid(String email, String password) {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            return false;
        }
        if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Asks the configuration service for the environments and the oldest supported app version.
     * The callback gets null when it can't be reached, after the error is shown.
     */
    private void configuration(final AsyncCallback<ConfigurationResult> callback) {
        configService().configuration().enqueue(new Callback<ConfigurationResult>() {
            @Override
            public void onResponse(Call<ConfigurationResult> call, Response<ConfigurationResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Kept for the environment picker, so a later logo touch needs no new call.
                    mEnvironments = response.body().envs;
                    callback.onOperationCompleted(response.body());
                } else {
                    // An unsuccessful or empty reply takes the same path as a network failure and
                    // passes null as the cause.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ConfigurationResult> call, Throwable t) {
                mPasswordView.setError(getString(R.string.error_no_internet_connection));
                callback.onOperationCompleted(null);
            }
        });
    }

    private void findHost(final String email, final String password) {
        // Hosts are looked up by email within the environment SpotioConfig currently holds.
        configService().hosts(email, SpotioConfig.getInstance().env).enqueue(new Callback<List<Host>>() {
            @Override
            public void onResponse(Call<List<Host>> call, Response<List<Host>> response) {
                final List<Host> hosts = response.body();
                // An empty or missing host list is reported the same way as a wrong password.
                if (!response.isSuccessful() || hosts == null || hosts.isEmpty()) {
                    onLoginFailed();
                } else if (hosts.size() == 1) {
                    login(email, password, hosts.get(0));
                } else {
                    String[] companies = new String[hosts.size()];
                    for (int i = 0; i < companies.length; i++) {
                        companies[i] = hosts.get(i).companyName;
                    }
                    new AlertDialog.Builder(LogInActivity.this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.choose_company)
                            .setItems(companies, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    login(email, password, hosts.get(which));
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling the picker brings the form back, and no login runs.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showProgress(false);
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFailure(Call<List<Host>> call, Throwable t) {
                showProgress(false);
                mPasswordView.setError(getString(R.string.error_no_internet_connection));
            }
        });
    }

    /**
     * Stores the host's API address before calling Auth.login with the host's company name. A true
     * result opens home; anything else shows the incorrect-password error.
     */
    private void login(String email, String password, Host host) {
        SpotioConfig.getInstance().setApiAddress(host.apiAddress);
        Auth.getInstance().login(email, password, host.companyName, new AsyncCallback<Boolean>() {
            @Override
            public void onOperationCompleted(Boolean success) {
                if (success) {
                    openHome();
                } else {
                    onLoginFailed();
                }
            }
        });
    }

    private void onLoginFailed() {
        showProgress(false);
        mPasswordView.setError(getString(R.string.error_incorrect_password));
        mPasswordView.requestFocus();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Registers a new company with the email and password of the form and the details asked for
     * in a dialog, then signs in as its first user.
     */
    void onRegisterButtonClicked() {
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        if (!isValid(email, password)) {
            return;
        }
        // Inflated without a parent because the dialog holds it; the fields are read only when the
        // confirm button is pressed.
        final View form = getLayoutInflater().inflate(R.layout.dialog_register, null);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.action_register)
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.action_register_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegistrationInfo info = new RegistrationInfo();
                        info.emailAddress = email;
                        info.password = password;
                        info.firstName = text(form, R.id.register_first_name);
                        info.lastName = text(form, R.id.register_last_name);
                        info.companyName = text(form, R.id.register_company);
                        info.phone = text(form, R.id.register_phone);
                        info.jobRole = text(form, R.id.register_job_role);
                        info.numberOfRepsInTeam = text(form, R.id.register_reps);
                        TimeZone zone = TimeZone.getDefault();
                        // The raw offset in minutes, not counting daylight saving time; UTC-5
                        // gives -18000000 / 60000 = -300.
                        info.timeZone = zone.getRawOffset() / 60000;
                        info.timeZoneName = zone.getID();
                        info.supportsDaylightSavingTime = zone.useDaylightTime();
                        register(info);
                    }
                })
                .show();
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString().trim();
    }

    private void register(final RegistrationInfo info) {
        showProgress(true);
        configService().register(info).enqueue(new Callback<RegistrationResult>() {
            @Override
            public void onResponse(Call<RegistrationResult> call, Response<RegistrationResult> response) {
                RegistrationResult result = response.body();
                // A companyLogin in the reply means the company now exists, so sign-in continues
                // through the host lookup with the registration's email and password.
                if (response.isSuccessful() && result != null && result.companyLogin != null) {
                    findHost(info.emailAddress, info.password);
                    return;
                }
                showProgress(false);
                List<String> messages = new ArrayList<>();
                // Messages come from the reply body, or else from the error body parsed with Gson
                // as a RegistrationResult. If neither yields any, the dialog shows an empty
                // message.
                if (result != null && result.message != null) {
                    messages = result.message;
                } else if (response.errorBody() != null) {
                    try {
                        RegistrationResult error = new com.google.gson.Gson().fromJson(response.errorBody().string(), RegistrationResult.class);
                        if (error != null && error.message != null) {
                            messages = error.message;
                        }
                    } catch (Exception ignored) {
                    }
                }
                new AlertDialog.Builder(LogInActivity.this, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.registration_failed)
                        .setMessage(TextUtils.join("\n", messages))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onFailure(Call<RegistrationResult> call, Throwable t) {
                showProgress(false);
                mPasswordView.setError(getString(R.string.error_no_internet_connection));
            }
        });
    }

    /**
     * Opens the password reset page of the current environment in the browser.
     */
    void onForgotPassClicked() {
        Uri uri = Uri.parse(SpotioConfig.getInstance().configUrl()).buildUpon()
                .appendEncodedPath("account/forgotpassword")
                .appendQueryParameter("email", mEmailView.getText().toString().trim())
                .build();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * A touch on the logo lets the user pick the environment to sign in to.
     */
    boolean onTouch(View view, MotionEvent event) {
        // Every event is consumed so the logo keeps receiving the gesture; only the finger lift
        // acts.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Without a cached map, the configuration is fetched first, and the picker shows only if
        // that call succeeds.
        if (mEnvironments == null) {
            configuration(new AsyncCallback<ConfigurationResult>() {
                @Override
                public void onOperationCompleted(ConfigurationResult result) {
                    if (result != null) {
                        showEnvironments();
                    }
                }
            });
        } else {
            showEnvironments();
        }
        return true;
    }

    private void showEnvironments() {
        // Names follow the map's key order, so the tapped index finds both the name and its value.
        final String[] names = mEnvironments.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.choose_environment)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SpotioConfig.getInstance().setEnvironment(names[which], mEnvironments.get(names[which]));
                        // Cleared so that the next logo touch fetches the configuration again.
                        mEnvironments = null;
                    }
                })
                .show();
    }

    /**
     * Compares the dotted numbers part by part, treating missing parts as 0. For "2.10" against
     * "2.9", 2 equals 2 and then 10 > 9, so the app is not outdated. For "1.4" against "1.4.1",
     * the third part is 0 < 1, so it is outdated. A missing version or a non-numeric part such as
     * "1.4-beta" counts as up to date.
     */
    private boolean isOutdated(String supportedVersion) {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version == null || supportedVersion == null) {
                return false;
            }
            String[] have = version.split("\\.");
            String[] need = supportedVersion.split("\\.");
            for (int i = 0; i < Math.max(have.length, need.length); i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int n = i < need.length ? Integer.parseInt(need[i]) : 0;
                if (h != n) {
                    return h < n;
                }
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException ignored) {
        }
        return false;
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.update_required)
                .setMessage(R.string.update_required_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's Google Play page through the market: scheme with its
                        // package name.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .show();
    }

    private SpotioEndpoint configService() {
        // Sends no auth token; the base URL is the current environment's configuration URL.
        return ServiceGenerator.createService(SpotioEndpoint.class, null, SpotioConfig.getInstance().configUrl());
    }

    private void showProgress(boolean show) {
        // The form and the progress view are never shown at the same time.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
