/*
 * Lists the children stored in childConfig.plist, one text row each, under a toolbar scaled to the
 * display width. onAttach keeps the activity, and onCreateView scales the views, wires the menu,
 * add and row taps, and fills the list through loadData. Unless the fragment was opened with
 * pushed set, onCreateView then tells the activity that the main screen changed. A row or the add
 * button opens a modal through openModal, with the row position or -1 as childID, and the viewCode
 * copied from the activity picks which modal a row opens. setLock drops taps that arrive within
 * 500 ms of an accepted one.
 */
package jp.selmetia.app.Selmetia0145.Child;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;
import jp.selmetia.app.Selmetia0145.Util.PlistParser;

/**
 * The registered children, one row each. Under Config/child a row opens the child's settings,
 * under 2/vaccine the child's vaccine list.
 */
public class ChildConfigFragment extends Fragment implements View.OnTouchListener {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so every view setup
     * below can use it.
     */
    private MainActivity mainActivity;
    /**
     * A copy taken when the view is built, so the row taps keep acting for this screen's code even
     * if the activity's viewCode changes later.
     */
    private String viewCode;
    /**
     * Display width divided by 320; on a 720-pixel-wide display it is 2.25, so a 44-pixel toolbar
     * becomes 99 pixels.
     */
    private float factor;
    /**
     * True for 500 ms after an accepted tap; this is separate from mainActivity.locked, which is
     * true while the menu dialog is open.
     */
    private boolean locked = false;
    private ListView childListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_child_config, container, false);
        factor = (float) mainActivity.getDisplaySize().x / 320f;
        viewCode = mainActivity.viewCode;

        FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
        // Only the height is scaled; the width stays as the layout gives it.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting it back in COMPLEX_UNIT_PX keeps the scaled size
        // from being converted a second time.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
        // The same tint that onTouch restores when the finger lifts.
        menuButton.setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0,
                (int) (menuButton.getPaddingRight() * factor), 0);
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button checks only the fragment's own lock, not mainActivity.locked.
                if (locked) {
                    return;
                }
                setLock();

                mainActivity.showMenu();
            }
        });

        Button addButton = (Button) rootView.findViewById(R.id.add_button);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addButton.getTextSize() * factor);
        addButton.setPadding((int) (addButton.getPaddingLeft() * factor), 0,
                (int) (addButton.getPaddingRight() * factor), 0);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked || mainActivity.locked) {
                    return;
                }
                setLock();

                // childID -1 opens the settings for a new child.
                openModal(new ChildConfigDetailFragment(), -1);
            }
        });

        childListView = (ListView) rootView.findViewById(R.id.child_list_view);
        childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (locked || mainActivity.locked) {
                    return;
                }
                setLock();

                // The position is also the child's index in childConfig.plist, because loadData
                // adds one row per array entry in array order.
                openModal(viewCode.equals("2/vaccine") ?
                        new VaccineListFragment() : new ChildConfigDetailFragment(), position);
            }
        });

        titleLabel.setText(mainActivity.menuName(viewCode));
        loadData();

        // A modal carries pushed=true; without arguments this is a main screen, and
        // onFragmentChanged closes the menu and clears the activity's lock.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }
        return rootView;
    }

    /**
     * The modal reads pushed, the current viewCode and childID (a list position, or -1 for a new
     * child); the activity adds it over the main screen in modal_container.
     */
    private void openModal(Fragment modal, int childID) {
        Bundle args = new Bundle();
        args.putBoolean("pushed", true);
        args.putString("viewCode", viewCode);
        args.putInt("childID", childID);
        modal.setArguments(args);
        mainActivity.addModal(modal);
    }

    /**
     * Reads childConfig.plist again and shows each child as "name　yyyy/MM/dd生まれ".
     */
    public void loadData() {
        // If the file is missing this stays empty, and the list still gets an adapter with no
        // rows.
        ArrayList<String> rows = new ArrayList<String>();
        try {
            // The file is expected to hold an array of dictionaries, each with name and birthday;
            // the casts below fail on anything else.
            ArrayList<Object> childArray = (ArrayList<Object>) new PlistParser().parse(
                    new FileInputStream(mainActivity.getFilesDir() + "/childConfig.plist"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            format.setTimeZone(TimeZone.getDefault());
            for (int i = 0; i < childArray.size(); i++) {
                HashMap<String, Object> child = (HashMap<String, Object>) childArray.get(i);
                rows.add(child.get("name") + "　" + format.format((Date) child.get("birthday")) + "生まれ");
            }
        } catch (FileNotFoundException e) {
        }
        // Each call sets a new adapter, so calling loadData again replaces every row with what the
        // file now holds.
        childListView.setAdapter(new ArrayAdapter<String>(
                mainActivity, R.layout.vaccine_cell, R.id.text_label, rows));
    }

    /**
     * The Handler is created on the thread that handles the tap, and the posted Runnable clears
     * the lock 500 ms later; any tap in between returns early.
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
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides in from the right and pushes out to the left, closing does the reverse,
        // and other transitions use the default.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Darkens the icon with translucent black while it is pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ImageView) v).setColorFilter(0xFF11A687, PorterDuff.Mode.SRC_IN);
        }
        // Returning false lets the event go on to the click listener, so the tap still opens the
        // menu.
        return false;
    }
}
