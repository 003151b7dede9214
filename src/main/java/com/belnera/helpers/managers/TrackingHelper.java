/*
 * Holds the user's tracking configuration and drives a repeating location report.
 * fetchUserConfiguration and saveUserConfiguration update the held configuration from the server.
 * sendUserLocation reads the company's period in seconds, then runs sendTask on the main thread.
 * Each run checks isTrackingNow, takes the newest known fix from LocationUtils and posts it with
 * the user's email and the current time, then reposts itself after the period. The configuration
 * is read afresh on every run, and nothing is sent before it has been fetched or saved.
 */
package com.belnera.helpers.managers;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.belnera.SPApplication;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.TrackingLocationUppercase;
import com.belnera.retrofit.TrackingPeriod;
import com.belnera.retrofit.UserTrackingConfiguration;
import com.belnera.retrofit.UserTrackingDaysConfiguration;

import org.joda.time.LocalTime;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Find My Team: the signed-in user's tracking configuration, and the location reports sent while
 * it says the user is tracked.
 */
public class TrackingHelper {

    private static TrackingHelper instance;

    /**
     * Bound to the main looper, so sendTask and its reposts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last configuration fetched or saved; null until then, and then nothing is sent.
     */
    private UserTrackingConfiguration configuration;
    /**
     * Seconds between reports, from the company setting. While it is 0 or less, sendTask runs once
     * and does not repeat.
     */
    private int periodSeconds;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so a changed configuration or the end of a time window takes
            // effect at the next run.
            if (isTrackingNow()) {
                LocationUtils.getInstance(SPApplication.getInstance()).getUserLocation(new AsyncCallback<Location>() {
                    @Override
                    public void onOperationCompleted(Location result) {
                        // With no fix, this run sends nothing.
                        if (result != null) {
                            send(result);
                        }
                    }
                });
            }
            // Reposted whether or not the user is tracked now, so reports resume when a tracked
            // window opens. A period of 300 waits 300000 ms.
            if (periodSeconds > 0) {
                handler.postDelayed(this, periodSeconds * 1000L);
            }
        }
    };

    public static TrackingHelper getInstance() {
        if (instance == null) {
            instance = new TrackingHelper();
        }
        return instance;
    }

    /**
     * "Sunday".."Saturday": the list positions are the day numbers the settings screen stores.
     */
    public static List<String> englishLongWeekDays() {
        // getWeekdays is indexed by the Calendar constants 1 to 7 with slot 0 unused, so
        // subList(1, 8) keeps seven names with Sunday at position 0.
        return Arrays.asList(new DateFormatSymbols(Locale.ENGLISH).getWeekdays()).subList(Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }

    /**
     * GET the user's configuration; the callback (if any) gets null when it cannot be read.
     */
    public void fetchUserConfiguration(final AsyncCallback<UserTrackingConfiguration> callback) {
        service().userTrackingConfiguration(userName()).enqueue(new Callback<UserTrackingConfiguration>() {
            @Override
            public void onResponse(Call<UserTrackingConfiguration> call, Response<UserTrackingConfiguration> response) {
                // A failed or empty reply gives the callback null and leaves the held
                // configuration as it was.
                UserTrackingConfiguration result = response.isSuccessful() ? response.body() : null;
                if (result != null) {
                    configuration = result;
                }
                if (callback != null) {
                    callback.onOperationCompleted(result);
                }
            }

            @Override
            public void onFailure(Call<UserTrackingConfiguration> call, Throwable t) {
                if (callback != null) {
                    callback.onOperationCompleted(null);
                }
            }
        });
    }

    /**
     * POST the configuration; the callback always runs, with whether the server took it.
     */
    public void saveUserConfiguration(final UserTrackingConfiguration config, final AsyncCallback<Boolean> callback) {
        // Unlike in fetchUserConfiguration, the callback here must not be null.
        service().saveUserTrackingConfiguration(userName(), config).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Kept only once the server has accepted it, so isTrackingNow never follows a
                    // configuration the server refused.
                    configuration = config;
                }
                callback.onOperationCompleted(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onOperationCompleted(false);
            }
        });
    }

    /**
     * Reads the company's tracking period, then reports the device location now and every period
     * while the configuration covers the current day and time.
     */
    public void sendUserLocation() {
        // Drops a pending run, so a repeat call does not leave two loops.
        handler.removeCallbacks(sendTask);
        service().trackingConfiguration().enqueue(new Callback<TrackingPeriod>() {
            @Override
            public void onResponse(Call<TrackingPeriod> call, Response<TrackingPeriod> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A bad reply keeps the previous period.
                    periodSeconds = response.body().trackingTimePeriodInSeconds;
                }
                // Removed again because another sendUserLocation call may have scheduled a run
                // while this request was out.
                handler.removeCallbacks(sendTask);
                // Runs now, so the first report goes at once, and the task schedules the next one
                // itself.
                sendTask.run();
            }

            @Override
            public void onFailure(Call<TrackingPeriod> call, Throwable t) {
            }
        });
    }

    private void send(Location location) {
        TrackingLocationUppercase trackingLocation = new TrackingLocationUppercase();
        trackingLocation.lat = location.getLatitude();
        trackingLocation.lon = location.getLongitude();
        trackingLocation.userName = userName();
        // The date is the time of sending, not the time of the fix.
        trackingLocation.date = new Date();
        service().sendUserLocation(trackingLocation).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Tracking is on and today has an entry whose times (when set) hold the current time. A day
     * is its position in englishLongWeekDays, as a number or as the name.
     */
    private boolean isTrackingNow() {
        if (configuration == null || !configuration.enabled || configuration.daysConfiguration == null) {
            return false;
        }
        // Gives 0 for Sunday through 6 for Saturday. DAY_OF_WEEK counts from SUNDAY = 1, so a
        // Wednesday (4) gives 3.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        LocalTime now = LocalTime.now();
        for (UserTrackingDaysConfiguration day : configuration.daysConfiguration) {
            // An entry matches by number or by English name: on a Wednesday, both "3" and
            // "Wednesday" count.
            boolean isToday = String.valueOf(today).equals(day.dayOfWeek)
                    || englishLongWeekDays().get(today).equals(day.dayOfWeek);
            // The start is inclusive and the end exclusive. With nine to five o'clock, nine is
            // tracked and five is not. A missing time leaves that side open.
            if (isToday
                    && (day.timeStart == null || !now.isBefore(LocalTime.fromDateFields(CommonHelpers.shortTimeToDate(day.timeStart))))
                    && (day.timeEnd == null || now.isBefore(LocalTime.fromDateFields(CommonHelpers.shortTimeToDate(day.timeEnd))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The email serves as the user name in tracking requests.
     */
    private static String userName() {
        return LocalUser.getInstance(SPApplication.getInstance()).getEmail();
    }

    /**
     * Builds the endpoint with the auth token read at each call.
     */
    private static SpotioEndpoint service() {
        return ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(SPApplication.getInstance()).getAuthToken());
    }
}
