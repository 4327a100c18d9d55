package jp.selmetia.app.Selmetia0145.Child;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0145.Util.PlistParser;

/**
 * Shows the child's name and every alert of that child in date order, one row each as
 * "yyyy/MM/dd HH:mm　<vaccine> <period name>" (arguments childID, pushed, viewCode).
 */
public class VaccineScheduleFragment extends MaternityDetailFragment {

    @Override
    protected String[] texts(Bundle args) {
        HashMap<String, Object> child;
        try {
            ArrayList<Object> childArray = (ArrayList<Object>) new PlistParser().parse(
                    new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
            child = (HashMap<String, Object>) childArray.get(args.getInt("childID"));
        } catch (FileNotFoundException e) {
            return new String[] {"", ""};
        }
        // The formatted date leads each row, so sorting the rows sorts them by date.
        ArrayList<String> rows = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        format.setTimeZone(TimeZone.getDefault());
        // A child whose vaccines were never saved has no alert map yet.
        HashMap<String, Object> alert = (HashMap<String, Object>) child.get("alert");
        if (alert != null) {
            for (Map.Entry<String, Object> vaccineAlert : alert.entrySet()) {
                for (Map.Entry<String, Object> periodAlert :
                        ((HashMap<String, Object>) vaccineAlert.getValue()).entrySet()) {
                    rows.add(format.format((Date) periodAlert.getValue()) + "　" +
                            mainActivity.periodName(vaccineAlert.getKey(), periodAlert.getKey()));
                }
            }
        }
        Collections.sort(rows);
        return new String[] {(String) child.get("name"), TextUtils.join("\n", rows)};
    }
}
