package com.belnera.chat;

import android.os.Looper;
import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.initialization.LogInActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.server.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat tests: signs users in through the app, and sets up the hosted chat service's side
 * (colleagues' accounts, their chats) through its own API.
 */
public final class ChatFixture {

    public static final String COMPANY = "Acme Roofing";

    private ChatFixture() {
    }

    /** A new run of the app: the chat connection of an earlier run is gone. */
    public static Driver start() throws Exception {
        endChatSession();
        return new Driver();
    }

    public static void stop(Driver driver) {
        driver.stop();
        endChatSession();
    }

    private static void endChatSession() {
        QBChatService.getInstance().logout(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds (the backend answers on other threads). */
    public static void until(Driver driver, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 40 && !condition.call(); i++) {
            driver.settle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Signs in on the sign-in screen and waits for the home screen. */
    public static HomeActivity signIn(final Driver driver, final String email, String password) throws Exception {
        driver.launch(LogInActivity.class);
        driver.type(R.id.email, email);
        driver.type(R.id.password, password);
        driver.click("email_sign_in_button");
        until(driver, () -> driver.current() instanceof HomeActivity && driver.find("Map") != null);
        driver.settle();
        return (HomeActivity) driver.current();
    }

    /** The drawer's "Messages": the list once the chat connection is up. */
    public static ListView openMessages(final Driver driver) throws Exception {
        driver.up();
        driver.click("Messages");
        until(driver, () -> QBChatService.getInstance().isLoggedIn() && driver.find("roomsList") != null);
        return (ListView) driver.find("roomsList");
    }

    /** A backend user of the company, with or without the chat right. */
    public static String addBackendUser(Driver driver, String first, String last, boolean chat) {
        JsonObject company = driver.server.store().company(COMPANY);
        JsonObject user = Store.user(company, "rep@acme.test").deepCopy();
        String email = first.toLowerCase() + System.nanoTime() + "@acme.test";
        user.addProperty("userId", driver.server.store().nextId());
        user.addProperty("emailAddress", email);
        user.addProperty("firstName", first);
        user.addProperty("lastName", last);
        user.getAsJsonArray("rights").remove(new JsonPrimitive("canAccessChat"));
        if (chat) {
            user.getAsJsonArray("rights").add("canAccessChat");
        }
        company.getAsJsonArray("users").add(user);
        return email;
    }

    /** The chat account a user of that company has once signed in to the app (made when missing). */
    public static QBUser chatUser(String email, String fullName, String company) throws QBResponseException {
        QBUser user = new QBUser();
        user.setLogin(email);
        user.setEmail(email);
        user.setPassword(email);
        user.setFullName(fullName);
        user.setCustomData(company);
        try {
            return QBUsers.signIn(user).perform();
        } catch (QBResponseException unknown) {
            return QBUsers.signUp(user).perform();
        }
    }

    /** The chat account with this login (the app makes them with the email as password), or null. */
    public static QBUser find(String login) {
        QBUser user = new QBUser();
        user.setLogin(login);
        user.setPassword(login);
        try {
            return QBUsers.signIn(user).perform();
        } catch (QBResponseException unknown) {
            return null;
        }
    }

    /** As `from`, makes (or finds) a chat with the others and says something in it. */
    public static QBChatDialog chatFrom(QBUser from, QBDialogType type, String name, String message, QBUser... others)
            throws Exception {
        from.setPassword(from.getEmail());
        QBChatService.getInstance().login(from, null);
        shadowOf(Looper.getMainLooper()).idle();
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(type);
        dialog.setName(name);
        ArrayList<Integer> ids = new ArrayList<>();
        for (QBUser other : others) {
            ids.add(other.getId());
        }
        dialog.setOccupantsIds(ids);
        dialog = QBRestChatService.createChatDialog(dialog).perform();
        QBChatMessage said = new QBChatMessage();
        said.setBody(message);
        said.setSaveToHistory(true);
        dialog.sendMessage(said);
        endChatSession();
        return dialog;
    }

    /** The stored dialog as the signed-in chat user sees it, or null. */
    public static QBChatDialog stored(String dialogId) throws QBResponseException {
        for (QBChatDialog dialog : QBRestChatService.getChatDialogs(null, null).perform()) {
            if (dialog.getDialogId().equals(dialogId)) {
                return dialog;
            }
        }
        return null;
    }
}
