package jp.selmetia.app.Selmetia0145;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import jp.selmetia.app.Selmetia0145.Config.ConfigAreaFragment;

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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
