package jp.selmetia.app.Selmetia0145.Config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Category setting (Config/category) on the area screen: one check box per category, saved as
 * the preference category in the form "category=1,3".
 */
public class ConfigCategoryFragment extends ConfigAreaFragment {

    private ArrayList<Object> categoryArray;
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    @Override
    protected String leadKey() {
        return "categoryLead";
    }

    // The last step of the first-time setup goes on to the menu's first screen.
    @Override
    protected String nextCode() {
        return mainActivity.firstMenuCode();
    }

    @Override
    protected void addValues(LinearLayout attributesView,
                             SharedPreferences preferences,
                             ArrayList<Object> categoryArray) {
        this.categoryArray = categoryArray;
        List<String> stored = Arrays.asList(preferences.getString("category", "")
                .replaceFirst("^category=", "").split(","));
        for (int i = 0; i < categoryArray.size(); i++) {
            HashMap<String, String> category = (HashMap<String, String>) categoryArray.get(i);
            CheckBox checkBox = new CheckBox(mainActivity);
            checkBox.setText(category.get("name"));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * factor);
            checkBox.setChecked(stored.contains(category.get("categoryID")));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (15 * factor), 0, (int) (15 * factor), 0);
            attributesView.addView(checkBox, params);
            checkBoxes.add(checkBox);
        }
    }

    /**
     * Stores the checked categories' IDs in list order when they differ from the stored ones,
     * and registers again. Without the category data file the stored categories stay.
     */
    @Override
    protected void save() {
        if (categoryArray == null) {
            return;
        }
        String category = "";
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                category += (category.equals("") ? "" : ",") + ((HashMap<String, String>)
                        categoryArray.get(i)).get("categoryID");
            }
        }
        category = "category=" + category;
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mainActivity);
        if (!preferences.getString("category", "").equals(category)) {
            preferences.edit().putString("category", category).commit();
            mainActivity.updateRegistration();
        }
    }
}
