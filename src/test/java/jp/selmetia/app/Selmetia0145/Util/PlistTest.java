/*
 * Round-trips a map holding a string, an integer, a boolean, a date and nested lists through
 * PlistWriter and PlistParser, and checks that the parser returns null for bytes that are not a
 * plist.
 */
package jp.selmetia.app.Selmetia0145.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlistTest {

    @Test
    public void writeThenParseKeepsEveryKind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, Object> inner = new HashMap<String, Object>();
        inner.put("memo", "メモ");
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("name", "はなこ");
        dict.put("sex", 2);
        dict.put("done", true);
        // Dates keep whole seconds.
        dict.put("birthday", new Date(1500000000000L));
        // The list nests another list holding a map, so arrays and dictionaries are checked inside
        // each other.
        dict.put("list", new ArrayList<Object>(Arrays.asList("a", new ArrayList<Object>(Arrays.asList(inner)))));

        assertTrue(new PlistWriter().write(context, dict, "test.plist"));
        // The writer stores the file under the app's files directory, where it is read back.
        Object read = new PlistParser().parse(new FileInputStream(context.getFilesDir() + "/test.plist"));

        assertTrue(read instanceof HashMap);
        assertTrue(((HashMap<?, ?>) read).get("list") instanceof ArrayList);
        assertTrue(((ArrayList<?>) ((HashMap<?, ?>) read).get("list")).get(1) instanceof ArrayList);
        // Map equality compares values with equals, so sex must come back as an Integer and done
        // as a Boolean, not as another number or a string.
        assertEquals(dict, read);
    }

    @Test
    public void parseGivesNullForAStreamThatIsNoPlist() {
        // A stream that is not a plist yields null rather than an exception.
        assertNull(new PlistParser().parse(new ByteArrayInputStream("no plist".getBytes())));
    }
}
