package jp.selmetia.app.Selmetia0145.Util;

import android.content.Context;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.OutputStream;

/**
 * Writes an object (maps, lists, strings, numbers, booleans, dates) as an XML property list into
 * the context's files directory.
 */
public class PlistWriter {

    /**
     * Returns false when the object can't be converted or the file can't be written.
     */
    public boolean write(Context context, Object object, String name) {
        try {
            NSObject plist = NSObject.fromJavaObject(object);
            OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                PropertyListParser.saveAsXML(plist, stream);
            } finally {
                stream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
