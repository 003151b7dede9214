/*
 * Keeps a local Realm copy of the company's users. fetchUsers downloads the list with the
 * signed-in user's token and, when the response succeeds with a body, passes it to saveUsers,
 * which updates or adds each user by id in one transaction. The lookups read from the same Realm
 * instance, so they see what saveUsers wrote.
 */
package com.belnera.helpers.managers;

import com.belnera.SPApplication;
import com.belnera.models.LocalUser;
import com.belnera.realm.User;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.UserDetails;

import java.util.List;

import io.realm.Realm;
import io.realm.Sort;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the company's users in Realm.
 */
public class UserHelper {

    private static UserHelper instance;

    /**
     * Opened on whichever thread first calls getInstance and never closed; a Realm instance
     * belongs to the thread that opened it, so the methods here must run on that thread.
     */
    private final Realm realm = Realm.getDefaultInstance();

    public static UserHelper getInstance() {
        if (instance == null) {
            instance = new UserHelper();
        }
        return instance;
    }

    /**
     * GET api/users, then stores them.
     */
    public void fetchUsers() {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(SPApplication.getInstance()).getAuthToken());
        service.users().enqueue(new Callback<List<UserDetails>>() {
            @Override
            public void onResponse(Call<List<UserDetails>> call, Response<List<UserDetails>> response) {
                // A failed call, an error status or an empty body leaves the stored users as they
                // were, and onFailure below does nothing either.
                if (response.isSuccessful() && response.body() != null) {
                    saveUsers(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<UserDetails>> call, Throwable t) {
            }
        });
    }

    public List<User> users() {
        // A live Realm result, sorted by name, that follows later changes made by saveUsers.
        return realm.where(User.class).findAllSorted("fullName", Sort.ASCENDING);
    }

    public User user(String email) {
        return realm.where(User.class).equalTo("emailAddress", email).findFirst();
    }

    public User user(Integer id) {
        return realm.where(User.class).equalTo("id", id).findFirst();
    }

    /**
     * The signed-in user.
     */
    public User current() {
        return user(LocalUser.getInstance(SPApplication.getInstance()).getEmail());
    }

    /**
     * Updates rows in place rather than replacing the table: users missing from the list stay in
     * Realm, and fields not set below keep their old values.
     */
    public void saveUsers(List<UserDetails> users) {
        realm.beginTransaction();
        for (UserDetails details : users) {
            // The lookup runs inside the open transaction, so an id listed twice finds the row
            // created for its first entry, and the later entry's values win.
            User user = user(details.userId);
            if (user == null) {
                user = realm.createObject(User.class, details.userId);
            }
            // E.g. "Jane" and "Doe" give "Jane Doe"; a null part is written as the text "null".
            user.realmSet$fullName(details.firstName + " " + details.lastName);
            user.realmSet$emailAddress(details.emailAddress);
            user.realmSet$team(details.team);
            // Case-insensitive: "Active" and "ACTIVE" give true, while any other status or null
            // gives false.
            user.realmSet$isActive("active".equalsIgnoreCase(details.currentStatus));
        }
        realm.commitTransaction();
    }
}
