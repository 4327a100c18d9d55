/*
 * Checks under Robolectric how the area, attribute and category settings screens read and save the
 * default shared preferences, both during first-time setup and when left through the menu
 * afterwards. The helpers find each screen's rows in its attributes view, select a spinner
 * position and let posted work run. One test runs a local HTTP server on the registration path to
 * catch the request sent after a change, and another deletes each screen's data file to show that
 * the stored setting survives.
 */
package jp.selmetia.app.Selmetia0145.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.selmetia.app.Selmetia0145.Child.MaternityFragment;
import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Screens;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static ViewGroup rows(Fragment fragment) {
        return (ViewGroup) fragment.getView().findViewById(R.id.attributes_view);
    }

    private static Spinner spinner(Fragment fragment, int row) {
        return (Spinner) rows(fragment).getChildAt(row).findViewById(R.id.spinner);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        Screens.idle();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Screens.context());
    }

    @Test
    public void firstTimeSetupGoesThroughAreaAttributeAndCategory() {
        MainActivity activity = Screens.launch();
        Fragment area = Screens.main(activity);
        // Without stored settings the menu is hidden, so the first run can only go forward through
        // save.
        assertEquals(View.INVISIBLE, area.getView().findViewById(R.id.menu_button).getVisibility());
        assertEquals("中央区", spinner(area, 0).getAdapter().getItem(1));
        select(spinner(area, 0), 2);
        Screens.click(area, R.id.save_button);
        // Area positions map to IDs one above them: position 2 saves 3, and the stored 2 later
        // shows position 1.
        assertEquals("3", preferences().getString("areaID", ""));

        Fragment attribute = Screens.main(activity);
        assertTrue(attribute instanceof ConfigAttributeFragment);
        assertEquals("あなたについて教えてください。", Screens.text(attribute, R.id.lead_text_view));
        // The first attribute has no default and starts on a blank row; the second starts on
        // its default.
        Spinner age = spinner(attribute, 0);
        // The leading dash is the blank row of the first attribute, which has no default.
        String[] ages = {"\u2014", "10代", "20代", "30代", "40代以上"};
        assertEquals(ages.length, age.getAdapter().getCount());
        for (int i = 0; i < ages.length; i++) {
            assertEquals(ages[i], age.getAdapter().getItem(i));
        }
        assertEquals(0, age.getSelectedItemPosition());
        assertEquals(2, spinner(attribute, 1).getAdapter().getCount());
        assertEquals("いいえ", spinner(attribute, 1).getSelectedItem());
        select(age, 3);
        Screens.click(attribute, R.id.save_button);
        // With the blank row at position 0, age position 3 saves value 3, while the two-row second
        // spinner starts on position 1 and saves 2, one above its position.
        assertEquals("attribute1=3&attribute2=2", preferences().getString("attribute", ""));

        Fragment category = Screens.main(activity);
        assertTrue(category instanceof ConfigCategoryFragment);
        assertEquals(3, rows(category).getChildCount());
        ((CheckBox) rows(category).getChildAt(0)).setChecked(true);
        ((CheckBox) rows(category).getChildAt(2)).setChecked(true);
        Screens.click(category, R.id.save_button);
        // Checked boxes are saved as their one-based positions joined by commas, so boxes 0 and 2
        // give 1,3.
        assertEquals("category=1,3", preferences().getString("category", ""));

        // After the last setup step the app moves on to the maternity screen.
        assertTrue(Screens.main(activity) instanceof MaternityFragment);
    }

    @Test
    public void storedSettingsAreShownAndSavedWhenLeftThroughTheMenu() {
        Screens.setUp();
        MainActivity activity = Screens.launch();
        activity.changeMainFragment("Config/attribute");
        Fragment attribute = Screens.main(activity);
        assertEquals(View.VISIBLE, attribute.getView().findViewById(R.id.menu_button).getVisibility());
        // Once settings exist the screens hide save and show the menu, and leaving through the
        // menu saves the current choices.
        assertEquals(View.INVISIBLE, attribute.getView().findViewById(R.id.save_button).getVisibility());
        assertEquals("30代", spinner(attribute, 0).getSelectedItem());
        select(spinner(attribute, 1), 0);
        Screens.click(attribute, R.id.menu_button);
        assertEquals("attribute1=3&attribute2=1", preferences().getString("attribute", ""));
        // Closes the menu that the click opened before the next screen is loaded directly.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        activity.changeMainFragment("Config/area");
        Fragment area = Screens.main(activity);
        assertEquals("中央区", spinner(area, 0).getSelectedItem());
        select(spinner(area, 0), 0);
        Screens.click(area, R.id.menu_button);
        assertEquals("1", preferences().getString("areaID", ""));

        activity.changeMainFragment("Config/category");
        Fragment category = Screens.main(activity);
        assertTrue(((CheckBox) rows(category).getChildAt(0)).isChecked());
        assertTrue(!((CheckBox) rows(category).getChildAt(1)).isChecked());
        ((CheckBox) rows(category).getChildAt(1)).setChecked(true);
        Screens.click(category, R.id.menu_button);
        assertEquals("category=1,2,3", preferences().getString("category", ""));
    }

    @Test
    public void aChangeIsSentToTheRegistrationServer() throws Exception {
        // Capacity 4 leaves room for the requests this test may receive; add throws if the queue
        // is full.
        BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(4);
        // Binds the loopback port and path that the app posts registration changes to, as the
        // assertion below shows.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8145), 0);
        server.createContext("/registration", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Status 200 with length -1 answers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Screens.setUp();
            // The birthday preference is stored so the body carries all four settings.
            preferences().edit().putString("birthday", "birthday=2015/04/01").commit();
            MainActivity activity = Screens.launch();
            activity.changeMainFragment("Config/category");
            ((CheckBox) rows(Screens.main(activity)).getChildAt(1)).setChecked(true);
            Screens.click(Screens.main(activity), R.id.menu_button);

            // poll waits up to 10 seconds and returns null on timeout, which fails the comparison;
            // the body joins the stored area, attribute, category and birthday strings with
            // ampersands.
            assertEquals("POST areaID=2&attribute1=3&attribute2=2&category=1,2,3&birthday=2015/04/01",
                    bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aScreenWithoutItsDataFileKeepsTheStoredSetting() {
        Screens.setUp();
        MainActivity activity = Screens.launch();
        for (String code : new String[] {"Config/attribute", "Config/area", "Config/category"}) {
            // fileNames maps each screen code, with a data prefix, to its data file name, so each
            // screen opens without its data file.
            activity.deleteFile(activity.fileNames.get("data:" + code));
            activity.changeMainFragment(code);
            Screens.click(Screens.main(activity), R.id.menu_button);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // The values are those written by Screens.setUp, unchanged after leaving all three
        // screens.
        assertEquals("2", preferences().getString("areaID", ""));
        assertEquals("attribute1=3&attribute2=2", preferences().getString("attribute", ""));
        assertEquals("category=1,3", preferences().getString("category", ""));
    }
}
