package com.belnera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belnera.helpers.managers.SpotioConfig;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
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
            boolean busy = server.inFlight() > 0 || server.served() != served || followActivities();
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
        Intent started = forResult != null ? forResult.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

    public void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
        settle();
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
        } else {
            view.performClick();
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
        List<View> roots = new ArrayList<>();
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

    public void stop() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        server.stop();
        // The app's process ends here: what it kept in memory goes with it.
        LocalUser.setInstance(null);
        SPActivity.Me = null;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }
}
