package jp.selmetia.app.Selmetia0145;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Test helper: starts the app as the launcher does and drives its screens. */
public class Screens {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores area, attribute and category, so the app starts past the first-time setup. */
    public static void setUp() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("areaID", "2")
                .putString("attribute", "attribute1=3&attribute2=2")
                .putString("category", "category=1,3").commit();
    }

    /** Starts MainActivity from the launcher intent and lets its first screen appear. */
    public static MainActivity launch() {
        Intent intent = context().getPackageManager()
                .getLaunchIntentForPackage(context().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static Fragment main(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The modal on top, or null. */
    public static Fragment modal(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** Clicks a button of a list's row. */
    public static void clickInRow(ListView list, int position, int id) {
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
        idle();
    }

    /** Clicks the row itself. */
    public static void openRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Answers the latest dialog with one of its buttons. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
