package jp.selmetia.app.Selmetia0145.Util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a property list: a dict becomes a HashMap and an array an ArrayList, nested ones too;
 * strings, numbers, booleans and dates come as dd-plist gives them.
 */
public class PlistParser {

    /**
     * Returns the parsed object, or null when the stream holds no property list. The stream is
     * closed in either case.
     */
    public Object parse(InputStream stream) {
        try {
            return convert(PropertyListParser.parse(stream));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    private Object convert(NSObject object) {
        if (object instanceof NSDictionary) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(convert(item));
            }
            return list;
        }
        return object.toJavaObject();
    }
}
