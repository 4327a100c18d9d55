/*
 * Builds a screen where the user picks one value per attribute and stores those choices in the
 * default shared preferences. onCreateView reads three plist files named through the activity's
 * fileNames map: the menu data for the title, the attribute list for the current viewCode, and the
 * parameter data for the lead text. It then adds one spinner row per attribute, and each spinner
 * writes into selectedDictionary, keyed "attribute"+ID. save() turns that map into an "&"-joined
 * string and is called from both the menu button and the save button, which share a 500 ms tap
 * lock. onAttach must run before onCreateView, because it sets mainActivity.
 */
package jp.selmetia.app.Selmetia0145.Config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

/**
 * Implements OnTouchListener only to give the menu button its press highlight.
 */
public class ConfigAttributeFragment extends Fragment
        implements View.OnTouchListener {
    // Tint color of the menu button.
    private static final int THEME_COLOR = 0xFF11A687;

    /**
     * Maps logical keys such as "data:menu" or "data:"+viewCode to file names inside the app's
     * files directory.
     */
    private HashMap<String, String> fileNames;
    /**
     * Picks the title row in the menu data and the attribute file "data:"+viewCode.
     */
    private String viewCode;
    /**
     * Scale from a 320-unit design width to the real display width, e.g. 720 px gives 2.25, so a
     * 14 px text becomes 31.5 px.
     */
    private float factor;
    private int height;
    private ImageButton menuButton;
    /**
     * Parsed attribute dictionaries with the keys attributeID, name, default and values; it stays
     * null when a data file is missing, and save() checks for that.
     */
    private ArrayList<Object> attributeArray;
    /**
     * Maps "attribute"+ID to the chosen valueID, where "0" means no value is chosen.
     */
    private HashMap<String, String> selectedDictionary;
    private MainActivity mainActivity;
    /**
     * Set for 500 ms by setLock so that quick repeated taps on either button are ignored.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Generate view and getting size information.
        View view = inflater.inflate(
                R.layout.fragment_config_attribute, container, false);
        // Computed before any size adjustment below, since every one of them multiplies by it.
        factor = mainActivity.getDisplaySize().x / 320f;
        // Title label and it's size.
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled value is set back in pixel units to avoid a
        // second density conversion.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                titleLabel.getTextSize() * factor);

        // Adjusting toolbar's height.
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Replaces the layout params, keeping the width and scaling only the height.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));
        // Adjusting menu button height, margin and padding.
        menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(THEME_COLOR,
                PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menuButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0,
                (int) (menuButton.getPaddingRight() * factor), 0);
        // onTouch returns false, so the click listener below still receives the tap.
        menuButton.setOnTouchListener(this);
        // Open menu when tapped menu button.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the lock with the save button, so a tap on one within 500 ms of a tap on
                // the other is ignored too.
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.showMenu();
                // Saving after the menu is requested means choices are stored even when the user
                // leaves through the menu.
                save();
            }
        });
        // Save button and it's size, padding
        Button button = (Button) view.findViewById(R.id.save_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                button.getTextSize() * factor);
        button.setPadding(
                (int) (button.getPaddingLeft() * factor), 0,
                (int) (button.getPaddingLeft() * factor), 0);
        // Saves data and moves to category config when tapped save button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                setLock();

                // The preference is written and committed before the switch to the category screen
                // is requested.
                save();
                mainActivity.changeMainFragment(
                        "Config/category");
            }
        });
        // Size of lead text.
        TextView leadTextView =
                (TextView) view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                leadTextView.getTextSize() * factor);
        // Adjusting gravity and margins.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // New params replace the inflated ones, so gravity and margins are copied and scaled
        // explicitly.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        ViewGroup.MarginLayoutParams leadParams =
                (ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams();
        params.setMargins(
                (int) (leadParams.leftMargin * factor),
                (int) (leadParams.topMargin * factor),
                (int) (leadParams.rightMargin * factor),
                (int) (leadParams.bottomMargin * factor));
        leadTextView.setLayoutParams(params);

        // Both are read again each time the view is created, so a changed viewCode selects a
        // different attribute file.
        fileNames = mainActivity.fileNames;
        viewCode = mainActivity.viewCode;
        try {
            // Searching view's title from menu data file.
            ArrayList<Object> list = (ArrayList<Object>)
                    new PlistParser().parse(
                            new FileInputStream(mainActivity.getFilesDir() +
                                    "/" + fileNames.get("data:menu")));
            // The loop does not break, so if several menu rows match viewCode, the last one sets
            // the title.
            for (int i = 0; i < list.size(); i++) {
                if (((HashMap<String, String>) list.get(i)).get(
                        "code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>) list
                            .get(i)).get("name"));
                }
            }
            // Getting attribute array from attribute arrangement data file.
            LinearLayout attributesView =
                    (LinearLayout) view.findViewById(R.id.attributes_view);
            // Each element is a dictionary whose "values" entry is a list of dictionaries with
            // valueID and value.
            attributeArray = (ArrayList<Object>)
                    new PlistParser().parse(
                            new FileInputStream(mainActivity.getFilesDir() +
                                    "/" + fileNames.get("data:" + viewCode)));
            // Making dictionary for attributes' setting values.
            selectedDictionary = new HashMap<String, String>();
            // Every attribute starts at "0", so save() has an entry even for attributes missing
            // from the stored string.
            for (int i = 0; i < attributeArray.size(); i++) {
                selectedDictionary.put("attribute" + ((HashMap<String, Object>)
                                attributeArray.get(i)).get("attributeID"),
                        "0");
            }

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mainActivity);
            // If any of areaID, attribute or category is missing, the menu button is hidden and
            // the save button remains the way on; otherwise the save button is hidden and leaving
            // through the menu saves.
            if (preferences.getString("areaID", "").equals("") ||
                    preferences.getString("attribute", "").equals("") ||
                    preferences.getString("category", "").equals("")) {
                menuButton.setVisibility(View.INVISIBLE);
            } else {
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setImageBitmap(
                        mainActivity.decodeFile("icon:menu@2x"));
                // Parses the stored string, e.g. "attribute3=12&attribute5=0" sets attribute3 to
                // 12 and attribute5 to 0; parts that don't match the pattern are skipped.
                String[] attributes = preferences.getString(
                        "attribute", "").split("&");
                Pattern pattern = Pattern.compile(
                        "^(attribute[0-9]+)=([0-9]+)$");
                for (int i = 0; i < attributes.length; i++) {
                    Matcher matcher = pattern.matcher(attributes[i]);
                    if (matcher.find()) {
                        selectedDictionary.put(
                                matcher.group(1), matcher.group(2));
                    }
                }
                button.setVisibility(View.INVISIBLE);
            }

            // Making each attribute view.
            for (int i = 0; i < attributeArray.size(); i++) {

                final String attributeID =
                        ((HashMap<String, String>) attributeArray.get(i))
                                .get("attributeID");
                final ArrayList<HashMap<String, String>> values =
                        ((ArrayList<HashMap<String, String>>)
                                ((HashMap<String, Object>) attributeArray.get(i))
                                        .get("values"));
                LinearLayout attributeView = (LinearLayout)
                        mainActivity.getLayoutInflater().inflate(
                                R.layout.attribute_view, null);
                // Setting attribute name and their sizes.
                TextView valueLabel =
                        (TextView) attributeView.findViewById(R.id.value_label);
                valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        valueLabel.getTextSize() * factor);
                valueLabel.setText(((HashMap<String, String>)
                        attributeArray.get(i)).get("name"));
                // Making adapter,making with values for spinner.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        mainActivity, R.layout.spinner_item);
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                // 1 when a leading dash row is added, so every value's spinner position is its
                // list index plus blank.
                int blank = 0;
                // Making blank row if doesn't have default value.
                if (((HashMap<String, String>) attributeArray.get(i))
                        .get("default") == null ||
                        ((HashMap<String, String>) attributeArray.get(i))
                                .get("default").equals("")) {
                    // The dash row stands for "no value" and maps to "0" in the listener.
                    adapter.add("\u2014");
                    blank = 1;
                }
                int selectedPosition = 0;
                // Getting default row when there is no blank row.
                if (blank == 0) {
                    // With no blank row the default valueID picks the start position; if none
                    // matches, position 0 is kept.
                    for (int j = 0; j < values.size(); j++) {
                        if (values.get(j).get("valueID").equals(
                                ((HashMap<String, String>)
                                        attributeArray.get(i)).get("default")))
                        {
                            selectedPosition = j;
                        }
                    }
                }
                // Adding attribute values to array adapter and finding the saved one.
                for (int j = 0; j < values.size(); j++) {
                    adapter.add(values.get(j).get("value"));
                    if (values.get(j).get("valueID")
                            .equals(selectedDictionary.get(
                            "attribute" + attributeID))) {
                        selectedPosition = j + blank;
                    }
                }
                // Storing the selected row's value when there is no blank row.
                if (blank == 0) {
                    selectedDictionary.put(
                            "attribute" + attributeID,
                            values.get(selectedPosition).get("valueID"));
                }

                // Setting spinner properties.
                Spinner spinner = (Spinner) attributeView.findViewById(
                        R.id.spinner);
                spinner.setAdapter(adapter);
                // The listener below derives the value again from the position, so this selection
                // and the map agree.
                spinner.setSelection(selectedPosition);
                final int allowBlank = blank;
                // Updates selecting dictionary when tapped spinner.
                spinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view,
                                                       int position, long id) {
                                Spinner spinner = (Spinner) parent;
                                String selectedValue = "0";
                                // Position p maps to values[p - allowBlank]; with a blank row,
                                // position 0 keeps "0".
                                if (spinner.getSelectedItemPosition() >=
                                        allowBlank) {
                                    selectedValue = values.get(
                                            spinner.getSelectedItemPosition() -
                                                    allowBlank).get("valueID");
                                }
                                selectedDictionary.put(
                                        "attribute" + attributeID,
                                        selectedValue);
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {
                            }
                        });
                // Rows are appended in the order of the attribute file, which is also the order
                // save() writes.
                attributesView.addView(attributeView,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Lead text view's content and links
            leadTextView.setText(
                    ((HashMap<String, String>)
                            new PlistParser().parse(new FileInputStream(
                                    mainActivity.getFilesDir() +
                                            "/"+fileNames.get("data:parameter"))))
                                    .get("attributeLead"));
            // Turns web addresses, email addresses and phone numbers in the lead text into
            // tappable links.
            Linkify.addLinks(leadTextView, Linkify.WEB_URLS
                    | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } catch (FileNotFoundException e) {
        }

        // The activity is told of the change unless the arguments carry "pushed" set to true.
        if (getArguments() == null || !getArguments().getBoolean(
                "pushed", false)) {
            mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * Clears the lock after 500 ms through a Handler bound to the calling thread's looper; the
     * button click listeners call this on the main thread.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        // Opening slides the new screen in from the right and the old one out to the left; closing
        // reverses both.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(
                        getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(
                        getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(
                        getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(
                        getActivity(), R.anim.slide_out_right);
            }
        }
        // Other transitions use the default animation.
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Darkens the button while pressed and restores the theme tint on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(
                    Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) view).setColorFilter(
                    THEME_COLOR, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so clicks still fire.
        return false;
    }

    // Saves all attributes to shared preferences.
    private void save() {
        // When the data files couldn't be read there is nothing to save; the stored string stays.
        if (attributeArray == null) {
            return;
        }
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Builds e.g. "attribute1=3&attribute4=0" for IDs 1 and 4 with values 3 and 0, taking the
        // IDs in file order.
        String attribute = "";
        for (int i = 0; i < attributeArray.size(); i++) {
            // The separator goes before every entry except the first.
            if (!attribute.equals("")) {
                attribute += "&";
            }
            String attributeID =
                    "attribute" + ((HashMap<String, String>)
                            attributeArray.get(i)).get("attributeID");
            attribute += attributeID + "=" +
                    selectedDictionary.get(attributeID);
        }
        // Writes when nothing is stored yet, when the string changed, or when birthday0 is
        // non-empty; writing also clears birthday0.
        if (preferences.getString("attribute", "").equals("") ||
                !preferences.getString("attribute", "").equals(attribute) ||
                !preferences.getString("birthday0", "").equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("attribute", attribute);
            editor.putString("birthday0", "");
            // commit writes synchronously, so the values are stored before updateRegistration is
            // called.
            editor.commit();
            mainActivity.updateRegistration();
        }
    }
}
