/*
 * Shows one child's vaccination list and stores the child's per-period alert dates, memos and done
 * flags. onCreateView scales the layout by the screen width against a 320-unit base, loads
 * configuration plists from assets and from the app's files directory, and picks the child record
 * by index. It then flattens the vaccines into one list in which each vaccine header row is
 * followed by its period rows. Row buttons, confirmation dialogs and an in-page editor panel all
 * change nested maps under the child's "alert", "memo" and "status" keys, and save() then writes
 * the whole child array back and asks the activity to reschedule notifications. The field row
 * carries the tapped list position from a button to its later dialog or panel callback and is
 * reset to -1 afterwards, while setLock() drops repeated taps for half a second.
 */
package jp.selmetia.app.Selmetia0145.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;
import jp.selmetia.app.Selmetia0145.Util.PlistWriter;

/**
 * A fragment that also acts as its own touch listener, used only to give the schedule button
 * pressed and released tints. onAttach must have stored mainActivity before onCreateView runs,
 * because view creation reads the activity's container size, file names and resources.
 */
public class VaccineListFragment extends Fragment implements View.OnTouchListener {

    // Main Activity
    private MainActivity mainActivity;

    // Status
    private boolean locked = false;

    // Content Block
    private ArrayAdapter<Object> adapter = null;

    // Common
    private HashMap<String, String> parameters;     // Parameters.plist
    /**
     * Loaded from the "data:parameter" file. It supplies the dialog messages read under the keys
     * "vaccineSetAll", "confirmRemove" and "vaccineStatus".
     */
    private HashMap<String, Object> paramDict;
    /**
     * Taken from the activity. It maps logical keys such as "data:menu" to file names that are
     * resolved under the app's files directory.
     */
    private HashMap<String, String> fileNames;

    // Variables
    private String viewCode;
    /**
     * Index of the child record in childArray, taken from the fragment arguments.
     */
    private int childID;
    /**
     * An element of childArray that is changed in place, so writing childArray in save() also
     * persists this child's edits.
     */
    private HashMap<String, Object> child;
    private String childConfigPath;
    private ArrayList<Object> childArray;
    /**
     * Every vaccine read from the data file, before the sex filter. The set-all action walks this
     * list and applies the filter again itself.
     */
    private ArrayList<Object> vaccineArray0;
    /**
     * The flattened list the adapter shows: each vaccine that passed the filter, followed by its
     * period maps. A position in this list is what row stores.
     */
    private ArrayList<Object> vaccineArray;
    /**
     * Child's sex as used for filtering: 2 when the record holds the Integer 2, otherwise 1.
     */
    private int sex;
    private int width, height;
    /**
     * Width of the main container divided by 320. It multiplies every size and text size taken
     * from the layouts.
     */
    private float factor;
    /**
     * Editor panel for alert date, time and memo. The set button shows it, and the save and cancel
     * buttons hide it.
     */
    private FrameLayout datePickerView;
    private Button dateButton;
    private Button timeButton;
    private EditText memoTextField;
    private ToggleButton alertSwitch;
    /**
     * List position of the period being edited or confirmed, or -1 when none is.
     */
    private int row;
    private TextView detailLabel;
    private TextView memoLabel;
    /**
     * Working alert date changed by the date and time pickers. The set button seeds it before the
     * panel opens, so the pickers never see it unset once the panel is shown.
     */
    private Date alertDate;

    /**
     * Builds and scales the views, wires every handler, then loads parameters, the menu title, the
     * child record and the vaccine data. If any of those file reads throws FileNotFoundException
     * or NullPointerException, the list adapter is never set and the set-all button is disabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Create view
        final View view = inflater.inflate(R.layout.fragment_vaccine_list, viewGroup, false);

        // Initialize
        width = mainActivity.mainContainer.getWidth();
        // Height is read here along with width. Only width feeds the scale factor.
        height = mainActivity.mainContainer.getHeight();
        // Example: a container 640 px wide gives factor 2.0, so a view declared 44 px high becomes
        // 88 px.
        factor = (float) width / 320;

        // Top View
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled. The width keeps the value the layout declares.
        LinearLayout.LayoutParams toolbarLayoutParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(toolbarLayoutParams);

        // Title Label
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting the result back in COMPLEX_UNIT_PX scales it
        // without a second density conversion. Example: 17 px at factor 2.0 becomes 34 px.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // Information View
        LinearLayout informationLayout = (LinearLayout) view.findViewById(R.id.information);
        LinearLayout.LayoutParams informationLayoutParams = new LinearLayout.LayoutParams(informationLayout.getLayoutParams().width, (int) (informationLayout.getLayoutParams().height * factor));
        informationLayout.setLayoutParams(informationLayoutParams);

        // Date Picker View
        FrameLayout datePickerWindow = (FrameLayout) view.findViewById(R.id.date_picker_window);
        FrameLayout.LayoutParams datePickerWindowLayoutParams = new FrameLayout.LayoutParams(datePickerWindow.getLayoutParams().width, (int) (datePickerWindow.getLayoutParams().height * factor));
        // Centres the editor window inside its frame.
        datePickerWindowLayoutParams.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(datePickerWindowLayoutParams);
        datePickerView = (FrameLayout) view.findViewById(R.id.date_picker_view);

        // Date Picker Window
        detailLabel = (TextView) view.findViewById(R.id.detail_label);
        detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailLabel.getTextSize() * factor);
        memoLabel = (TextView) view.findViewById(R.id.memo_label);
        memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
        TextView alertLabel = (TextView) view.findViewById(R.id.alert_label);
        alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);
        TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
        dateButton = (Button) view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while this fragment or the activity is locked.
                if (locked || mainActivity.locked) {
                    return;
                }
                // Replaces only the year, month and day of alertDate. The hour and minute chosen
                // earlier are kept.
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day){
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        calendar.setTime(alertDate);
                        calendar.set(Calendar.YEAR, year);
                        // The month passed in is zero-based, the same as Calendar.MONTH, so it is
                        // stored without adjustment.
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        alertDate = calendar.getTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(dateFormat.format(alertDate));
                    }
                };
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTime(alertDate);
                // Opens the picker on the current alertDate rather than on today.
                DatePickerDialog dialog = new DatePickerDialog(mainActivity, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        timeButton = (Button) view.findViewById(R.id.timeButton);
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton.getTextSize() * factor);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked || mainActivity.locked) {
                    return;
                }
                // Replaces only the hour and minute of alertDate, leaving its calendar day
                // untouched.
                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hour, int minute){
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        calendar.setTime(alertDate);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed so the stored alert falls exactly on
                        // the chosen minute.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        alertDate = calendar.getTime();
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        timeButton.setText(timeFormat.format(alertDate));
                    }
                };
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTime(alertDate);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                // The final true requests a 24-hour picker, matching the HH:mm text on the button.
                TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity, timeSetListener, hour, minute, true);
                timePickerDialog.show();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        // Closes the panel without touching the child maps, so edits to alertDate and the memo
        // field are dropped.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked || mainActivity.locked) {
                    return;
                }
                setLock();
                datePickerView.setVisibility(View.INVISIBLE);
                row = -1;
            }
        });
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        // Writes the panel's state into the child record for the period at row, which the set
        // button recorded.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                if (locked || mainActivity.locked) {
                    return;
                }
                setLock();
                HashMap<String, String> vaccine = (HashMap<String, String>) vaccineArray.get(row);
                // With the switch on, alertDate is stored under vaccineID and then periodID. With
                // it off, any stored alert for that period is removed.
                if (alertSwitch.isChecked()) {
                    ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).put(vaccine.get("periodID"), alertDate);
                } else {
                    ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).remove(vaccine.get("periodID"));
                }
                ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).put(vaccine.get("periodID"), memoTextField.getText().toString());
                // The memo above is stored even when it is empty. getView treats an empty memo as
                // no memo, so the placeholder text shows again.
                row = -1;
                adapter.notifyDataSetChanged();
                datePickerView.setVisibility(View.INVISIBLE);
                // Persists the whole child array and, on success, refreshes local notifications.
                save();
            }
        });

        // Sub title view
        TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
        TextView birthdayLabel = (TextView) view.findViewById(R.id.birthday_label);
        birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);
        Button setAllButton = (Button) view.findViewById(R.id.set_all_button);
        setAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setAllButton.getTextSize() * factor);
        // Fills in default alerts for every period that has none. This handler checks only this
        // fragment's lock, not the activity's.
        setAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage((String) paramDict.get("vaccineSetAll"));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Walks the unfiltered vaccines and skips the same ones the list build
                        // skipped. The nested alert map for each kept vaccineID therefore already
                        // exists.
                        for (int i = 0; i < vaccineArray0.size(); i++) {
                            HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray0.get(i);
                            // A missing sex or "0" means the vaccine applies to both sexes. Any
                            // other value is parsed and must equal the child's sex. Example: "2"
                            // with a child of sex 1 is skipped.
                            if (vaccine.get("sex") != null && !((String) vaccine.get("sex")).equals("0") && Integer.parseInt((String) vaccine.get("sex"), 10) != sex) {
                                continue;
                            }
                            String vaccineID = (String) vaccine.get("vaccineID");
                            if (vaccine.get("periods") == null) {
                                continue;
                            }
                            ArrayList<Object> periods = (ArrayList<Object>) vaccine.get("periods");
                            for (int j = 0; j < periods.size(); j++) {
                                HashMap<String, String> period = (HashMap<String, String>) periods.get(j);
                                String periodID = period.get("periodID");
                                // Periods that already have an alert keep it. Only missing alerts
                                // are filled in.
                                if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccineID)).get(periodID) != null) {
                                    continue;
                                }
                                // Set Date: one week before the period starts, at 9:00
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeZone(TimeZone.getDefault());
                                calendar.setTime((Date) child.get("birthday"));
                                // Example: a birthday of 2020/01/15 with month1 "2" gives
                                // 2020/03/15. Stepping back seven days gives 2020/03/08, and the
                                // alert is set to 09:00 that day.
                                calendar.add(Calendar.MONTH, Integer.parseInt(period.get("month1"), 10));
                                calendar.add(Calendar.DAY_OF_MONTH, -7);
                                calendar.set(Calendar.HOUR_OF_DAY, 9);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                // Put
                                ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccineID)).put(periodID, calendar.getTime());
                            }
                        }
                        // Redraws the rows before saving, so the new alerts appear even if the
                        // write fails.
                        adapter.notifyDataSetChanged();
                        save();
                    }
                });
                // Cancel does nothing. The lock set above clears on its own timer.
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        // Memo text field
        memoTextField = (EditText) view.findViewById(R.id.memoTextField);
        // Hides the soft keyboard when the user presses Done or Enter in the memo field.
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // For an IME action, event can be null. With Done the check short-circuits
                    // before reading it, and in other cases a failure lands in the catch below.
                    // Returning true marks the action as handled.
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {
                    // do nothing
                }
                return true;
            }
        });

        // Alert switch
        alertSwitch = (ToggleButton) view.findViewById(R.id.alertSwitch);
        // Runs on every change, including the programmatic setChecked in the set button's handler,
        // so the date and time buttons follow the switch.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                setSwitch();
            }
        });

        // Schedule Button
        final ImageButton scheduleButton = (ImageButton) view.findViewById(R.id.schedule_button);
        // Same tint that onTouch restores when the finger lifts.
        scheduleButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        // The button width is scaled, and its height fills the toolbar.
        FrameLayout.LayoutParams scheduleButtonLayoutParams = new FrameLayout.LayoutParams((int) (scheduleButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        scheduleButtonLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        scheduleButton.setLayoutParams(scheduleButtonLayoutParams);
        scheduleButton.setPadding((int) (scheduleButton.getPaddingLeft() * factor), 0, (int) (scheduleButton.getPaddingRight() * factor), 0);
        // onTouch returns false, so this click listener still receives the tap after the tint
        // change.
        scheduleButton.setOnTouchListener(this);
        // Opens the schedule screen as a modal for the same child and menu code.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();
                // Create fragment
                Fragment fragment = new VaccineScheduleFragment();
                // Fragment Parameters
                Bundle bundle = new Bundle();
                bundle.putInt("childID", childID);
                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
                fragment.setArguments(bundle);
                // Add fragment
                mainActivity.addModal(fragment);
            }
        });

        // Back Button
        final Fragment that = this;
        Button backButton = (Button) view.findViewById(R.id.back_button);
        Bitmap src = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // Rotating the right-arrow bitmap by 180 degrees makes it point left for the back button.
        matrix.postRotate(180);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        Canvas canvas = new Canvas(bmp);
        // SRC_IN keeps each pixel's alpha and replaces its colour, so the arrow's shape is kept
        // and it is painted in the tint colour.
        canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), bmp);
        // The drawable is drawn at a third of the bitmap size times factor. Example: a 60 px wide
        // arrow at factor 2.0 is drawn 40 px wide.
        drawable.setBounds(0, 0, (int) (bmp.getWidth() * factor / 3), (int) (bmp.getHeight() * factor / 3));
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back works even while locked and asks the activity to drop this fragment.
                mainActivity.removeModal(that);
            }
        });

        // Configuration Data
        fileNames = mainActivity.fileNames;
        // viewCode selects the title from the menu data and is passed on to child screens. childID
        // selects the child record.
        viewCode = getArguments().getString("viewCode");
        childID = getArguments().getInt("childID");
        PlistParser plistParser;
        AssetManager assetManager = getResources().getAssets();
        try {
            plistParser = new PlistParser();
            // Parameters.plist comes from the APK assets. If it cannot be read, the error is only
            // printed and parameters stays null.
            InputStream input = assetManager.open("plist/Parameters.plist");
            parameters = (HashMap<String, String>) plistParser.parse(input);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Content
        try {
            // Parameters
            plistParser = new PlistParser();
            // The file name is looked up through fileNames. String concatenation turns a missing
            // key into the text "null", so the open then fails with FileNotFoundException.
            FileInputStream input = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter"));
            paramDict = (HashMap<String, Object>) plistParser.parse(input);

            // Menu
            plistParser = new PlistParser();
            input = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            ArrayList<Object> menu = (ArrayList<Object>) plistParser.parse(input);
            // Sets the title from each menu entry whose code matches viewCode. If several match,
            // the last one wins, and if none match the layout's text stays.
            for (int i = 0; i < menu.size(); i++) {
                if (((HashMap<String, String>) menu.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>) menu.get(i)).get("name"));
                }
            }

            // Child Data
            childConfigPath = "childConfig.plist";
            plistParser = new PlistParser();
            input = new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath);
            // The whole array is kept, not just this child, because save() rewrites the file from
            // it.
            childArray = (ArrayList<Object>) plistParser.parse(input);
            // childID is a list index. An index out of range throws here, outside the exceptions
            // the catch below handles.
            child = (HashMap<String, Object>) childArray.get(childID);
            // Creates the three top-level maps if they are missing, so the nested lookups below
            // never start from a null map.
            if (child.get("alert") == null) {
                child.put("alert", new HashMap<String, Object>());
            }
            if (child.get("memo") == null) {
                child.put("memo", new HashMap<String, Object>());
            }
            if (child.get("status") == null) {
                child.put("status", new HashMap<String, Object>());
            }
            sex = 1;
            if (child.get("sex") != null) {
                // The child's sex is stored as an Integer, while each vaccine's sex is a String
                // that gets parsed.
                if ((Integer) child.get("sex") == 2) {
                    sex = 2;
                }
            }
            // Shows the name, a full-width space and the Japanese word for girl or boy.
            nameLabel.setText((String) child.get("name") + "　" + (sex == 2 ? "女の子" : "男の子"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setTimeZone(TimeZone.getDefault());
            birthdayLabel.setText(dateFormat.format((Date) child.get("birthday")) + "生まれ");

            // Vaccine Data
            plistParser = new PlistParser();
            input = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:2/vaccine"));
            vaccineArray0 = (ArrayList<Object>) plistParser.parse(input);
            vaccineArray = new ArrayList<Object>();
            // Flattening example: a kept vaccine with three periods takes four positions, the
            // header first and then its three periods.
            for (int i = 0; i < vaccineArray0.size(); i++) {
                HashMap<String, Object> vaccine = (HashMap<String, Object>) vaccineArray0.get(i);
                if (vaccine.get("sex") != null && !((String) vaccine.get("sex")).equals("0") && Integer.parseInt((String) vaccine.get("sex"), 10) != sex) {
                    continue;
                }
                vaccineArray.add(vaccine);
                ArrayList<Object> periodsArray = (ArrayList<Object>) vaccine.get("periods");
                for (int j = 0; periodsArray != null && j < periodsArray.size(); j++) {
                    HashMap<String, String> period = (HashMap<String, String>) periodsArray.get(j);
                    // Copies the vaccine's ID and name into each period map, so a period row on
                    // its own can address the child's nested maps and label the editor.
                    period.put("vaccineID", (String) vaccine.get("vaccineID"));
                    period.put("vaccineName", (String) vaccine.get("vaccine"));
                    vaccineArray.add(period);
                }
                // No data
                if (((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID")) == null) {
                    ((HashMap<String, Object>) child.get("alert")).put((String) vaccine.get("vaccineID"), new HashMap<String, Object>());
                }
                if (((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID")) == null) {
                    ((HashMap<String, Object>) child.get("memo")).put((String) vaccine.get("vaccineID"), new HashMap<String, Object>());
                }
                if (((HashMap<String, Object>) child.get("status")).get(vaccine.get("vaccineID")) == null) {
                    ((HashMap<String, Object>) child.get("status")).put((String) vaccine.get("vaccineID"), new HashMap<String, Object>());
                }
            }
            scheduleButton.setImageBitmap(mainActivity.decodeFile("icon:schedule@2x"));
            // No period is being edited when the list first appears.
            row = -1;
            final ListView vaccineListView = (ListView) view.findViewById(R.id.vaccine_list_view);
            // The resource id 0 is never inflated by the adapter, because getView below inflates
            // its own layouts.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, vaccineArray) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    HashMap<String, String> data = (HashMap<String, String>) getItem(position);
                    boolean isPeriod = false;
                    // Only vaccine maps carry the "vaccine" key, so its absence marks a period
                    // row. isEnabled relies on the same test.
                    if (data.get("vaccine") == null) {
                        isPeriod = true;
                    }
                    int layout;
                    if (isPeriod) {
                        layout = R.layout.period_cell;
                    } else {
                        layout = R.layout.vaccine_cell;
                    }
                    // A recycled view is reused only when its id equals the layout resource id.
                    // Otherwise a new cell is inflated and its text sizes are scaled. Because
                    // scaling happens only at inflation, a reused cell's text is not scaled twice.
                    if (convertView == null || convertView.getId() != layout) {
                        convertView = mainActivity.getLayoutInflater().inflate(layout, null);
                        if (isPeriod) {
                            Button statusButton = (Button) convertView.findViewById(R.id.status_button);
                            statusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusButton.getTextSize() * factor);
                            Button removeButton = (Button) convertView.findViewById(R.id.remove_button);
                            removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
                            Button setButton = (Button) convertView.findViewById(R.id.set_button);
                            setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
                            TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
                            nameLabel.setText(data.get("name"));
                            TextView periodLabel = (TextView) convertView.findViewById(R.id.period_label);
                            periodLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, periodLabel.getTextSize() * factor);
                            TextView alertLabel = (TextView) convertView.findViewById(R.id.alert_label);
                            alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);
                            TextView memoLabel = (TextView) convertView.findViewById(R.id.memo_label);
                            memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
                            // Period cells are 320 by 85 base units, and header cells are 320 by
                            // 44, both multiplied by factor.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (factor * 320), (int) (factor * 85)));
                        } else {
                            TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (factor * 320), (int) (factor * 44)));
                        }
                    }
                    // Binding runs for both new and reused cells.
                    if (isPeriod) {
                        Button statusButton = (Button) convertView.findViewById(R.id.status_button);
                        Button removeButton = (Button) convertView.findViewById(R.id.remove_button);
                        Button setButton = (Button) convertView.findViewById(R.id.set_button);
                        TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                        TextView periodLabel = (TextView) convertView.findViewById(R.id.period_label);
                        TextView alertLabel = (TextView) convertView.findViewById(R.id.alert_label);
                        TextView memoLabel = (TextView) convertView.findViewById(R.id.memo_label);
                        nameLabel.setText(data.get("name"));
                        boolean hasSetting = false;
                        Calendar calendar1 = Calendar.getInstance();
                        calendar1.setTimeZone(TimeZone.getDefault());
                        calendar1.setTime((Date) child.get("birthday"));
                        // The standard period starts month1 months after the birthday.
                        calendar1.add(Calendar.MONTH, Integer.parseInt(data.get("month1"), 10));
                        String period = "";
                        // An empty month2 means no length text. Otherwise the inclusive month
                        // count is split into years and months. Example: month1 2 and month2 7
                        // give 6 months. Month1 0 and month2 23 give 24, which is shown as 2 years
                        // with no month part.
                        if (!data.get("month2").equals("")) {
                            int months = Integer.parseInt(data.get("month2"), 10) - Integer.parseInt(data.get("month1"), 10) + 1;
                            if (months >= 12) {
                                period = "" + months / 12 + "年";
                            }
                            months %= 12;
                            if (months != 0) {
                                period += "" + months + "ヵ月";
                            }
                        }
                        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd");
                        dateFormat1.setTimeZone(TimeZone.getDefault());
                        // Reads "standard vaccination period: <start date> from <length>".
                        periodLabel.setText("標準的な接種期間: " + dateFormat1.format(calendar1.getTime()) + "から" + period);
                        // A stored alert counts as a setting for this row. Alerts already in the
                        // past are shown in light grey, and future ones in black.
                        if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(data.get("vaccineID"))).get(data.get("periodID")) != null) {
                            hasSetting = true;
                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            Date date = (Date)((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(data.get("vaccineID"))).get(data.get("periodID"));
                            alertLabel.setText("アラート: " + dateFormat2.format(date));
                            if ((new Date()).compareTo(date) > 0) {
                                alertLabel.setTextColor(Color.LTGRAY);
                            } else {
                                alertLabel.setTextColor(Color.BLACK);
                            }
                        } else {
                            alertLabel.setText("アラート: 未設定");
                            alertLabel.setTextColor(Color.LTGRAY);
                        }
                        // A memo counts as a setting only when it exists and is not an empty
                        // string.
                        if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(data.get("vaccineID"))).get(data.get("periodID")) != null && !((HashMap<String, String>) ((HashMap<String, Object>) child.get("memo")).get(data.get("vaccineID"))).get(data.get("periodID")).equals("")) {
                            hasSetting = true;
                            memoLabel.setText((String)((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(data.get("vaccineID"))).get(data.get("periodID")));
                            memoLabel.setTextColor(Color.BLACK);
                        } else {
                            memoLabel.setText("メモ");
                            memoLabel.setTextColor(Color.LTGRAY);
                        }
                        // Marked done only when the stored status is Boolean true. A missing value
                        // is shown as not done.
                        if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get(data.get("vaccineID"))).get(data.get("periodID")) != null && (Boolean) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get(data.get("vaccineID"))).get(data.get("periodID")) == true) {
                            statusButton.setText("済");
                            statusButton.setTextColor(Color.MAGENTA);
                        } else {
                            statusButton.setText("未");
                            statusButton.setTextColor(getResources().getColor(R.color.tint));
                        }
                        // The clear button appears only when the period has an alert or a memo.
                        if (hasSetting) {
                            removeButton.setVisibility(View.VISIBLE);
                        } else {
                            removeButton.setVisibility(View.INVISIBLE);
                        }
                        // Listeners are attached again on each bind so they capture this call's
                        // position.
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (locked || mainActivity.locked) {
                                    return;
                                }
                                setLock();
                                // row passes the position to the OK callback, which runs later,
                                // once the user answers the dialog.
                                row = position;
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                builder.setMessage((String) paramDict.get("confirmRemove"));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HashMap<String, String> vaccine = (HashMap<String, String>) vaccineArray.get(row);
                                        // Clears the alert and the memo for the period. The done
                                        // status is left as it is.
                                        if (((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID")) != null) {
                                            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).remove(vaccine.get("periodID"));
                                        }
                                        if (((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID")) != null) {
                                            ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).remove(vaccine.get("periodID"));
                                        }
                                        adapter.notifyDataSetChanged();
                                        save();
                                        // row is reset after the save. The cancel path below
                                        // resets it too.
                                        row = -1;
                                    }
                                });
                                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        row = -1;
                                    }
                                });
                                builder.show();
                            }
                        });
                        // Fills the editor panel from the stored alert and memo, or from defaults,
                        // then shows it.
                        setButton.setOnClickListener(new View.OnClickListener() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(View v) {
                                if (locked || mainActivity.locked) {
                                    return;
                                }
                                setLock();
                                row = position;
                                HashMap<String, String> vaccine = (HashMap<String, String>) vaccineArray.get(row);
                                // The panel heading joins the vaccine name copied into the period
                                // with the period's own name.
                                detailLabel.setText(vaccine.get("vaccineName") + " " + vaccine.get("name"));
                                boolean alert = false;
                                if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) != null) {
                                    alertDate = (Date) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("alert")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID"));
                                    alert = true;
                                } else {
                                    // Default: one week before the period starts, at 9:00
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeZone(TimeZone.getDefault());
                                    calendar.setTime((Date) child.get("birthday"));
                                    calendar.add(Calendar.MONTH, Integer.parseInt(vaccine.get("month1"), 10));
                                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                                    calendar.set(Calendar.HOUR_OF_DAY, 9);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    alertDate = calendar.getTime();
                                }
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                dateButton.setText(dateFormat.format(alertDate));
                                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                                timeButton.setText(timeFormat.format(alertDate));
                                boolean memo = false;
                                if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) != null) {
                                    memoTextField.setText((String) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("memo")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")));
                                    memo = true;
                                } else {
                                    memoTextField.setText("");
                                }
                                // Switch is off only when a memo exists without an alert
                                alertSwitch.setChecked(alert || !memo);
                                setSwitch();
                                // The panel stays open until its save or cancel button hides it.
                                datePickerView.setVisibility(View.VISIBLE);
                            }
                        });
                        // After confirmation, flips the period's done flag.
                        statusButton.setOnClickListener(new View.OnClickListener() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(View v) {
                                if (locked || mainActivity.locked) {
                                    return;
                                }
                                setLock();
                                row = position;
                                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                builder.setMessage((String) paramDict.get("vaccineStatus"));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HashMap<String, String> vaccine = (HashMap<String, String>) vaccineArray.get(row);
                                        boolean current = false;
                                        // Example: a missing or false status stores true, and a
                                        // stored true becomes false.
                                        if (((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) != null && (Boolean) ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get(vaccine.get("vaccineID"))).get(vaccine.get("periodID")) == true) {
                                            current = true;
                                        }
                                        ((HashMap<String, Object>) ((HashMap<String, Object>) child.get("status")).get(vaccine.get("vaccineID"))).put(vaccine.get("periodID"), new Boolean(!current));
                                        // Redraws the rows, saves, and then clears row, in that
                                        // order, after the flag flips.
                                        adapter.notifyDataSetChanged();
                                        save();
                                        row = -1;
                                    }
                                });
                                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        row = -1;
                                    }
                                });
                                builder.show();
                            }
                        });
                    } else {
                        // Header rows show only the vaccine name.
                        TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                        textLabel.setText(data.get("vaccine"));
                    }
                    return convertView;
                }
                // Only header rows can be selected. Period rows take input through their own
                // buttons, so the item click below fires only for headers.
                @Override
                public boolean isEnabled(int position) {
                    HashMap<String, String> data = (HashMap<String, String>) getItem(position);
                    return (data.get("vaccine") != null);
                }
            };
            vaccineListView.setAdapter(adapter);
            // Opens the detail screen for the tapped vaccine, passing its map as a serializable
            // argument.
            vaccineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (locked || mainActivity.locked) {
                        return;
                    }
                    setLock();
                    HashMap<String, String> vaccine = (HashMap<String, String>) vaccineListView.getItemAtPosition(position);
                    // Create fragment
                    Fragment fragment = new VaccineDetailFragment();
                    // Fragment Parameters
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("vaccine", vaccine);
                    bundle.putBoolean("pushed", true);
                    bundle.putString("viewCode", viewCode);
                    fragment.setArguments(bundle);
                    // Add fragment
                    mainActivity.addModal(fragment);
                }
            });
        } catch (FileNotFoundException | NullPointerException e) {
            // Error: with nothing loaded, set-all is turned off like the alert's buttons
            setAllButton.setEnabled(false);
            // Matches the light grey used elsewhere for inactive controls.
            setAllButton.setTextColor(Color.LTGRAY);
        }
        return view;
    }

    /**
     * Switch on: the date and time buttons are enabled and tinted. Switch off: they are disabled
     * and greyed, which is how save treats the alert as removed.
     */
    private void setSwitch() {
        if (alertSwitch.isChecked()) {
            dateButton.setTextColor(getResources().getColor(R.color.tint));
            timeButton.setTextColor(getResources().getColor(R.color.tint));
            dateButton.setEnabled(true);
            timeButton.setEnabled(true);
        } else {
            dateButton.setTextColor(Color.LTGRAY);
            timeButton.setTextColor(Color.LTGRAY);
            dateButton.setEnabled(false);
            timeButton.setEnabled(false);
        }
    }

    /**
     * Save data
     */
    private void save() {
        PlistWriter plistWriter = new PlistWriter();
        if (!plistWriter.write(mainActivity, childArray, childConfigPath)) {
            // Error
            showStorageError();
            return;
        }
        // Set local notification
        mainActivity.setLocalNotifications();
    }

    /**
     * Shows a dialog titled with the "storageErrorTitle" text from the asset Parameters.plist. Its
     * OK button only closes the dialog.
     */
    private void showStorageError() {
        // Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(parameters.get("storageErrorTitle"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Animation
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Lock
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500L);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
