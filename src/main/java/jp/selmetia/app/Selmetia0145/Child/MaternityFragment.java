/*
 * Shows and edits a list of alert entries, each a map with a memo and an optional fire date, kept
 * as a plist file in the app's files directory. onCreateView scales every sized view by the
 * container width over 320, wires all handlers and reads the text tables and the stored list,
 * while initialize fills the list through loadData. Editing runs through an overlay: the add
 * button or a row's set button fills the editor and sets row, and the save button writes the memo
 * and fire date into a new or existing map. save then sorts the list, writes the file and calls
 * setLocalNotifications, and loadData rebuilds the adapter. Import and export move the same file
 * between the files directory and the public Downloads directory, and a short-lived locked flag
 * plus the activity's own flag make handlers ignore repeated taps.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;
import jp.selmetia.app.Selmetia0145.Util.PlistWriter;

public class MaternityFragment extends Fragment implements View.OnTouchListener {

    /**
     * Host set in onAttach; views, dialogs and file paths all go through it, so it must be set
     * before onCreateView runs, which the fragment lifecycle ensures.
     */
    private MainActivity mainActivity;

    /**
     * Code of the menu entry this screen stands for; the matching entry in the menu file gives the
     * title, and the code is passed on to the detail screen.
     */
    private String viewCode;

    /**
     * Scale from a 320-unit design width to the container width; e.g. a 1080 px wide container
     * gives 3.375, so a 44 px toolbar height becomes 148 px after the int cast.
     */
    private float factor;
    private int width, height;
    /**
     * Set by setLock and cleared 500 ms later; while it is true, the handlers return early.
     */
    private boolean locked = false;
    /**
     * Index of the entry open in the editor, taken from the adapter, whose order equals
     * maternityArray after each loadData; -1 means the editor is creating a new entry.
     */
    private int row;

    /**
     * The first is a bare file name inside the app's files directory; the second is the same name
     * in the public Downloads directory, used as the import source and the export target.
     */
    private String maternityConfigPath, maternityConfigPath2;

    /**
     * Editor overlay: the add and set buttons show it, and the cancel and save buttons hide it.
     */
    private FrameLayout datePickerView;
    private TextView memoLabel;
    private EditText memoTextField;
    private ToggleButton alertSwitch;
    private Button dateButton;
    private Button timeButton;
    private Button addAlertButton;

    private ListView maternityListView;
    /**
     * Null until the first loadData; each later call replaces it with a new adapter.
     */
    private ArrayAdapter<Object> adapter = null;

    /**
     * Maps data keys to file names in the files directory, as held by the activity.
     */
    private HashMap<String, String> fileNames;
    /**
     * Working alert time of the editor; the date and time pickers change parts of it, and the save
     * button stores it only while the switch is on.
     */
    private Date alertDate;
    /**
     * Entries as persisted: maps with a "memo" string and an optional "fireDate" Date.
     */
    private ArrayList<Object> maternityArray;
    /**
     * Map read from the "data:2/maternity" file; its "subject" fills the lead label, and the whole
     * map is handed to the detail screen.
     */
    private HashMap<String, Object> maternity;
    /**
     * String table read from the bundled assets; only the storage error title is taken from it.
     */
    private HashMap<String, String> parameters;
    /**
     * Messages read from the "data:parameter" file in the files directory, used by the
     * confirmation and result dialogs.
     */
    private HashMap<String, Object> paramDict;

    /**
     * Builds the screen, scales each sized view, wires every handler and reads the files; the list
     * view is found here but left empty until loadData runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_maternity, container, false);

        // The container must already be laid out; before layout getWidth returns 0, factor becomes
        // 0 and every scaled size collapses to 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float) width / 320;

        // Only the height is scaled; the width keeps the value from the layout file.
        FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)
        ));

        TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; that multiplies
        // it by factor without a second density conversion.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        TextView leadLabel = (TextView) rootView.findViewById(R.id.lead_label);
        leadLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadLabel.getTextSize() * factor);

        FrameLayout datePickerWindow = (FrameLayout) rootView.findViewById(R.id.date_picker_window);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                datePickerWindow.getLayoutParams().width,
                (int)(datePickerWindow.getLayoutParams().height * factor)
        );
        params.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(params);

        datePickerView = (FrameLayout) rootView.findViewById(R.id.date_picker_view);

        memoLabel = (TextView) rootView.findViewById(R.id.memo_label);
        memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);

        TextView alertLabel = (TextView) rootView.findViewById(R.id.alert_label);
        alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);

        TextView dateLabel = (TextView) rootView.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);

        dateButton = (Button) rootView.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the fragment's own lock and the activity's lock must be clear; the other
                // editing handlers repeat this check.
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Replaces only year, month and day and keeps the hour and minute of alertDate;
                // monthOfYear is 0-based like Calendar.MONTH, so it is set as it comes.
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());

                        calendar.setTime(alertDate);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DATE, dayOfMonth);

                        alertDate = calendar.getTime();

                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                        format.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(format.format(alertDate));
                    }
                };
                // The dialog opens on the current alertDate, which the add or set button fills
                // before the editor is shown.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());

                calendar.setTime(alertDate);
                DatePickerDialog dialog = new DatePickerDialog(mainActivity, listener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
                dialog.show();
            }
        });

        timeButton = (Button) rootView.findViewById(R.id.timeButton);
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton.getTextSize() * factor);

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Replaces hour and minute and zeroes seconds and milliseconds, so the stored time
                // falls on a whole minute.
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());

                        calendar.setTime(alertDate);
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        alertDate = calendar.getTime();

                        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                        timeButton.setText(format.format(alertDate));
                    }
                };
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());

                calendar.setTime(alertDate);
                // The final true opens the picker in 24-hour mode, which matches the HH:mm label.
                TimePickerDialog dialog = new TimePickerDialog(mainActivity, listener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
                dialog.show();
            }
        });

        LinearLayout toDetailControl = (LinearLayout) rootView.findViewById(R.id.to_detail_control);
        toDetailControl.setLayoutParams(new LinearLayout.LayoutParams(
                toDetailControl.getLayoutParams().width, (int)(toDetailControl.getLayoutParams().height * factor)
        ));

        // Opens the detail screen as a modal and passes it the maternity map, pushed set to true
        // and the current viewCode.
        toDetailControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();

                Fragment modal = new MaternityDetailFragment();

                Bundle args = new Bundle();
                args.putSerializable("maternity", maternity);
                args.putBoolean("pushed", true);
                args.putString("viewCode", viewCode);
                modal.setArguments(args);

                mainActivity.addModal(modal);
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }

                // Cancel writes nothing; row goes back to -1 so the editor's next use starts as a
                // new entry.
                setLock();
                datePickerView.setVisibility(View.INVISIBLE);

                row = -1;
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                setLock();

                HashMap<String, Object> hash;

                // For an existing row, the map from the adapter is the same object that
                // maternityArray holds, since loadData copies references only, so the puts below
                // edit the stored entry in place.
                if (row == -1) {
                    hash = new HashMap<String, Object>();
                } else {
                    hash = (HashMap<String, Object>) adapter.getItem(row);
                }
                hash.put("memo", memoTextField.getText().toString());

                // With the switch off the key is removed, so an entry edited to have no alert
                // loses its earlier time.
                if (alertSwitch.isChecked()) {
                    hash.put("fireDate", alertDate);
                } else {
                    hash.remove("fireDate");
                }

                datePickerView.setVisibility(View.INVISIBLE);

                // row is reset so the editor's next use starts as new; a new map is appended
                // first, so that save sorts and writes it with the others, and both branches then
                // rebuild the list.
                if (row != -1) {
                    row = -1;
                    save();
                    loadData();
                } else {
                    maternityArray.add(hash);
                    save();
                    loadData();
                }
            }
        });

        addAlertButton = (Button) rootView.findViewById(R.id.add_alert_button);
        addAlertButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addAlertButton.getTextSize() * factor);

        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                setLock();

                row = -1;

                // Default alert time: the next full hour
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // For example, at 14:25 the calendar moves to 15:25 and then to 15:00; at 23:40
                // the added hour carries into the next day at 00:00.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                alertDate = calendar.getTime();

                // setChecked fires the change listener only when the state changes, so setSwitch
                // is also called directly below to enable the date and time buttons in every case.
                alertSwitch.setChecked(true);

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                format.setTimeZone(TimeZone.getDefault());
                dateButton.setText(format.format(alertDate));

                format = new SimpleDateFormat("HH:mm");
                timeButton.setText(format.format(alertDate));

                memoTextField.setText("");

                setSwitch();
                datePickerView.setVisibility(View.VISIBLE);
            }
        });

        memoTextField = (EditText) rootView.findViewById(R.id.memoTextField);

        // Hides the keyboard on the Done action or the Enter key; returning true consumes the
        // action in every case.
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // For IME actions the event can be null; the || skips getKeyCode when the
                    // action is Done, and the catch covers other actions that arrive without an
                    // event.
                    if(actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        InputMethodManager manager =
                                (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {}
                return true;
            }
        });

        alertSwitch = (ToggleButton) rootView.findViewById(R.id.alertSwitch);

        // Each toggle reruns setSwitch, which enables or greys out the date and time buttons.
        alertSwitch.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSwitch();
            }
        });

        final ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
        // The same tint is restored by onTouch when a press ends.
        menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT
        ));
        menuButton.setPadding(
                (int)(menuButton.getPaddingLeft() * factor),
                0,
                (int)(menuButton.getPaddingRight() * factor),
                0
        );

        // onTouch only dims and restores the icon and returns false, so the click listener below
        // still runs.
        menuButton.setOnTouchListener(this);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.showMenu();
            }
        });

        final Button backButton = (Button) rootView.findViewById(R.id.back_button);

        // Back arrow: the right arrow turned around and tinted
        Bitmap bitmapOrg = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix m = new Matrix();
        m.postRotate(180);
        Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), m, true);
        // Drawing the color with SRC_IN keeps the alpha of the arrow's pixels and replaces their
        // color, so the shape stays and only the tint changes.
        Canvas c = new Canvas(bitmap);
        c.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);

        Drawable backImage = new BitmapDrawable(mainActivity.getResources(), bitmap);
        // The drawable is a third of the bitmap size times factor; e.g. a 60 px bitmap with factor
        // 2 is drawn at 40 px.
        backImage.setBounds(
                0, 0,
                (int)(bitmap.getWidth() * factor / 3), (int)(bitmap.getHeight() * factor / 3)
        );

        backButton.setCompoundDrawables(backImage, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT
        ));
        backButton.setPadding(
                (int)(backButton.getPaddingLeft() * factor),
                0,
                (int)(backButton.getPaddingRight() * factor),
                0
        );
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes this fragment through the activity's modal handling.
                mainActivity.removeModal(MaternityFragment.this);
            }
        });

        FrameLayout buttons = (FrameLayout) rootView.findViewById(R.id.buttons);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(
                buttons.getLayoutParams().width, (int)(buttons.getLayoutParams().height * factor)
        ));

        Button exportButton = (Button) rootView.findViewById(R.id.export_button);
        exportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, exportButton.getTextSize() * factor);

        // Width and all four margins are scaled by factor and the button is pinned top-right; its
        // height wraps the content.
        FrameLayout.LayoutParams exportParams =
                new FrameLayout.LayoutParams((int)(exportButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.WRAP_CONTENT);
        exportParams.gravity = Gravity.TOP | Gravity.RIGHT;
        exportParams.setMargins(
                (int)(((FrameLayout.MarginLayoutParams)exportButton.getLayoutParams()).leftMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)exportButton.getLayoutParams()).topMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)exportButton.getLayoutParams()).rightMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)exportButton.getLayoutParams()).bottomMargin * factor)
        );

        exportButton.setLayoutParams(exportParams);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the "maternityExport2" message; only OK runs exportData, and
                // cancel just closes.
                new AlertDialog.Builder(mainActivity)
                        .setMessage((String) paramDict.get("maternityExport2"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exportData();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        Button importButton = (Button) rootView.findViewById(R.id.import_button);
        importButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, importButton.getTextSize() * factor);

        FrameLayout.LayoutParams importParams =
                new FrameLayout.LayoutParams((int)(importButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.WRAP_CONTENT);
        importParams.gravity = Gravity.TOP | Gravity.RIGHT;
        importParams.setMargins(
                (int)(((FrameLayout.MarginLayoutParams)importButton.getLayoutParams()).leftMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)importButton.getLayoutParams()).topMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)importButton.getLayoutParams()).rightMargin * factor),
                (int)(((FrameLayout.MarginLayoutParams)importButton.getLayoutParams()).bottomMargin * factor)
        );

        importButton.setLayoutParams(importParams);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the "maternityImport2" message; OK runs importData, which
                // replaces the stored list with the Downloads file.
                new AlertDialog.Builder(mainActivity)
                        .setMessage((String) paramDict.get("maternityImport2"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                importData();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        fileNames = mainActivity.fileNames;

        // A pushed screen takes viewCode from its arguments and hides the menu button; otherwise
        // it uses the activity's viewCode and hides the back button.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        AssetManager assetManager = getResources().getAssets();

        // On an IOException, parameters stays null.
        try {
            InputStream is = assetManager.open("plist/Parameters.plist");
            parameters = (HashMap<String, String>) new PlistParser().parse(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reads run in order inside one try; a missing file or a null value ends the block
        // early, and the fields assigned later, such as maternityArray and maternityListView, keep
        // their defaults, although loadData needs both.
        try {
            paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(
                    mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));

            ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(
                    mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Every menu entry is checked; if several share viewCode, the last one sets the title.
            for (int i = 0; i < menuArray.size(); i++) {
                HashMap<String, Object> menuDict = (HashMap<String, Object>) menuArray.get(i);
                String code = (String) menuDict.get("code");

                if (code.equals(viewCode)) {
                    titleLabel.setText((CharSequence) menuDict.get("name"));
                }
            }

            maternity = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(
                    mainActivity.getFilesDir() + "/" + fileNames.get("data:2/maternity")));

            // The list file is read from the files directory under this name, and its export copy
            // uses the same name in Downloads.
            maternityConfigPath = "maternityConfig.plist";
            maternityConfigPath2 = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            ).toString() + "/" + maternityConfigPath;
            maternityArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(
                    mainActivity.getFilesDir() + "/" + maternityConfigPath));

            leadLabel.setText((String) maternity.get("subject"));

            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

            row = -1;
            maternityListView = (ListView) rootView.findViewById(R.id.maternity_list_view);

        } catch (FileNotFoundException | NullPointerException e) {
        }

        // Only the top-level screen calls onFragmentChanged; a pushed screen does not.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return rootView;
    }

    /**
     * Public entry that fills the list; it must run after onCreateView, because loadData needs
     * maternityArray and the list view that onCreateView sets.
     */
    public void initialize() {
        loadData();
    }

    /**
     * Rebuilds the adapter from maternityArray and sets it on the list view; the save, remove and
     * import paths call it after each change.
     */
    private void loadData() {
        if (adapter != null) {
            // Clearing empties only the old adapter's own list, not maternityArray, since each
            // adapter gets a fresh list.
            adapter.clear();
        }

        // The copy holds the same maps in the same order, so an adapter position equals an index
        // in maternityArray, which the remove and set buttons rely on.
        ArrayList<Object> maternityArrayLocal = new ArrayList<Object>();

        for (int i = 0; i < maternityArray.size(); i++) {
            HashMap<String, Object> maternityItem = (HashMap<String, Object>) maternityArray.get(i);
            maternityArrayLocal.add(maternityItem);
        }

        Log.e("hoge", "count1=" + maternityArrayLocal.size());

        // Resource id 0 is never inflated, since getView builds each cell itself.
        adapter = new ArrayAdapter<Object>(mainActivity, 0, maternityArrayLocal) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                Log.e("hoge", "getView:" + String.valueOf(position));

                final HashMap<String, Object> hash = (HashMap<String, Object>) getItem(position);

                // Text sizes are scaled only when a cell is first inflated; a recycled view
                // already has scaled sizes, and scaling again would multiply them. The cell is 320
                // by 55 design units, so its width equals the container width.
                if (convertView == null) {
                    convertView = mainActivity.getLayoutInflater().inflate(R.layout.maternity_cell, null);

                    Button removeButton = (Button) convertView.findViewById(R.id.remove_button);
                    removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);

                    Button setButton = (Button) convertView.findViewById(R.id.set_button);
                    setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);

                    TextView alertLabel = (TextView) convertView.findViewById(R.id.alert_label);
                    alertLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertLabel.getTextSize() * factor);

                    TextView memoLabel = (TextView) convertView.findViewById(R.id.memo_label);
                    memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);

                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            (int)(320 * factor),
                            (int)(55 * factor)
                    ));
                }

                Button removeButton = (Button) convertView.findViewById(R.id.remove_button);
                Button setButton = (Button) convertView.findViewById(R.id.set_button);

                TextView alertLabel = (TextView) convertView.findViewById(R.id.alert_label);
                TextView memoLabel = (TextView) convertView.findViewById(R.id.memo_label);

                // An empty memo shows the placeholder "メモ" in light grey; the entry must hold a
                // "memo" value, as the maps written by the save button always do.
                memoLabel.setText(hash.get("memo").equals("") ? "メモ" : (String) hash.get("memo"));
                memoLabel.setTextColor(hash.get("memo").equals("") ? Color.LTGRAY : Color.BLACK);

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                format.setTimeZone(TimeZone.getDefault());
                // An entry without "fireDate" shows "未設定" in place of a time.
                alertLabel.setText("アラート: "
                        + (hash.get("fireDate") != null ? format.format(hash.get("fireDate")) : "未設定"));
                // Past alerts are greyed out
                alertLabel.setTextColor(hash.get("fireDate") != null
                        && (new Date()).compareTo((Date)hash.get("fireDate")) <= 0
                        ? Color.BLACK : Color.LTGRAY);

                // Listeners are set again on each getView call, so a recycled view captures the
                // position it is bound to now.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locked) {
                            return;
                        }
                        if (mainActivity.locked) {
                            return;
                        }
                        setLock();

                        // row holds the index while the dialog is open; OK removes that index from
                        // maternityArray, saves and rebuilds the list, and both buttons set row
                        // back to -1.
                        row = position;

                        new AlertDialog.Builder(mainActivity)
                                .setMessage((String) paramDict.get("confirmRemove"))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        maternityArray.remove(row);
                                        save();
                                        loadData();
                                        row = -1;
                                    }
                                })
                                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        row = -1;
                                    }
                                })
                                .show();
                    }
                });

                // Loads the tapped entry into the editor and opens the overlay; the save button
                // then writes back into that same map.
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locked) {
                            return;
                        }
                        if (mainActivity.locked) {
                            return;
                        }
                        setLock();

                        row = position;

                        HashMap<String, Object> hash = (HashMap<String, Object>) adapter.getItem(row);

                        // An entry with an alert opens with its time and the switch on; one
                        // without gets the next full hour with the switch off, so saving without
                        // turning it on stores no alert.
                        if (hash.get("fireDate") != null) {
                            alertDate = (Date) hash.get("fireDate");
                            alertSwitch.setChecked(true);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeZone(TimeZone.getDefault());
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            alertDate = calendar.getTime();

                            alertSwitch.setChecked(false);
                        }

                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                        format.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(format.format(alertDate));

                        format = new SimpleDateFormat("HH:mm");
                        timeButton.setText(format.format(alertDate));

                        memoTextField.setText((String) hash.get("memo"));

                        // Called directly because setChecked may not change the state, and then
                        // the listener would not run.
                        setSwitch();
                        datePickerView.setVisibility(View.VISIBLE);
                    }
                });

                return convertView;
            }

            // Rows themselves are never enabled; only the remove and set buttons inside a row
            // react to taps.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };

        maternityListView.setAdapter(adapter);

        Log.e("hoge", "count2=" + adapter.getCount());
    }

    /**
     * Shows the "maternityImportError" message with a single OK that closes it.
     */
    private void showFileError() {
        new AlertDialog.Builder(mainActivity)
                .setMessage((String) paramDict.get("maternityImportError"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Replaces the stored list with the array parsed from the Downloads file.
     */
    private void importData() {
        File file = new File(maternityConfigPath2);

        // A missing file, a failed open or a null parse result each end in showFileError and leave
        // the in-memory list as it was.
        if (!file.exists()) {
            showFileError();
            return;
        }

        ArrayList<Object> list = null;

        try {
            list = (ArrayList<Object>) new PlistParser().parse(
                    new FileInputStream(maternityConfigPath2));
        } catch (FileNotFoundException e) {
            showFileError();
            return;
        }

        if (list == null) {
            showFileError();
            return;
        }

        PlistWriter writer = new PlistWriter();

        // The list is written to the internal file first and adopted and shown only when that
        // write succeeds; unlike save, this path neither sorts it nor calls setLocalNotifications.
        if (!writer.write(mainActivity, list, maternityConfigPath)) {
            showStorageError();
            return;
        }

        maternityArray = list;
        loadData();

        new AlertDialog.Builder(mainActivity)
                .setMessage((String) paramDict.get("maternityImportOK"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Copies the file in 1 KB chunks until read() reports no more bytes. Both files are closed
     * even when a read or write fails.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;

        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Copies the internal list file to the Downloads path; FileOutputStream truncates an earlier
     * export of the same name.
     */
    private void exportData() {
        try {
            File src = new File(mainActivity.getFilesDir() + "/" + maternityConfigPath);
            File dst = new File(maternityConfigPath2);

            // The parent directory is the path up to its last '/', i.e. the Downloads directory,
            // which is created if it does not exist.
            String path = dst.getPath();
            File dir = new File(path.substring(0, path.lastIndexOf("/")));
            if (!dir.exists()) {
                dir.mkdirs();
            }

            copy(src, dst);

            // The scan registers the file with the media store so that other apps can list it; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(
                    getActivity(),
                    new String[] { dst.getAbsolutePath() },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );

        } catch (IOException e) {
            showStorageError();
            return;
        }

        // The success message is reached only when no IOException was thrown above.
        new AlertDialog.Builder(mainActivity)
                .setMessage((String) paramDict.get("maternityExportOK"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * While the switch is on, the date and time buttons take the tint color and accept taps; when
     * it is off, they are grey and disabled, so the pickers cannot change alertDate.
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
     * Sorts maternityArray, writes it to the internal file and, only when the write succeeds,
     * calls setLocalNotifications; a failed write shows the storage error and skips that call.
     */
    private void save() {
        // Items without an alert first, then the latest alerts first
        Collections.sort(maternityArray, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                HashMap<String, Object> hash1 = (HashMap) object1;
                HashMap<String, Object> hash2 = (HashMap) object2;
                if (hash1.get("fireDate") != null && hash2.get("fireDate") != null) {
                    // Comparing hash2 to hash1 reverses the order; e.g. alerts at 9:00 and 10:00
                    // come out as 10:00 then 9:00. Collections.sort is stable, so entries without
                    // alerts keep their order.
                    return ((Date)hash2.get("fireDate")).compareTo((Date)hash1.get("fireDate"));
                } else if (hash1.get("fireDate") == null && hash2.get("fireDate") != null) {
                    return -1;
                } else if (hash2.get("fireDate") == null && hash1.get("fireDate") != null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        PlistWriter writer = new PlistWriter();

        if (!writer.write(mainActivity, maternityArray, maternityConfigPath)) {
            showStorageError();
            return;
        }

        mainActivity.setLocalNotifications();
    }

    /**
     * The title comes from the asset table rather than paramDict; the dialog has a single OK
     * button.
     */
    private void showStorageError() {
        new AlertDialog.Builder(mainActivity)
                .setTitle(parameters.get("storageErrorTitle"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Opening slides the new screen in from the right and the old one out to the left; closing
     * does the reverse, and other transitions use the default.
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
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    // Ignores further taps for half a second
    private void setLock() {
        locked = true;

        // The Handler is bound to the calling thread, the UI thread for these handlers; each call
        // posts its own reset, so calls at 0 and 300 ms clear the lock at 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * Casts the host to MainActivity; a host of another class throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity= (MainActivity) activity;
    }

    /**
     * Only the menu button uses this listener, so the cast to ImageView holds; a press darkens the
     * icon with translucent black, release restores the tint, and false lets the click go through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ImageView view = (ImageView)v;
            view.setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ImageView view = (ImageView)v;
            view.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
