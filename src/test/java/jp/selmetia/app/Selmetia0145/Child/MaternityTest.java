/*
 * Robolectric tests of the maternity memo screen the app launches on. They cover adding, editing
 * and removing memos, the order memos are kept in, export to and import from the public Downloads
 * folder, and the detail screen. Each test stores the launched activity in a field that the list
 * and editor helpers read, so it must be set before they are called. memos reads both the list and
 * maternityConfig.plist, so each order assertion covers the screen and the file at once.
 */
package jp.selmetia.app.Selmetia0145.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Screens;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class MaternityTest {

    private MainActivity activity;

    private Fragment screen() {
        return Screens.main(activity);
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.maternity_list_view);
    }

    private void clickInRow(int position, int id) {
        Screens.clickInRow(list(), position, id);
    }

    /** Fills the open editor and saves it; a date moves the alert to that day. */
    private void edit(String memo, boolean alert, Calendar day) {
        ((EditText) screen().getView().findViewById(R.id.memoTextField)).setText(memo);
        ((ToggleButton) screen().getView().findViewById(R.id.alertSwitch)).setChecked(alert);
        // Without a day the editor keeps its default date.
        if (day != null) {
            Screens.click(screen(), R.id.dateButton);
            // The date button opens a DatePickerDialog, taken as the latest dialog shown. Its date
            // is set with Calendar's zero-based month, and its positive button is pressed.
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets posted work run before save is clicked.
            Screens.idle();
        }
        Screens.click(screen(), R.id.saveButton);
    }

    /** The memos of the list and of the file, each in its order. */
    private String[] memos() throws Exception {
        ArrayList<Object> file = (ArrayList<Object>) new PlistParser().parse(
                new FileInputStream(activity.getFilesDir() + "/maternityConfig.plist"));
        // Index 0 collects the list's memos and index 1 the file's, both read by list position.
        String[] memos = {"", ""};
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            memos[0] += ((HashMap<String, Object>) list().getAdapter().getItem(i)).get("memo") + ";";
            memos[1] += ((HashMap<String, Object>) file.get(i)).get("memo") + ";";
        }
        // The counts are compared after the loop, so an extra entry in the file also fails the
        // check.
        assertEquals(file.size(), list().getAdapter().getCount());
        return memos;
    }

    /**
     * Message of the most recent alert dialog, whether a confirmation or a result notice.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addEditAndRemoveKeepTheSortedOrder() throws Exception {
        Screens.setUp();
        activity = Screens.launch();
        // Ten days ahead is later than 健診's default date, so with the latest alert first it sorts
        // before 健診.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 10);

        Screens.click(screen(), R.id.add_alert_button);
        // Adding opens the editor with the date picker shown and the alert switched on by default.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.date_picker_view).getVisibility());
        assertTrue(((ToggleButton) screen().getView().findViewById(R.id.alertSwitch)).isChecked());
        edit("健診", true, null);
        Screens.click(screen(), R.id.add_alert_button);
        edit("母子手帳", false, null);
        Screens.click(screen(), R.id.add_alert_button);
        edit("ベビー用品", false, null);
        // After three saves, the two memos without an alert come first in the order they were
        // added, then the one with an alert.
        assertEquals("母子手帳;ベビー用品;健診;", memos()[1]);
        Screens.click(screen(), R.id.add_alert_button);
        edit("両親学級", true, later);

        // No alert first, in the order they came, then the latest alert first.
        assertEquals("母子手帳;ベビー用品;両親学級;健診;", memos()[0]);
        assertEquals("母子手帳;ベビー用品;両親学級;健診;", memos()[1]);

        // An alert between the other two moves the first entry between them.
        clickInRow(0, R.id.set_button);
        // The editor opens prefilled with row 0's memo and its alert switch off.
        assertEquals("母子手帳", ((EditText) screen().getView().findViewById(R.id.memoTextField)).getText().toString());
        assertFalse(((ToggleButton) screen().getView().findViewById(R.id.alertSwitch)).isChecked());
        // Two days ahead falls between 両親学級 at ten days and 健診, so with the latest first the
        // edited memo takes the third place.
        Calendar sooner = Calendar.getInstance();
        sooner.add(Calendar.DATE, 2);
        edit("母子手帳をもらう", true, sooner);
        assertEquals("ベビー用品;両親学級;母子手帳をもらう;健診;", memos()[1]);

        // Row 2 is now 母子手帳をもらう, and removing it asks for confirmation.
        clickInRow(2, R.id.remove_button);
        assertEquals("削除してよろしいですか？", message());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ベビー用品;両親学級;健診;", memos()[0]);
        assertEquals("ベビー用品;両親学級;健診;", memos()[1]);
    }

    @Test
    public void exportThenImportGivesBackTheList() throws Exception {
        Screens.setUp();
        activity = Screens.launch();
        Screens.click(screen(), R.id.add_alert_button);
        edit("健診", true, null);

        // Export asks first, then writes maternityConfig.plist into the public Downloads folder.
        Screens.click(screen(), R.id.export_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ダウンロードフォルダに書き出しました。", message());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "maternityConfig.plist").exists());

        // Emptying the list shows that it is the import that brings 健診 back.
        clickInRow(0, R.id.remove_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());

        // Import also asks first; afterwards both the list and the file match what was exported.
        Screens.click(screen(), R.id.import_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("メモを読み込みました。", message());
        assertEquals("健診;", memos()[0]);
        assertEquals("健診;", memos()[1]);
    }

    @Test
    public void importWithoutAFileShowsTheError() throws Exception {
        Screens.setUp();
        activity = Screens.launch();
        Screens.click(screen(), R.id.add_alert_button);
        edit("健診", true, null);

        // With nothing exported to Downloads, the import reports the missing file and leaves the
        // saved memos as they were.
        Screens.click(screen(), R.id.import_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ダウンロードフォルダにメモのファイルがありません。", message());
        assertEquals("健診;", memos()[1]);
    }

    @Test
    public void theSubjectRowOpensTheDetail() {
        Screens.setUp();
        activity = Screens.launch();
        assertEquals("妊娠中の過ごし方", Screens.text(screen(), R.id.lead_label));

        // The subject control opens MaternityDetailFragment as the modal, which repeats the
        // subject; its back button closes it again.
        Screens.click(screen(), R.id.to_detail_control);
        Fragment detail = Screens.modal(activity);
        assertTrue(detail instanceof MaternityDetailFragment);
        assertEquals("マタニティメモ", Screens.text(detail, R.id.title_label));
        assertEquals("妊娠中の過ごし方", Screens.text(detail, R.id.subject_label));
        assertTrue(Screens.text(detail, R.id.detail_label).startsWith("妊婦健診は"));

        Screens.click(detail, R.id.back_button);
        assertNull(Screens.modal(activity));
    }
}
