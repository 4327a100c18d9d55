/*
 * Builds a setting screen on fragment_config_attribute: a scaled toolbar with a menu button, a
 * save button, a lead text and the rows that addValues adds from the data file for the current
 * viewCode. The lead text is read from the parameter data file under leadKey(), with web, mail and
 * phone links made tappable. addValues sets selectedAreaID, and save() stores it and calls
 * updateRegistration only when it differs from the stored value. Subclasses override leadKey,
 * nextCode, addValues and save to reuse the screen. During the first-time setup only the save
 * button shows, and it moves on to nextCode(); afterwards only the menu button shows, and leaving
 * through it saves.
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

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

/**
 * Area setting (Config/area), built like ConfigAttributeFragment on its layout: one row whose
 * spinner holds the areas, saved as the preference areaID. ConfigCategoryFragment shares the
 * screen and puts its own rows in.
 */
public class ConfigAreaFragment extends Fragment
        implements View.OnTouchListener {
    // Tint color of the menu button.
    private static final int THEME_COLOR = 0xFF11A687;

    /**
     * Protected so that subclasses can read files and preferences through it; it is set in
     * onAttach before onCreateView runs.
     */
    protected MainActivity mainActivity;
    /**
     * Set in onCreateView before addValues is called, so a subclass's rows can scale with it; a
     * display 1080 pixels wide gives 3.375.
     */
    protected float factor;
    /**
     * Stays empty until addValues runs, and save() treats an empty value as nothing chosen.
     */
    private String selectedAreaID = "";
    /**
     * True for 500 ms after an accepted tap on the menu or save button.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_config_attribute, container, false);
        factor = mainActivity.getDisplaySize().x / 320f;
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) (toolbar.getLayoutParams().height * factor)));
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(THEME_COLOR, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menuButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0,
                (int) (menuButton.getPaddingRight() * factor), 0);
        // onTouch darkens the icon while it is pressed and returns false, so the click still
        // arrives.
        menuButton.setOnTouchListener(this);
        // Leaving through the menu saves the choice.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the fragment's own lock is checked here; mainActivity.locked is not.
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.showMenu();
                // save() needs only selectedAreaID and the preferences, so it runs correctly even
                // after the menu dialog has opened.
                save();
            }
        });
        Button button = (Button) view.findViewById(R.id.save_button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                button.getTextSize() * factor);
        button.setPadding(
                (int) (button.getPaddingLeft() * factor), 0,
                (int) (button.getPaddingLeft() * factor), 0);
        // During the first-time setup the save button goes on to the next screen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) {
                    return;
                }
                setLock();

                // Saving first stores the value before the next screen is built, so the stored
                // value is already in place when that screen runs isFirstTimeSetup.
                save();
                mainActivity.changeMainFragment(nextCode());
            }
        });
        TextView leadTextView =
                (TextView) view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                leadTextView.getTextSize() * factor);
        // Fresh parameters that copy the lead text's margins from the layout, scaled by factor,
        // and pin it to the top left.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        ViewGroup.MarginLayoutParams leadParams =
                (ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams();
        params.setMargins(
                (int) (leadParams.leftMargin * factor),
                (int) (leadParams.topMargin * factor),
                (int) (leadParams.rightMargin * factor),
                (int) (leadParams.bottomMargin * factor));
        leadTextView.setLayoutParams(params);

        // Maps the data keys from FileNames.plist to file names in the files directory.
        HashMap<String, String> fileNames = mainActivity.fileNames;
        String viewCode = mainActivity.viewCode;
        // A missing data file ends this block early. The title and the button visibility are
        // already set by then, but no rows are added and selectedAreaID stays empty, so save()
        // does nothing.
        try {
            titleLabel.setText(mainActivity.menuName(viewCode));
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mainActivity);
            // The same first-time rule as ConfigAttributeFragment.
            if (mainActivity.isFirstTimeSetup()) {
                menuButton.setVisibility(View.INVISIBLE);
            } else {
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setImageBitmap(
                        mainActivity.decodeFile("icon:menu@2x"));
                button.setVisibility(View.INVISIBLE);
            }
            // The data file comes from the key "data:" + viewCode, which is "data:Config/area"
            // here and "data:Config/category" for the subclass.
            addValues((LinearLayout) view.findViewById(R.id.attributes_view),
                    preferences, (ArrayList<Object>) new PlistParser().parse(
                            new FileInputStream(mainActivity.getFilesDir() +
                                    "/" + fileNames.get("data:" + viewCode))));
            // The parameter file holds a dictionary, and the lead text is its value under
            // leadKey(), for example areaLead.
            leadTextView.setText(
                    (String) ((HashMap<String, String>)
                            new PlistParser().parse(new FileInputStream(
                                    mainActivity.getFilesDir() +
                                            "/" + fileNames.get("data:parameter"))))
                            .get(leadKey()));
            Linkify.addLinks(leadTextView, Linkify.WEB_URLS
                    | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } catch (FileNotFoundException e) {
        }

        // Only a screen without pushed=true counts as a new main screen, so only then are the menu
        // closed and the activity's lock cleared.
        if (getArguments() == null || !getArguments().getBoolean(
                "pushed", false)) {
            mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * The parameter-file key of the lead text; subclasses return their own.
     */
    protected String leadKey() {
        return "areaLead";
    }

    /**
     * The next screen of the first-time setup after the area is the attribute screen.
     */
    protected String nextCode() {
        return "Config/attribute";
    }

    /**
     * Adds one row whose spinner holds the areas' names; the stored area is selected, else the
     * first one.
     */
    protected void addValues(LinearLayout attributesView,
                             SharedPreferences preferences,
                             final ArrayList<Object> areaArray) {
        // Inflated without a parent; addView below supplies its layout parameters.
        LinearLayout attributeView = (LinearLayout)
                mainActivity.getLayoutInflater().inflate(
                        R.layout.attribute_view, null);
        TextView valueLabel =
                (TextView) attributeView.findViewById(R.id.value_label);
        valueLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, valueLabel.getTextSize() * factor);
        valueLabel.setText("地域");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mainActivity, R.layout.spinner_item);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // Position 0 is chosen unless an area matches the stored areaID, and with duplicate IDs
        // the last match wins. For example, a stored "13" with areas 01, 13 and 27 selects
        // position 1.
        int selectedPosition = 0;
        for (int i = 0; i < areaArray.size(); i++) {
            HashMap<String, String> area = (HashMap<String, String>) areaArray.get(i);
            adapter.add(area.get("name"));
            if (area.get("areaID").equals(preferences.getString("areaID", ""))) {
                selectedPosition = i;
            }
        }
        // Set now, so that saving without touching the spinner stores the preselected area, which
        // is the first one on the first run.
        selectedAreaID = ((HashMap<String, String>) areaArray.get(selectedPosition))
                .get("areaID");
        Spinner spinner = (Spinner) attributeView.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedPosition);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The spinner position indexes areaArray directly, because the adapter was
                        // filled in the same order.
                        selectedAreaID = ((HashMap<String, String>) areaArray
                                .get(position)).get("areaID");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        attributesView.addView(attributeView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Stores the chosen area when it differs from the stored one, and registers again. Without
     * the area data file nothing is chosen, and the stored area stays.
     */
    protected void save() {
        // Empty means addValues never ran, so the stored area is left as it is.
        if (selectedAreaID.equals("")) {
            return;
        }
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Comparing first skips the registration request when the area is unchanged.
        if (!preferences.getString("areaID", "").equals(selectedAreaID)) {
            // commit writes the value before updateRegistration reads it back from the same
            // preferences.
            preferences.edit().putString("areaID", selectedAreaID).commit();
            mainActivity.updateRegistration();
        }
    }

    /**
     * Sets locked, and a Runnable posted through a Handler clears it 500 ms later.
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
        // Opening slides in from the right and pushes out to the left, closing does the reverse,
        // and other transitions use the default.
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
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Translucent black while pressed, and the theme tint again when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(
                    Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) view).setColorFilter(
                    THEME_COLOR, PorterDuff.Mode.SRC_IN);
        }
        // Returning false passes the event on to the click listener.
        return false;
    }
}
