package com.galnodor.schlock.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnodor.schlock.android.activity.HomeActivity;
import com.galnodor.schlock.android.activity.StripActivity;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;
import com.galnodor.schlock.android.view.StripView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import comicserver.ComicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does and waits for its background work, for the tests and StartApp.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the comic server stand-in and clears the app's statics that would carry one test's
     * database and update time into the next.
     */
    public static void resetApp() throws Exception {
        ComicServer.start();
        setStatic(DatabaseManager.class, "_this", null);
        setStatic(HomeActivity.class, "lastUpdateTime", 0L);
    }

    /** Sets a static field of the app, as time or an earlier start would have left it. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the activity that the manifest names as the launcher and waits for its start-up work. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        awaitHomeWork();
        return activity;
    }

    /** Waits until the home screen's archive update and message check have ended. */
    public static void awaitHomeWork() throws InterruptedException {
        waitUntil(() -> !homeThreadsAlive());
    }

    /** Starts the activity that the last click of the given one asked for. */
    public static <T extends Activity> T open(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of a view in the list's row at the given position. */
    public static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The strip's view, once its images have been downloaded. */
    public static StripView stripView(StripActivity strip) throws InterruptedException {
        ViewGroup content = (ViewGroup) strip.findViewById(R.id.StripContent);
        waitUntil(() -> content.getChildCount() > 0);
        return (StripView) content.getChildAt(0);
    }

    private static boolean homeThreadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(HomeActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; background threads post back to it. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views of the activity and of its open dialogs, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
