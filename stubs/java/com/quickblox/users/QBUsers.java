/*
 * Unlike the SDK, which sends these requests to the QuickBlox server, this stub keeps accounts in
 * a static in-memory map that starts empty in each process, so they last only while the process
 * runs.
 */
package com.quickblox.users;

import android.os.Bundle;
import android.text.TextUtils;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: the user accounts, kept in memory by id. */
public class QBUsers {

    private static final Map<Integer, QBUser> USERS = new LinkedHashMap<>();
    private static int lastId;

    /** Matches the login and password; answers the stored user. */
    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run(Bundle params) throws QBResponseException {
                QBUser stored = byLogin(user.getLogin());
                if (stored == null || !TextUtils.equals(stored.getPassword(), user.getPassword())) {
                    throw new QBResponseException("Unauthorized");
                }
                return answer(stored);
            }
        });
    }

    /** Creates the user with a new id; a taken login is refused. Does not sign in. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run(Bundle params) throws QBResponseException {
                if (user.getLogin() == null || byLogin(user.getLogin()) != null) {
                    throw new QBResponseException("login has already been taken");
                }
                QBUser stored = Performer.copy(user);
                stored.setId(++lastId);
                stored.setOldPassword(null);
                USERS.put(stored.getId(), stored);
                return answer(stored);
            }
        });
    }

    /** Finds the user by id (by login when the id is null), checks oldPassword if set, and copies the set fields. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run(Bundle params) throws QBResponseException {
                QBUser stored = user.getId() != null ? USERS.get(user.getId()) : byLogin(user.getLogin());
                if (stored == null) {
                    throw new QBResponseException("Entity you are looking for was not found");
                }
                if (user.getOldPassword() != null && !user.getOldPassword().equals(stored.getPassword())) {
                    throw new QBResponseException("old_password is invalid");
                }
                if (user.getLogin() != null) stored.setLogin(user.getLogin());
                if (user.getEmail() != null) stored.setEmail(user.getEmail());
                if (user.getPassword() != null) stored.setPassword(user.getPassword());
                if (user.getFullName() != null) stored.setFullName(user.getFullName());
                if (user.getCustomData() != null) stored.setCustomData(user.getCustomData());
                if (user.getWebsite() != null) stored.setWebsite(user.getWebsite());
                return answer(stored);
            }
        });
    }

    /** All users by id, the first page; params hold "total_entries". */
    public static Performer<ArrayList<QBUser>> getUsers(QBPagedRequestBuilder builder) {
        return getUsersByIDs(null, builder);
    }

    /** The users with these ids (all users when null), by id, the first page; params hold "total_entries". */
    public static Performer<ArrayList<QBUser>> getUsersByIDs(final Collection<Integer> ids, final QBPagedRequestBuilder builder) {
        return new Performer<>(new Performer.Task<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> run(Bundle params) {
                List<QBUser> found = new ArrayList<>();
                for (QBUser stored : USERS.values()) {
                    if (ids == null || ids.contains(stored.getId())) {
                        found.add(stored);
                    }
                }
                QBPagedRequestBuilder paging = builder != null ? builder : new QBPagedRequestBuilder();
                ArrayList<QBUser> page = new ArrayList<>();
                // Always the first page: unlike the SDK's paged requests, no page number is read
                // here, only the page size.
                for (QBUser stored : found.subList(0, Math.min(found.size(), paging.getPerPage()))) {
                    page.add(answer(stored));
                }
                params.putInt("total_entries", found.size());
                return page;
            }
        });
    }

    private static QBUser byLogin(String login) {
        for (QBUser stored : USERS.values()) {
            if (stored.getLogin().equals(login)) {
                return stored;
            }
        }
        return null;
    }

    private static QBUser answer(QBUser stored) {
        QBUser user = Performer.copy(stored);
        user.setPassword(null);
        return user;
    }
}
