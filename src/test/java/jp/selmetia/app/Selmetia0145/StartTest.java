/*
 * Checks under Robolectric which screen the app opens with and without stored settings, and that
 * the menu lists its entries and switches to the chosen one, saving a screenshot of the first
 * screen.
 */
package jp.selmetia.app.Selmetia0145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import jp.selmetia.app.Selmetia0145.Child.MaternityFragment;
import jp.selmetia.app.Selmetia0145.Config.ConfigAreaFragment;
import jp.selmetia.app.Selmetia0145.Config.ConfigAttributeFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** The README's start command: shows the first screen and saves it as target/start.png. */
    @Test
    public void newInstallStartsWithTheAreaScreen() throws Exception {
        MainActivity activity = Screens.launch();

        assertTrue(Screens.main(activity) instanceof ConfigAreaFragment);
        assertEquals("地域の設定", Screens.text(Screens.main(activity), R.id.title_label));

        View root = activity.getWindow().getDecorView();
        // Sized to the decor view, so the picture covers the whole window as laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist
        // or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void storedSettingsStartWithTheMenusFirstScreen() {
        Screens.setUp();
        MainActivity activity = Screens.launch();

        assertTrue(Screens.main(activity) instanceof MaternityFragment);
        // With settings stored, the start code is 2/maternity, the first entry of the menu.
        assertEquals("2/maternity", activity.viewCode);
        assertEquals("マタニティメモ", Screens.text(Screens.main(activity), R.id.title_label));
    }

    @Test
    public void theMenuListsItsNamesAndShowsTheChosenScreen() {
        Screens.setUp();
        MainActivity activity = Screens.launch();
        Screens.click(Screens.main(activity), R.id.menu_button);

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The activity stays locked while the menu is open and unlocks once an item is chosen.
        assertTrue(activity.locked);
        ListView items = menu.getListView();
        String[] names = {"マタニティメモ", "予防接種", "子どもの登録", "地域の設定", "属性の設定", "カテゴリの設定"};
        assertEquals(names.length, items.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], items.getAdapter().getItem(i));
        }

        // Item 4 is the attribute settings entry in the list above.
        shadowOf(menu).clickOnItem(4);
        Screens.idle();
        assertTrue(Screens.main(activity) instanceof ConfigAttributeFragment);
        assertEquals("属性の設定", Screens.text(Screens.main(activity), R.id.title_label));
        assertFalse(menu.isShowing());
        assertFalse(activity.locked);
    }
}
