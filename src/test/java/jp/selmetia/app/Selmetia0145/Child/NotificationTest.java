/*
 * Robolectric tests that tie saved alerts to scheduled alarms, and alarms to posted notifications,
 * as seen through the shadow AlarmManager and NotificationManager. A child written straight into
 * childConfig.plist and a memo saved on the maternity screen give alarms from two sources. The
 * first test removes each source in turn until no alarm is left. The second fires an alarm by hand
 * so that NotificationReceiver posts the memo text.
 */
package jp.selmetia.app.Selmetia0145.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Screens;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;
import jp.selmetia.app.Selmetia0145.Util.PlistWriter;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private MainActivity activity;

    /**
     * Re-read on each call, so a count reflects the latest saves and removals.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Starts on the maternity screen and saves a memo with the default alert, the next hour. */
    private HashMap<String, Object> saveMaternityAlert() throws Exception {
        Screens.setUp();
        activity = Screens.launch();
        Screens.click(Screens.main(activity), R.id.add_alert_button);
        ((EditText) Screens.main(activity).getView().findViewById(R.id.memoTextField)).setText("健診");
        Screens.click(Screens.main(activity), R.id.saveButton);
        // Returns the first saved memo; its fireDate is the alarm time the tests expect.
        return (HashMap<String, Object>) ((ArrayList<Object>) new PlistParser().parse(new FileInputStream(
                activity.getFilesDir() + "/maternityConfig.plist"))).get(0);
    }

    @Test
    public void eachFutureAlertHasAnAlarmUntilItIsRemoved() throws Exception {
        // Born half a year ago: of the default alerts only the booster's is still to come.
        HashMap<String, Object> child = new HashMap<String, Object>();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.MONTH, -6);
        child.put("name", "たろう");
        child.put("sex", 1);
        child.put("birthday", birthday.getTime());
        // The child goes straight into the file through PlistWriter, with the keys the settings
        // screen saves: name, sex as 1 or 2, and birthday as a Date.
        new PlistWriter().write(Screens.context(), new ArrayList<Object>(Arrays.asList(child)), "childConfig.plist");
        Date maternityAlert = (Date) saveMaternityAlert().get("fireDate");

        activity.changeMainFragment("2/vaccine");
        Screens.openRow((ListView) Screens.main(activity).getView().findViewById(R.id.child_list_view), 0);
        Fragment vaccines = Screens.modal(activity);
        // Setting every alert for this child needs a positive answer; the dates end up in the
        // child's alert map under "1", in a map keyed again by "1", "3" and so on.
        Screens.click(vaccines, R.id.set_all_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        HashMap<String, Object> alerts = (HashMap<String, Object>) ((HashMap<String, Object>) ((HashMap<String, Object>)
                ChildConfigTest.children(activity).get(0)).get("alert")).get("1");
        Date boosterAlert = (Date) alerts.get("3");
        // The alert under "1" is already past, so only the one under "3" gets an alarm alongside
        // the memo's.
        assertTrue(((Date) alerts.get("1")).before(new Date()));

        // Alarm order is not fixed, so the trigger times are compared as sets: one for the memo
        // and one for the booster.
        assertEquals(2, alarms().size());
        assertEquals(new HashSet<Long>(Arrays.asList(maternityAlert.getTime(), boosterAlert.getTime())),
                new HashSet<Long>(Arrays.asList(alarms().get(0).getTriggerAtMs(), alarms().get(1).getTriggerAtMs())));

        ListView vaccineList = (ListView) vaccines.getView().findViewById(R.id.vaccine_list_view);
        // Removing row 3 of the vaccine list cancels its alarm and leaves only the memo's.
        Screens.clickInRow(vaccineList, 3, R.id.remove_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, alarms().size());
        assertEquals(maternityAlert.getTime(), alarms().get(0).getTriggerAtMs());

        Screens.click(vaccines, R.id.back_button);
        // Removing the memo on the maternity screen takes away the last alarm.
        activity.changeMainFragment("2/maternity");
        Screens.clickInRow((ListView) Screens.main(activity).getView().findViewById(R.id.maternity_list_view), 0, R.id.remove_button);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, alarms().size());
    }

    @Test
    public void anAlarmPostsANotificationWithItsMessage() throws Exception {
        saveMaternityAlert();
        // Firing the scheduled alarm delivers its intent, and idling lets the broadcast reach
        // NotificationReceiver.
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        Screens.idle();

        List<Notification> notifications = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // The notification text is the memo, carried to the receiver as the intent's message
        // extra.
        assertEquals("健診", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
