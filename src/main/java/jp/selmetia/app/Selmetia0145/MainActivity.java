package jp.selmetia.app.Selmetia0145;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.selmetia.app.Selmetia0145.Child.ChildConfigFragment;
import jp.selmetia.app.Selmetia0145.Child.MaternityFragment;
import jp.selmetia.app.Selmetia0145.Config.ConfigAreaFragment;
import jp.selmetia.app.Selmetia0145.Config.ConfigAttributeFragment;
import jp.selmetia.app.Selmetia0145.Config.ConfigCategoryFragment;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

/**
 * The app's only activity. It copies the bundled data into the files directory, shows one main
 * screen at a time in main_container and the modal screens over it in modal_container.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    // Key of the data file name: its file name in getFilesDir().
    public HashMap<String, String> fileNames;
    // Code of the main screen, as in the menu data file.
    public String viewCode;
    public FrameLayout mainContainer;
    // True while the menu is open; the screens ignore taps meanwhile.
    public boolean locked = false;
    private AlertDialog menuDialog;
    private ArrayList<Object> vaccineArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        copyData();
        try {
            fileNames = (HashMap<String, String>) new PlistParser().parse(
                    getAssets().open("plist/FileNames.plist"));
        } catch (IOException e) {
            Log.e(TAG, "FileNames.plist", e);
        }
        setContentView(R.layout.activity_main);
        mainContainer = (FrameLayout) findViewById(R.id.main_container);

        // Some screens scale themselves by the container's width, so the first one is shown
        // after the first layout. Until area, attribute and category are all saved, the
        // first-time setup starts with the area screen.
        mainContainer.post(new Runnable() {
            @Override
            public void run() {
                changeMainFragment(isFirstTimeSetup() ? "Config/area" : firstMenuCode());
            }
        });
    }

    // Copies every bundled data file that the files directory doesn't hold yet, so saved files
    // are kept.
    private void copyData() {
        try {
            for (String name : getAssets().list("data")) {
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    continue;
                }
                InputStream in = getAssets().open("data/" + name);
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "copyData", e);
        }
    }

    private Object parseFile(String name) {
        try {
            return new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private ArrayList<Object> loadMenu() {
        return (ArrayList<Object>) parseFile(fileNames.get("data:menu"));
    }

    // True until area, attribute and category are all saved.
    public boolean isFirstTimeSetup() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString("areaID", "").equals("") ||
                preferences.getString("attribute", "").equals("") ||
                preferences.getString("category", "").equals("");
    }

    public String firstMenuCode() {
        return ((HashMap<String, String>) loadMenu().get(0)).get("code");
    }

    // The menu's name of a screen, or null when the menu has no such code.
    public String menuName(String code) {
        String name = null;
        ArrayList<Object> menu = loadMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (((HashMap<String, String>) menu.get(i)).get("code").equals(code)) {
                name = ((HashMap<String, String>) menu.get(i)).get("name");
            }
        }
        return name;
    }

    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public Bitmap decodeFile(String key) {
        return BitmapFactory.decodeFile(getFilesDir() + "/" + fileNames.get(key));
    }

    /**
     * Shows the menu's names in a list; choosing one changes the main screen.
     */
    public void showMenu() {
        final ArrayList<Object> menu = loadMenu();
        String[] names = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            names[i] = ((HashMap<String, String>) menu.get(i)).get("name");
        }
        locked = true;
        menuDialog = new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeMainFragment(((HashMap<String, String>) menu.get(which)).get("code"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        locked = false;
                    }
                })
                .show();
    }

    public void changeMainFragment(String code) {
        Fragment fragment;
        if (code.equals("Config/area")) {
            fragment = new ConfigAreaFragment();
        } else if (code.equals("Config/attribute")) {
            fragment = new ConfigAttributeFragment();
        } else if (code.equals("Config/category")) {
            fragment = new ConfigCategoryFragment();
        } else if (code.equals("Config/child") || code.equals("2/vaccine")) {
            fragment = new ChildConfigFragment();
        } else if (code.equals("2/maternity")) {
            fragment = new MaternityFragment();
        } else {
            return;
        }
        viewCode = code;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment).commit();
        getSupportFragmentManager().executePendingTransactions();
        // MaternityFragment fills its list only here, once its view exists.
        if (fragment instanceof MaternityFragment) {
            ((MaternityFragment) fragment).initialize();
        }
    }

    // Called by a main screen when it has been built: the menu is closed.
    public void onFragmentChanged() {
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
        locked = false;
    }

    public void addModal(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.modal_container, fragment).commit();
    }

    public void removeModal(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .remove(fragment).commit();
    }

    /**
     * Sends area, attributes, categories and birthdays to the registration server on a
     * background thread. A failure is only logged.
     */
    public void updateRegistration() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String[] parts = {
                preferences.getString("areaID", "").equals("") ? "" :
                        "areaID=" + preferences.getString("areaID", ""),
                preferences.getString("attribute", ""),
                preferences.getString("category", ""),
                preferences.getString("birthday", "")};
        String body = "";
        for (String part : parts) {
            if (!part.equals("")) {
                body += (body.equals("") ? "" : "&") + part;
            }
        }
        final String form = body;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> parameters = (HashMap<String, String>)
                            new PlistParser().parse(getAssets().open("plist/Parameters.plist"));
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(parameters.get("registrationURL")).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    Log.i(TAG, "registration: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "registration", e);
                }
            }
        }).start();
    }

    /**
     * The vaccine's and the period's names, as "<vaccine> <period name>".
     */
    public String periodName(String vaccineID, String periodID) {
        String name = "";
        // The bundled vaccine data doesn't change while the app runs, so it is read once.
        if (vaccineArray == null) {
            vaccineArray = (ArrayList<Object>) parseFile(fileNames.get("data:2/vaccine"));
        }
        for (int i = 0; i < vaccineArray.size(); i++) {
            HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray.get(i);
            if (!vaccineID.equals(vaccine.get("vaccineID"))) {
                continue;
            }
            name += vaccine.get("vaccine");
            ArrayList<Object> periods = (ArrayList<Object>) vaccine.get("periods");
            for (int j = 0; j < periods.size(); j++) {
                HashMap<String, String> period = (HashMap<String, String>) periods.get(j);
                if (periodID.equals(period.get("periodID"))) {
                    name += " " + period.get("name");
                }
            }
        }
        return name;
    }

    /**
     * Sets one alarm for each future alert of the maternity memos and the children's vaccines,
     * and cancels the alarms of the last call that are no longer needed.
     */
    public void setLocalNotifications() {
        ArrayList<Date> dates = new ArrayList<Date>();
        ArrayList<String> messages = new ArrayList<String>();
        Date now = new Date();

        ArrayList<Object> maternityArray = (ArrayList<Object>) parseFile("maternityConfig.plist");
        for (int i = 0; maternityArray != null && i < maternityArray.size(); i++) {
            HashMap<String, Object> maternity = (HashMap<String, Object>) maternityArray.get(i);
            Date date = (Date) maternity.get("fireDate");
            if (date != null && date.after(now)) {
                dates.add(date);
                messages.add((String) maternity.get("memo"));
            }
        }

        ArrayList<Object> childArray = (ArrayList<Object>) parseFile("childConfig.plist");
        for (int i = 0; childArray != null && i < childArray.size(); i++) {
            HashMap<String, Object> child = (HashMap<String, Object>) childArray.get(i);
            HashMap<String, Object> alert = (HashMap<String, Object>) child.get("alert");
            if (alert == null) {
                continue;
            }
            for (Map.Entry<String, Object> vaccineAlert : alert.entrySet()) {
                for (Map.Entry<String, Object> periodAlert :
                        ((HashMap<String, Object>) vaccineAlert.getValue()).entrySet()) {
                    Date date = (Date) periodAlert.getValue();
                    if (!date.after(now)) {
                        continue;
                    }
                    dates.add(date);
                    messages.add(child.get("name") + "　" +
                            periodName(vaccineAlert.getKey(), periodAlert.getKey()));
                }
            }
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < dates.size(); i++) {
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.putExtra("id", i);
            intent.putExtra("message", messages.get(i));
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, dates.get(i).getTime(),
                    PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Alarms are numbered from 0, so those past the new count are the ones left over.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = dates.size(); i < preferences.getInt("notificationCount", 0); i++) {
            alarmManager.cancel(PendingIntent.getBroadcast(this, i,
                    new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        preferences.edit().putInt("notificationCount", dates.size()).commit();
    }
}
