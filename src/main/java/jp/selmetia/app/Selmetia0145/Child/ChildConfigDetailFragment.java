/*
 * Shows a form for one child entry (name, a two-button sex switch and a birthday picker) as a
 * modal over MainActivity, and scales its views to the display width. onCreateView reads the
 * fragment arguments, loads the bundled and downloaded parameter plists, sets the title from the
 * menu file, and loads the whole child list from childConfig.plist. It then fills the form from
 * the entry at childID, or prepares an empty map for a new entry. Save and remove both end in
 * save(), which writes the list back, updates a birthday string in shared preferences when it
 * changes, reloads a ChildConfigFragment in the main container and closes the modal. onAttach must
 * run first, because every step goes through mainActivity.
 */
package jp.selmetia.app.Selmetia0145.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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

public class ChildConfigDetailFragment extends Fragment implements View.OnTouchListener
{
    /**
     * Set in onAttach; resources, system services, the files directory and the modal stack are all
     * reached through it.
     */
    private MainActivity mainActivity;
    /**
     * Maps keys such as "data:parameter" and "data:menu" to file names under the app's files
     * directory.
     */
    private HashMap<String, String> fileNames;
    /**
     * True for 500 ms after a save or remove tap; see setLock.
     */
    private boolean locked = false;
    /**
     * Ratio of the display width to a 320-unit design width; a 640 px wide display gives 2.0,
     * which doubles the text sizes, heights, margins and paddings below.
     */
    private float factor;
    private int width;
    private int height;
    private EditText nameTextField;
    private RadioGroup sexSwitch;
    private DatePicker birthdayPicker;
    private Button saveButton;
    /**
     * Index of the edited entry in childArray, or -1 for an entry that save() will append.
     */
    private int childID;
    /**
     * Parsed from the bundled asset Parameters.plist; showStorageError takes its title from here.
     */
    private HashMap<String, String> parameters;
    /**
     * Parsed from the data:parameter file; supplies the remove-confirmation and privacy-policy
     * messages.
     */
    private HashMap<String, Object> paramDict;
    /**
     * Every entry of childConfig.plist; save() always writes the whole list back, not a single
     * entry.
     */
    private ArrayList<Object> childArray;
    private String childConfigPath;
    /**
     * For an existing entry this is the same map object that sits in childArray, so the puts in
     * save() change the list element in place.
     */
    private HashMap<String, Object> child;
    /**
     * Menu code passed in the arguments; used to pick the title from the menu file.
     */
    private String viewCode;
    private HashMap<String, String> faq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_child_config_detail, container, false);
        // Kept so the back button's listener can hand this fragment, not the anonymous listener,
        // to removeModal.
        Fragment that = this;
        factor = mainActivity.getDisplaySize().x / 320f;
        fileNames = mainActivity.fileNames;

        FrameLayout toolbar = (FrameLayout)root.findViewById(R.id.toolbar);
        // Keeps the layout width and scales the layout height; a height of 44 at factor 2.0
        // becomes 88.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView) root.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled size is set back in COMPLEX_UNIT_PX to avoid a
        // second unit conversion.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        LinearLayout informationView = (LinearLayout) root.findViewById(R.id.informationView);
        informationView.setLayoutParams(new LinearLayout.LayoutParams(informationView.getLayoutParams().width, (int)(informationView.getLayoutParams().height * factor)));

        RadioButton radioLeft = (RadioButton)root.findViewById(R.id.sex_switch_left);
        radioLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioLeft.getTextSize() * factor);

        RadioButton radioRight = (RadioButton)root.findViewById(R.id.sex_switch_right);
        radioRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioRight.getTextSize() * factor);

        nameTextField = (EditText)root.findViewById(R.id.nameTextField);
        nameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                try {
                    // On Done the check stops before event is read; the catch keeps any failure
                    // inside this listener.
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        InputMethodManager inputMethodManager =
                                (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch (Exception e) {

                }
                // Returning true consumes every editor action, so the default action handling
                // never runs.
                return true;
            }
        });
        nameTextField.addTextChangedListener( new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Re-evaluates whether Save is enabled after every change to the name.
                checkValues();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        TextView nameLabel = ((TextView)root.findViewById(R.id.nameLabel));
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,nameLabel.getTextSize()*factor);

        TextView sexLabel = ((TextView)root.findViewById(R.id.sexLabel));
        sexLabel.setTextSize (TypedValue.COMPLEX_UNIT_PX, sexLabel.getTextSize()*factor);

        TextView birthdayLabel = ((TextView)root.findViewById(R.id.birthdayLabel));
        birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize()*factor);

        Button removeButton = (Button)root.findViewById(R.id.removeButton);
        removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,removeButton.getTextSize()*factor);
        LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        removeButtonParams.gravity = Gravity.TOP|Gravity.LEFT;
        // Builds new params from the XML margins scaled by factor, so the button keeps its spacing
        // relative to the design width.
        removeButtonParams.setMargins((int)((((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).leftMargin)*factor),
                (int)((((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).topMargin)*factor),
                (int)((((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).rightMargin)*factor),
                (int)((((ViewGroup.MarginLayoutParams)removeButton.getLayoutParams()).bottomMargin)*factor));
        removeButton.setLayoutParams(removeButtonParams);

        sexSwitch = (RadioGroup)root.findViewById(R.id.sex_switch);
        birthdayPicker = (DatePicker)root.findViewById(R.id.birthdayPicker);

        saveButton = (Button)root.findViewById(R.id.save_button);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,saveButton.getTextSize()*factor);
        // Both horizontal paddings take the scaled left padding; the vertical padding is set to
        // zero.
        saveButton.setPadding((int)(saveButton.getPaddingLeft()*factor), 0, (int)(saveButton.getPaddingLeft()*factor), 0);

        Button backButton = (Button)root.findViewById(R.id.back_button);

        // アイコン
        Bitmap bitmapOrg = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // Rotating the right-arrow resource by 180 degrees turns it into a back arrow.
        matrix.postRotate(180);
        Bitmap backButtonImage = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
                matrix, true);
        Canvas canvas = new Canvas(backButtonImage);
        // theme color
        canvas.drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
        BitmapDrawable bmpDrawable = new BitmapDrawable(mainActivity.getResources(),backButtonImage);
        // setCompoundDrawables draws nothing without bounds; a 60 px bitmap at factor 2.0 is drawn
        // 40 px wide.
        bmpDrawable.setBounds(0, 0, (int)(backButtonImage.getWidth() * factor / 3), (int)(backButtonImage.getHeight() * factor / 3));

        backButton.setCompoundDrawables(bmpDrawable, null,null,null);
        // Scales the XML width and lets the button fill the toolbar's height.
        backButton.setLayoutParams(new FrameLayout.LayoutParams
                ((int)(backButton.getLayoutParams().width * factor),
                        FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft()*factor), 0, (int)(backButton.getPaddingRight()*factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,backButton.getTextSize()*factor);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mainActivity.removeModal(that);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Taps that arrive while the lock is held are ignored, so a double tap cannot
                // start two saves.
                if (locked) {
                    return;
                }
                setLock();

                InputMethodManager inputMethodManager =
                        (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dialog or the save, so the keyboard does not stay
                // open over them.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // childID -1 marks a new entry, which must pass the privacy-policy dialog before
                // save(); edits of an existing entry save at once.
                if (childID == -1)
                {
                    showPrivacyPolicy();
                }
                else
                {
                    save();
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (locked) {
                    return;
                }
                setLock();

                InputMethodManager inputMethodManager =
                        (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Confirms before removing; cancelling does nothing, and the lock clears on its
                // own after 500 ms.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage((String)paramDict.get("confirmRemove"));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Re-checks the index against the list before removing; save() then writes
                        // the shortened list and, since childID is not -1, appends nothing.
                        if ((childID != -1) && (childID < childArray.size()))
                        {
                            // remove(int) removes by position, so the entries after it shift down
                            // one index.
                            childArray.remove(childID);
                            save();
                        }
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        });

        // Starts as a new entry; only arguments with "pushed" set to true supply a viewCode and a
        // childID.
        childID = -1;
        Bundle args = this.getArguments();
        if ((args != null) && (args.getBoolean("pushed", false)))
        {
            viewCode = this.getArguments().getString("viewCode");
            // getInt returns 0 when the key is absent, so a pushed bundle without childID edits
            // the first entry.
            childID = this.getArguments().getInt("childID");
        }

        // localize
        AssetManager assets = this.getResources().getAssets();
        try
        {
            // On an IOException the stack trace is printed and parameters stays unset.
            InputStream parameterFileStream = assets.open("plist/Parameters.plist");
            PlistParser plistParser = new PlistParser();
            parameters = (HashMap<String, String>)plistParser.parse(parameterFileStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // Reads from internal storage. A FileNotFoundException in this block returns the view
            // at once, and the steps after the failing read do not run.
            FileInputStream stream = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter"));
            paramDict = (HashMap)new PlistParser().parse(stream);
            stream = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            ArrayList menu = (ArrayList)new PlistParser().parse(stream);
            // Checks every menu item; the name of the last item whose code equals viewCode becomes
            // the title, and with no match the title from the layout stays.
            for (int i = 0; i < menu.size(); i++) {
                if (((String)((HashMap)menu.get(i)).get("code")).equals(viewCode)) {
                    titleLabel.setText((CharSequence)((HashMap)menu.get(i)).get("name"));
                }
            }
            childConfigPath = "childConfig.plist";
            InputStream inputStream = new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath);
            childArray = (ArrayList)new PlistParser().parse(inputStream);
            child = null;
            // Checks the bounds and the element type before casting; an index out of range or an
            // element that is not a map falls through to the new-entry path.
            if ((childID != -1) && (childID < childArray.size()) && ((childArray.get(childID) instanceof HashMap)))
            {
                child = (HashMap)childArray.get(childID);
                nameTextField.setText(child.get("name") != null ? (String)child.get("name") : "");
                // Only a stored sex of 2 selects the right button; missing or any other value
                // selects the left one, and save() stores 1 for left and 2 otherwise.
                sexSwitch.check(child.get("sex") != null && ((Number)child.get("sex")).intValue() == 2 ? R.id.sex_switch_right : R.id.sex_switch_left);
                if (child.get("birthday") != null)
                {
                    Date date = (Date)child.get("birthday");
                    // Converts the stored Date to local calendar fields; Calendar.MONTH is
                    // zero-based, as DatePicker's month is.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getDefault());
                    calendar.setTime(date);
                    birthdayPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                }
            }
            // For a new child the remove button is hidden, childID is reset to -1 so save()
            // appends, and an empty map receives the fields.
            if (child == null)
            {
                removeButton.setVisibility(View.INVISIBLE);
                childID = -1;
                child = new HashMap();
            }
            Log.e("hoge", "childID:" + childID);
            // Sets the initial Save state, so an existing entry with a name starts enabled and a
            // new one starts disabled.
            checkValues();
        }
        catch (FileNotFoundException e)
        {
            return root;
        }
        return root;
    }

    /**
     * Shown only for new entries; the positive button runs save(), and the negative button closes
     * the dialog without saving.
     */
    private void showPrivacyPolicy()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage((String)paramDict.get("childConfigPrivacyPolicy"));
        builder.setPositiveButton("登録", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                save();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Shown when the list could not be written; the modal stays open so the user can try again.
     */
    private void showStorageError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(parameters.get("storageErrorTitle"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Copies the form into child, appends it when childID is -1, and writes the list. Only after a
     * successful write does it update the preference, reload the list screen and close this modal.
     */
    private void save()
    {
        child.put("name", nameTextField.getText().toString());
        // Left is stored as 1 and any other selection as 2, which matches the check in
        // onCreateView.
        child.put("sex", new Integer(sexSwitch.getCheckedRadioButtonId() == R.id.sex_switch_left ? 1 : 2));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // set(year, month, day) leaves the time-of-day fields at the current time, so the stored
        // Date carries the moment of saving on the picked day.
        calendar.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
        child.put("birthday", calendar.getTime());

        if (childID == -1) {
            childArray.add(child);
        }
        PlistWriter plistWriter = new PlistWriter();
        if (!plistWriter.write(mainActivity, childArray, childConfigPath))
        {
            showStorageError();
            return;
        }
        // Produces "birthday=" followed by each entry's birthday as yyyy/MM/dd, joined by commas
        // in list order; a two-entry list gives birthday=A,B.
        StringBuffer buff = new StringBuffer("birthday=");
        for (int i = 0; i < childArray.size(); i++)
        {
            // MM is the one-based month, unlike the zero-based Calendar.MONTH used by the picker.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd");
            formatter.setTimeZone(TimeZone.getDefault());
            if (i > 0)
            {
                buff.append(",");
            }
            // Requires every element of the list to be a map whose birthday is a Date.
            buff.append(formatter.format((Date)((HashMap)childArray.get(i)).get("birthday")));
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The preference is rewritten and updateRegistration called only when the new string
        // differs from the stored one, so a save that changes no birthday skips both.
        if ((sharedPreferences.getString("birthday", "").equals("")) || (!sharedPreferences.getString("birthday", "").equals(buff.toString())))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("birthday", buff.toString());
            // commit writes synchronously, so the new value is stored before updateRegistration is
            // called.
            editor.commit();
            mainActivity.updateRegistration();
        }
        // Reloads the list screen under this modal so it shows the change before the modal closes.
        Fragment childConfigFragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
        if (childConfigFragment instanceof ChildConfigFragment) {
            ((ChildConfigFragment)childConfigFragment).loadData();
        }
        mainActivity.removeModal(this);
    }

    private void setLock()
    {
        this.locked = true;
        // The Handler is created on the UI thread during a click, so the runnable clears the lock
        // on that thread after 500 ms.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                locked = false;
            }
        }, 500L);
    }

    private void checkValues()
    {
        // Save is enabled only for a non-empty name; a name of spaces counts as non-empty.
        saveButton.setEnabled(!nameTextField.getText().toString().equals(""));
        saveButton.setTextColor(nameTextField.getText().toString().equals("") ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.tint));
    }

    /**
     * Opening slides in from the right and closing slides back out to the right; other transitions
     * fall back to the default.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Requires the host to be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity=(MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Darkens the image with semi-transparent black while it is pressed and repaints it in the
        // theme colour on release; other actions leave the filter as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            ((ImageView)v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
