/*
 * Builds a detail screen that is opened as a modal. It has a toolbar with a back button, a subject
 * label and a detail label, all scaled by display width / 320. The title is the menu name of the
 * viewCode argument, and both labels take their text from texts(), which subclasses override to
 * read other arguments. The back button removes the fragment through the activity with a closing
 * transition. The arguments must hold viewCode and the key that texts reads.
 */
package jp.selmetia.app.Selmetia0145.Child;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.selmetia.app.Selmetia0145.MainActivity;
import jp.selmetia.app.Selmetia0145.R;

/**
 * Shows the maternity dictionary's subject and detail (arguments maternity, pushed, viewCode)
 * with a back button. VaccineDetailFragment and VaccineScheduleFragment show their own texts on
 * the same screen.
 */
public class MaternityDetailFragment extends Fragment {

    /**
     * Protected so that subclasses' texts() can reach the files directory and periodName through
     * the activity; it is set in onAttach.
     */
    protected MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        float factor = (float) mainActivity.getDisplaySize().x / 320f;

        FrameLayout toolbar = (FrameLayout) rootView.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        TextView subjectLabel = (TextView) rootView.findViewById(R.id.subject_label);
        subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize() * factor);
        TextView detailLabel = (TextView) rootView.findViewById(R.id.detail_label);
        detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailLabel.getTextSize() * factor);

        // Back arrow: the right arrow turned around and tinted
        Button backButton = (Button) rootView.findViewById(R.id.back_button);
        // The arrow is built from the right_arrow drawable rather than a separate left-arrow
        // image.
        Bitmap bitmapOrg = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        // Rotating by 180 degrees turns the right arrow into a left arrow; filtering is on, which
        // smooths the copy.
        matrix.postRotate(180);
        Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
                matrix, true);
        // SRC_IN keeps the arrow's alpha and replaces its color with the theme green used on the
        // other screens' menu buttons.
        new Canvas(bitmap).drawColor(0xFF11A687, PorterDuff.Mode.SRC_IN);
        BitmapDrawable backImage = new BitmapDrawable(mainActivity.getResources(), bitmap);
        // setCompoundDrawables uses only the bounds set here: a bitmap 60 pixels wide with factor
        // 2 is drawn 40 pixels wide.
        backImage.setBounds(0, 0, (int) (bitmap.getWidth() * factor / 3), (int) (bitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(backImage, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0,
                (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeModal uses TRANSIT_FRAGMENT_CLOSE, so onCreateAnimation slides this screen
                // out to the right.
                mainActivity.removeModal(MaternityDetailFragment.this);
            }
        });

        // If viewCode is not in the menu, menuName returns null and the title shows empty.
        titleLabel.setText(mainActivity.menuName(getArguments().getString("viewCode")));

        // texts must return at least two entries: the subject first, then the detail.
        String[] texts = texts(getArguments());
        subjectLabel.setText(texts[0]);
        detailLabel.setText(texts[1]);
        return rootView;
    }

    /**
     * The heading and the text below it.
     */
    protected String[] texts(Bundle args) {
        // The opening screen must put a HashMap under maternity with subject and detail strings;
        // without it this throws NullPointerException.
        HashMap<String, Object> maternity = (HashMap<String, Object>) args.getSerializable("maternity");
        return new String[] {(String) maternity.get("subject"), (String) maternity.get("detail")};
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
}
