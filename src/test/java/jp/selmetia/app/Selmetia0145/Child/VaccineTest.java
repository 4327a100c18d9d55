/*
 * Drives the vaccine screens of the app under Robolectric with two stored children, and checks
 * both what the screens show and what they write back into the stored child data. Before each
 * test, storeChildren writes the children, stores the settings and opens the vaccine entry; open
 * then picks a child's row and returns the modal vaccine list. The helpers read rows straight from
 * the list's adapter, and stored reads the first child's saved maps to compare with the rows.
 */
package jp.selmetia.app.Selmetia0145.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Screens;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;
import jp.selmetia.app.Selmetia0145.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
public class VaccineTest {

    /**
     * Parses the birthday and formats stored alert dates in one pattern and the default time zone,
     * so expected strings compare minute for minute.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    private MainActivity activity;

    /** Stores a boy and a girl, then opens the children's list of the vaccine screen. */
    @Before
    public void storeChildren() throws Exception {
        HashMap<String, Object> boy = new HashMap<String, Object>();
        boy.put("name", "たろう");
        boy.put("sex", 1);
        boy.put("birthday", FORMAT.parse("2025/01/15 10:00"));
        // The girl starts as a copy of the boy's map, so she shares his birthday and only name and
        // sex differ.
        HashMap<String, Object> girl = new HashMap<String, Object>(boy);
        girl.put("name", "はなこ");
        girl.put("sex", 2);
        new PlistWriter().write(Screens.context(), new ArrayList<Object>(Arrays.asList(boy, girl)),
                "childConfig.plist");
        Screens.setUp();
        activity = Screens.launch();
        // Goes straight to the vaccine entry instead of through the menu; open then selects a
        // child from that screen's children's list.
        activity.changeMainFragment("2/vaccine");
    }

    /** Opens the vaccine list of the child in that row of the children's list. */
    private Fragment open(int child) {
        Screens.openRow((ListView) Screens.main(activity).getView()
                .findViewById(R.id.child_list_view), child);
        // Clicking a child opens the vaccine list in the modal container rather than replacing the
        // main screen.
        return Screens.modal(activity);
    }

    private static ListView list(Fragment screen) {
        return (ListView) screen.getView().findViewById(R.id.vaccine_list_view);
    }

    private static String names(Fragment screen) {
        String names = "";
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
            // Header rows and period rows share the adapter: a header carries a vaccine key and a
            // period only a name key, which gives a vaccine name followed by its dose names.
            HashMap<String, String> row = (HashMap<String, String>) list(screen).getAdapter().getItem(i);
            names += (row.get("vaccine") != null ? row.get("vaccine") : row.get("name")) + ";";
        }
        return names;
    }

    private static TextView inRow(Fragment screen, int position, int id) {
        // Builds a fresh row view from the adapter on each call, so a value read after a click
        // reflects the data as it is then.
        return (TextView) list(screen).getAdapter().getView(position, null, list(screen)).findViewById(id);
    }

    private static void clickInRow(Fragment screen, int position, int id) {
        Screens.clickInRow(list(screen), position, id);
    }

    /** One period's entry of a map of the first child: alert, memo or status. */
    private Object stored(String map, String vaccineID, String periodID) throws Exception {
        HashMap<String, Object> child = (HashMap<String, Object>) ChildConfigTest.children(activity).get(0);
        // The nesting is map name, then vaccine ID, then period ID; going by the assertions below,
        // vaccine 1's periods 1 to 3 are rows 1 to 3, and vaccine 2's period 1 is row 5.
        return ((HashMap<String, Object>) ((HashMap<String, Object>) child.get(map)).get(vaccineID)).get(periodID);
    }

    @Test
    public void theListHoldsTheVaccinesOfTheChildsSex() {
        Fragment boy = open(0);
        assertTrue(boy instanceof VaccineListFragment);
        assertEquals("予防接種", Screens.text(boy, R.id.title_label));
        assertEquals("たろう　男の子", Screens.text(boy, R.id.name_label));
        // Row 0 is a header, rows 1 to 3 its doses, row 4 the next header and row 5 its single
        // dose; row 1's period starts two months after the 2025/01/15 birthday and row 3's a year
        // after it.
        assertEquals("ヒブ;1回目;2回目;追加;BCG;1回;", names(boy));
        assertEquals("標準的な接種期間: 2025/03/15から5ヵ月", inRow(boy, 1, R.id.period_label).getText().toString());
        assertEquals("標準的な接種期間: 2026/01/15から4年", inRow(boy, 3, R.id.period_label).getText().toString());
        Screens.click(boy, R.id.back_button);

        // The girl's list has one more vaccine with one period that the boy's lacks, so the list
        // depends on the child's sex.
        assertEquals("ヒブ;1回目;2回目;追加;BCG;1回;HPV;1回;", names(open(1)));
    }

    @Test
    public void anAlertWithAMemoIsSetAndRemoved() throws Exception {
        Fragment screen = open(0);
        clickInRow(screen, 1, R.id.set_button);
        assertEquals("ヒブ 1回目", Screens.text(screen, R.id.detail_label));
        // The default: birthday plus month1 months less 7 days, at 9:00.
        assertEquals("2025/03/08", Screens.text(screen, R.id.dateButton));
        assertEquals("09:00", Screens.text(screen, R.id.timeButton));
        ((EditText) screen.getView().findViewById(R.id.memoTextField)).setText("小児科で");
        Screens.click(screen, R.id.saveButton);

        // Saving writes both the alert date and the memo under vaccine 1, period 1, and the row
        // shows them at once.
        assertEquals("2025/03/08 09:00", FORMAT.format((Date) stored("alert", "1", "1")));
        assertEquals("小児科で", stored("memo", "1", "1"));
        assertEquals("アラート: 2025/03/08 09:00", inRow(screen, 1, R.id.alert_label).getText().toString());
        assertEquals("小児科で", inRow(screen, 1, R.id.memo_label).getText().toString());

        clickInRow(screen, 1, R.id.remove_button);
        // Removal asks first; only the positive answer clears alert and memo, leaving both entries
        // null.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("alert", "1", "1"));
        assertNull(stored("memo", "1", "1"));
        assertEquals("アラート: 未設定", inRow(screen, 1, R.id.alert_label).getText().toString());
    }

    @Test
    public void theStatusToggles() throws Exception {
        Fragment screen = open(0);
        // Row 5 starts unset, and each confirmed click flips the stored boolean of vaccine 2,
        // period 1.
        assertEquals("未", inRow(screen, 5, R.id.status_button).getText().toString());
        clickInRow(screen, 5, R.id.status_button);
        assertEquals("接種済み・未接種を切り替えますか？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, stored("status", "2", "1"));
        assertEquals("済", inRow(screen, 5, R.id.status_button).getText().toString());

        clickInRow(screen, 5, R.id.status_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(false, stored("status", "2", "1"));
        assertEquals("未", inRow(screen, 5, R.id.status_button).getText().toString());
    }

    @Test
    public void setAllKeepsASetAlertAndTheScheduleListsThemInDateOrder() throws Exception {
        Fragment screen = open(0);
        clickInRow(screen, 2, R.id.set_button);
        Screens.click(screen, R.id.dateButton);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 0 is January and the chosen date is 2027/01/01; the time
        // keeps its 09:00 default.
        dialog.updateDate(2027, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Screens.click(screen, R.id.saveButton);

        // Set all fills the other periods with their default alerts, each 7 days before the
        // period's start at 9:00, as row 3's 2026/01/15 gives 2026/01/08, while the alert set by
        // hand for period 2 is kept.
        Screens.click(screen, R.id.set_all_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2025/03/08 09:00", FORMAT.format((Date) stored("alert", "1", "1")));
        assertEquals("2027/01/01 09:00", FORMAT.format((Date) stored("alert", "1", "2")));
        assertEquals("2026/01/08 09:00", FORMAT.format((Date) stored("alert", "1", "3")));
        assertEquals("2025/06/08 09:00", FORMAT.format((Date) stored("alert", "2", "1")));

        Screens.click(screen, R.id.schedule_button);
        Fragment schedule = Screens.modal(activity);
        assertTrue(schedule instanceof VaccineScheduleFragment);
        assertEquals("たろう", Screens.text(schedule, R.id.subject_label));
        // The schedule sorts by date, not by list order, so the hand-set second dose of 2027 comes
        // last, after the 2026 booster.
        assertEquals("2025/03/08 09:00　ヒブ 1回目\n"
                + "2025/06/08 09:00　BCG 1回\n"
                + "2026/01/08 09:00　ヒブ 追加\n"
                + "2027/01/01 09:00　ヒブ 2回目", Screens.text(schedule, R.id.detail_label));
    }

    @Test
    public void aVaccinesRowOpensItsDetail() {
        Fragment screen = open(0);
        // Row 4 is the second vaccine's header; clicking a header opens that vaccine's description
        // instead of a period's alert.
        list(screen).performItemClick(null, 4, 4);
        Screens.idle();

        Fragment detail = Screens.modal(activity);
        assertTrue(detail instanceof VaccineDetailFragment);
        assertEquals("BCG", Screens.text(detail, R.id.subject_label));
        assertEquals("結核を予防するワクチンです。", Screens.text(detail, R.id.detail_label));
    }

    @Test
    public void aVaccineWithoutPeriodsIsListedAndWithoutDataSetAllIsOff() throws Exception {
        // Reads the bundled vaccine data, drops the periods of its second entry and writes the
        // result to the app's files, which the list then shows.
        ArrayList<Object> vaccines = (ArrayList<Object>) new PlistParser().parse(
                activity.getAssets().open("data/vaccine.plist"));
        ((HashMap<String, Object>) vaccines.get(1)).remove("periods");
        new PlistWriter().write(activity, vaccines, "vaccine.plist");
        Fragment screen = open(0);
        // A vaccine without periods still gets its header row but no dose rows, and set all stays
        // enabled.
        assertEquals("ヒブ;1回目;2回目;追加;BCG;", names(screen));
        assertTrue(screen.getView().findViewById(R.id.set_all_button).isEnabled());
        Screens.click(screen, R.id.back_button);

        // Deleting the written copy leaves set all disabled when the list is opened again.
        activity.deleteFile("vaccine.plist");
        assertFalse(open(0).getView().findViewById(R.id.set_all_button).isEnabled());
    }
}
