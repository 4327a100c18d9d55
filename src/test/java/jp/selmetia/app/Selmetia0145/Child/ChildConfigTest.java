/*
 * Robolectric tests of the child settings screen, driven through the Screens helpers. They check
 * that three places agree: the list rows, childConfig.plist read back with PlistParser, and the
 * birthday string in the default shared preferences. Each test calls Screens.setUp before
 * Screens.launch and then switches the main screen to the child list. The static helpers are also
 * used by NotificationTest.
 */
package jp.selmetia.app.Selmetia0145.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Screens;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class ChildConfigTest {

    /**
     * Reads the saved children back from the app's files directory as the list at the file's root.
     * An unparseable file makes this return null, while a missing file throws
     * FileNotFoundException before parsing starts.
     */
    static ArrayList<Object> children(MainActivity activity) throws Exception {
        return (ArrayList<Object>) new PlistParser().parse(
                new FileInputStream(activity.getFilesDir() + "/childConfig.plist"));
    }

    /**
     * Joins the string form of each adapter item, each followed by a semicolon, so one assertion
     * checks both the content and the order of the rows; an empty list gives an empty string.
     */
    static String rows(ListView list) {
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows += list.getAdapter().getItem(i) + ";";
        }
        return rows;
    }

    /** Adds a child through the list's add button and the settings screen. */
    static void addChild(MainActivity activity, String name, int sex, int year, int month, int day) {
        Screens.click(Screens.main(activity), R.id.add_button);
        // The month is passed zero-based, as DatePicker.updateDate takes it, so (2015, 3, 1) is
        // saved and shown as 2015/04/01.
        Fragment detail = Screens.modal(activity);
        ((EditText) detail.getView().findViewById(R.id.nameTextField)).setText(name);
        ((RadioGroup) detail.getView().findViewById(R.id.sex_switch)).check(sex);
        ((DatePicker) detail.getView().findViewById(R.id.birthdayPicker)).updateDate(year, month, day);
        Screens.click(detail, R.id.save_button);
        // A new child is saved only after the positive answer to the dialog that saving raises;
        // the edit later in addEditAndRemoveChildren saves without one.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addEditAndRemoveChildren() throws Exception {
        Screens.setUp();
        MainActivity activity = Screens.launch();
        activity.changeMainFragment("Config/child");
        ListView list = (ListView) Screens.main(activity).getView().findViewById(R.id.child_list_view);
        assertEquals("子どもの登録", Screens.text(Screens.main(activity), R.id.title_label));

        addChild(activity, "たろう", R.id.sex_switch_left, 2015, 3, 1);
        addChild(activity, "はなこ", R.id.sex_switch_right, 2018, 10, 30);

        // Both additions closed their settings screen again.
        assertNull(Screens.modal(activity));
        ArrayList<Object> children = children(activity);
        assertEquals(2, children.size());
        HashMap<String, Object> hanako = (HashMap<String, Object>) children.get(1);
        assertEquals("はなこ", hanako.get("name"));
        // Sex is stored as 2 for the right switch and 1 for the left one.
        assertEquals(2, hanako.get("sex"));
        assertEquals(1, ((HashMap<String, Object>) children.get(0)).get("sex"));
        // The birthday is stored as a Date; month 10 given to the picker comes back as November.
        assertEquals("2018/11/30", new SimpleDateFormat("yyyy/MM/dd").format((Date) hanako.get("birthday")));
        // The preference puts every child's birthday, in list order and joined by commas, after
        // "birthday=". The end of the test checks that it is rewritten when a child is removed.
        assertEquals("birthday=2015/04/01,2018/11/30", PreferenceManager
                .getDefaultSharedPreferences(activity).getString("birthday", ""));
        assertEquals("たろう　2015/04/01生まれ;はなこ　2018/11/30生まれ;", rows(list));

        // A row opens that child's settings; an edit saves at once.
        Screens.openRow(list, 0);
        Fragment detail = Screens.modal(activity);
        EditText name = (EditText) detail.getView().findViewById(R.id.nameTextField);
        // The opened settings screen is prefilled from the chosen row.
        assertEquals("たろう", name.getText().toString());
        name.setText("じろう");
        Screens.click(detail, R.id.save_button);
        assertEquals("じろう　2015/04/01生まれ;はなこ　2018/11/30生まれ;", rows(list));

        Screens.openRow(list, 1);
        // Row 1 is はなこ; unlike an edit, removal waits for the confirmation.
        Screens.click(Screens.modal(activity), R.id.removeButton);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("じろう　2015/04/01生まれ;", rows(list));
        assertEquals(1, children(activity).size());
        assertEquals("birthday=2015/04/01", PreferenceManager
                .getDefaultSharedPreferences(activity).getString("birthday", ""));
    }

    @Test
    public void anEmptyNameCannotBeSaved() {
        Screens.setUp();
        MainActivity activity = Screens.launch();
        activity.changeMainFragment("Config/child");
        Screens.click(Screens.main(activity), R.id.add_button);
        Fragment detail = Screens.modal(activity);
        EditText name = (EditText) detail.getView().findViewById(R.id.nameTextField);

        // The save button starts disabled and then follows whether the name field is empty, in
        // both directions.
        assertFalse(detail.getView().findViewById(R.id.save_button).isEnabled());
        name.setText("たろう");
        assertTrue(detail.getView().findViewById(R.id.save_button).isEnabled());
        name.setText("");
        assertFalse(detail.getView().findViewById(R.id.save_button).isEnabled());
    }
}
