package com.belnera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.gcm.SpotioGcmListenerService;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.LocalUser;
import com.belnera.server.BackendStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import io.realm.Realm;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric the way its host would: starts the backend stand-in, points
 * the app at it, launches activities, follows what they start, and runs the main looper until
 * the app's network calls are answered.
 */
public class Driver {

    public final BackendStandIn server;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /** The system's permission request the app is waiting on, or null, and the activity that asked. */
    private Intent permissionRequest;
    private Activity permissionAsker;
    /** The last intent the app sent to another app (a browser, a mail app), until shown. */
    private Intent toOtherApp;
    private ShadowActivity.IntentForResult outsideForResult;
    private Activity outsideAsker;

    public Driver() throws IOException {
        // Normal permissions are granted when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        server = new BackendStandIn().start();
        SpotioConfig.getInstance().setEnvironment(SpotioConfig.PRODUCTION, server.baseUrl());
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(controller);
        controller.setup();
        settle();
        return (T) controller.get();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the main looper until no request is waiting on the server and nothing is left to do,
     * then follows started and finished activities.
     */
    public void settle() {
        for (int quiet = 0, rounds = 0, served = -1; quiet < 3 && rounds < 500; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = server.inFlight() > 0 || server.served() != served || httpCallsRunning() || followActivities();
            served = server.served();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 10 : 30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean followActivities() {
        Activity top = current();
        if (top == null) {
            return false;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // A start for a result is recorded by the application too; take it from both.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (forResult != null) {
            started = forResult.intent;
        }
        if (started != null && REQUEST_PERMISSIONS.equals(started.getAction())) {
            permissionRequest = started;
            permissionAsker = top;
        } else if (started != null && (started.getComponent() == null
                || !started.getComponent().getPackageName().equals(top.getPackageName()))) {
            toOtherApp = started;
            if (forResult != null) {
                outsideForResult = forResult;
                outsideAsker = top;
            }
        }
        if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())) {
            boolean clearTask = (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            requestCodes.push(forResult != null ? forResult.requestCode : -1);
            if (clearTask) {
                while (!stack.isEmpty()) {
                    stack.pop().pause().stop().destroy();
                }
                requestCodes.clear();
                requestCodes.push(-1);
            }
            launch(started);
            return true;
        }
        if (top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.isEmpty() ? -1 : requestCodes.pop();
            done.pause().stop().destroy();
            Activity caller = current();
            if (caller != null) {
                if (requestCode != -1) {
                    shadowOf(caller).receiveResult(new Intent(done.getIntent()), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                }
                stack.peek().restart().resume();
            }
            return true;
        }
        return false;
    }

    /**
     * Types into the view with this id, in an open dialog first; id 0 means the dialog's first text field.
     */
    public void type(int id, String text) {
        Dialog dialog = openDialog();
        View field = dialog == null ? null : id != 0 ? dialog.findViewById(id) : firstField(dialog.getWindow().getDecorView());
        field = field != null ? field : current().findViewById(id);
        if (field instanceof AutoCompleteTextView) {
            suggest((AutoCompleteTextView) field, text);
        } else {
            ((EditText) field).setText(text);
        }
        settle();
    }

    /**
     * Types into the focused field, waits for the adapter to filter on its own thread and for the
     * server, and shows the suggestions (a test's window has no focus for the field to show them).
     */
    private void suggest(AutoCompleteTextView field, String text) {
        field.requestFocus();
        ListAdapter adapter = field.getAdapter();
        if (adapter == null) {
            field.setText(text);
            return;
        }
        final boolean[] filtered = {false};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                filtered[0] = true;
            }

            @Override
            public void onInvalidated() {
                filtered[0] = true;
            }
        };
        adapter.registerDataSetObserver(observer);
        field.setText(text);
        for (int i = 0; i < 100 && field.enoughToFilter() && !filtered[0]; i++) {
            idleFor(20);
        }
        // Some adapters are fed by the server's answer to the typing.
        settle();
        adapter.unregisterDataSetObserver(observer);
        if (field.enoughToFilter() && adapter.getCount() > 0) {
            field.showDropDown();
        }
    }

    /**
     * Clicks the view with this id, or the shown view (in a dialog first) whose text is this.
     */
    public void click(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown as " + idOrText);
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (!view.isClickable()) {
            tap(view);
        } else {
            view.performClick();
        }
        if (inDrawer(view)) {
            slide(view.getRootView());
        }
        settle();
    }

    public void menu(int itemId) {
        shadowOf(current()).clickMenuItem(itemId);
        settle();
    }

    /**
     * Taps the shown map at this position.
     */
    public void maptap(double lat, double lng) {
        final MapView mapView = findMap(current().getWindow().getDecorView());
        if (mapView == null) {
            throw new IllegalStateException("no map is shown");
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Point point = map.getProjection().toScreenLocation(new LatLng(lat, lng));
                View surface = mapView.getChildAt(0);
                long now = SystemClock.uptimeMillis();
                surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
                surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
            }
        });
        settle();
    }

    private static MapView findMap(View view) {
        if (view instanceof MapView && view.isShown()) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMap(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    public Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View find(String idOrText) {
        int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
        Dialog dialog = openDialog();
        List<View> roots = popups();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(current().getWindow().getDecorView());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null) {
                found = findText(root, idOrText);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown popup windows (an autocomplete's suggestions), which lie above everything. */
    private static List<View> popups() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.getClass().getName().startsWith(PopupWindow.class.getName()) && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() || clickable.getParent() instanceof AdapterView ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The current activity, its shown texts with their ids, an open dialog and the last toast.
     */
    public String show() {
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        texts(current().getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        for (View popup : popups()) {
            out.append("-- popup\n");
            texts(popup, out);
        }
        Intent sent = sentToOtherApp();
        if (sent != null) {
            Object stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            out.append("-- to another app: ").append(sent.getAction()).append(' ')
                    .append(sent.getData() != null ? sent.getData() : sent.getType())
                    .append(stream != null ? " " + stream : "").append('\n');
        }
        if (permissionRequest != null && permissionAsker == current()) {
            out.append("-- permission asked: ").append(TextUtils.join(", ",
                    permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            String error = text.getError() != null ? "  [error: " + text.getError() + "]" : "";
            if (shown != null && shown.length() > 0 || !error.isEmpty()) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
                out.append(name).append(": ").append(shown).append(error).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the current screen, with an open dialog on top, to target/screens/name.png.
     */
    public File shot(String name) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stores the credentials of a user signed in to the seeded company, as the sign-in screen does. */
    public void signIn(String email, String password) {
        SPHelper.getInstance().getSharer().edit().putString("EMAIL", email).putString("PASSWORD", password)
                .putString("COMPANY", "Acme Roofing").commit();
    }

    public void stop() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        server.stop();
        // The app's process ends here: what it kept in memory goes with it.
        LocalUser.setInstance(null);
        SPActivity.Me = null;
        try {
            // It keeps the application it was first asked with, and so that one's location service.
            java.lang.reflect.Field locationUtils = LocationUtils.class.getDeclaredField("instance");
            locationUtils.setAccessible(true);
            locationUtils.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    /**
     * Whether an OkHttp dispatcher thread is running a call the server may not have seen yet
     * (a running call renames its thread after the URL; an idle one waits as "OkHttp Dispatcher").
     */
    private static boolean httpCallsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("OkHttp ") && !name.equals("OkHttp ConnectionPool")
                    && (!name.equals("OkHttp Dispatcher") || thread.getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    /** Touches the middle of a view that reacts to touches, not clicks (down, then up). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Answers the permission request the app is waiting on as the user would in the system's
     * dialog: this permission allowed (or denied), any other asked with it as it stands.
     */
    public void answerPermission(String permission, boolean allow) {
        String[] names = permissionRequest == null || permissionAsker != current() ? new String[0]
                : permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (!Arrays.asList(names).contains(permission)) {
            throw new IllegalStateException(permission + " is not being asked");
        }
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        }
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = current().checkSelfPermission(names[i]);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent asked = permissionRequest;
        permissionRequest = null;
        shadowOf(current()).receiveResult(asked, Activity.RESULT_OK, answer);
        settle();
    }

    /**
     * Taps the shown toolbar's navigation button (up, or a drawer's menu button) and lets its
     * animation run; without one, selects the action bar's home item.
     */
    public void up() {
        View decor = current().getWindow().getDecorView();
        for (View view : decor.getTouchables()) {
            if (view instanceof ImageButton && view.getParent() instanceof Toolbar
                    && ((ImageButton) view).getDrawable() == ((Toolbar) view.getParent()).getNavigationIcon()) {
                view.performClick();
                slide(decor);
                settle();
                return;
            }
        }
        menu(android.R.id.home);
    }

    /**
     * Lets this much time pass on the main looper, so that delayed work (a debounce) runs, then
     * settles.
     */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Whether the view is in a DrawerLayout's drawer (a click there closes it). */
    private static boolean inDrawer(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof DrawerLayout
                    && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                return true;
            }
        }
        return false;
    }

    /** A second of frames, each scrolling what animates as drawing would (a drawer's slide). */
    private static void slide(View root) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(root);
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Swipes the shown list row with this text leftwards, as a finger opens a row's menu, then
     * taps the menu's last item, at the row's right end.
     */
    public void swipe(String idOrText) {
        View row = find(idOrText);
        while (row != null && !(row.getParent() instanceof AdapterView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) {
            throw new IllegalArgumentException("no list row shows " + idOrText);
        }
        View list = (View) row.getParent();
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = row.getRight() - 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x - row.getWidth() / 2f, y, 0));
        settle();
        list.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 200, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 250, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The last intent the app sent to another app since this was last asked, or null. */
    public Intent sentToOtherApp() {
        Intent sent = toOtherApp;
        toOtherApp = null;
        return sent;
    }

    /** Gives the device a fix here from its GPS and network providers, as a phone outdoors gets one. */
    public void location(double lat, double lng) {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER}) {
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
        settle();
    }

    /** Answers the last pick the app asked of another app (a file or photo picker) with this file. */
    public void pick(String path) {
        if (outsideForResult == null) {
            throw new IllegalStateException("the app asked no other app for a result");
        }
        shadowOf(outsideAsker).receiveResult(outsideForResult.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(path).getAbsoluteFile())));
        outsideForResult = null;
        settle();
    }

    /** Delivers a chat push with this message to the app, as the push service would. */
    public void push(String message) {
        Robolectric.buildService(SpotioGcmListenerService.class, new Intent().putExtra("message", message))
                .create().startCommand(0, 1);
        settle();
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
