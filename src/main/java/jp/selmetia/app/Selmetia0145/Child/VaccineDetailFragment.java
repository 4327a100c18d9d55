package jp.selmetia.app.Selmetia0145.Child;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Shows a vaccine's name and detail (arguments vaccine, pushed, viewCode) with a back button.
 */
public class VaccineDetailFragment extends MaternityDetailFragment {

    @Override
    protected String[] texts(Bundle args) {
        HashMap<String, Object> vaccine = (HashMap<String, Object>) args.getSerializable("vaccine");
        return new String[] {(String) vaccine.get("vaccine"), (String) vaccine.get("detail")};
    }
}
