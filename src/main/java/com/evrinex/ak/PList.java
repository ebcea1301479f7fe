/*
 * Converts values between native property list handles and Java objects in both directions,
 * recursing through nested containers. asObject maps the native type codes 0 to 4 to Boolean,
 * Double, String, Vector and TreeMap. asCpp builds native values from those same Java types.
 */
package com.evrinex.ak;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

class PList {
    public static Object asObject(long cpp) {
        int type = getType(cpp);
        Object o;

        switch (type) {
        case 0: // bool
            o = new Boolean(getBoolValue(cpp));
            break;

        case 1: // double
            o = new Double(getDoubleValue(cpp));
            break;

        case 2: // string
            o = new String(getStringValue(cpp));
            break;

        case 3: // array
            {
                int size = getArraySize(cpp);
                Vector<Object> v = new Vector<Object>(size);
                for (int i = 0; i < size; ++i) {
                    long cpp2 = getArrayValue(cpp, i);
                    v.add(asObject(cpp2));
                }
                o = v;
            }
            break;

        case 4: // dict
            {
                TreeMap<String,Object> m = new TreeMap<String,Object>();
                // Keys are walked by asking for the key after the previous one until null comes
                // back. Storing them in a TreeMap orders them by string comparison, whatever the
                // native order was.
                for (String s = getDictFirstKey(cpp); s != null; s = getDictNextKey(cpp, s)) {
                    long cpp2 = getDictValue(cpp, s);
                    m.put(s, asObject(cpp2));
                }
                o = m;
            }
            break;

        // Any other type code throws IllegalArgumentException.
        default:
            throw new IllegalArgumentException();
        }
        return o;
    }

    public static long asCpp(Object obj) {
        long cpp;

        if (obj instanceof Boolean) {
            Boolean b = (Boolean)obj;
            cpp = createBool(b);
        }
        else if (obj instanceof Number) {
            // Every Number subclass becomes a double, so an Integer 3 comes back from asObject as
            // Double 3.0.
            Number n = (Number)obj;
            cpp = createDouble(n.doubleValue());
        }
        else if (obj instanceof String) {
            String s = (String)obj;
            cpp = createString(s);
        }
        else if (obj instanceof Vector) {
            // Only Vector and TreeMap are accepted as containers. Other List or Map classes, and
            // null anywhere in the tree, fall through to IllegalArgumentException.
            Vector v = (Vector)obj;
            int size = v.size();
            cpp = createArray(size);

            for (Object obj2 : v) {
                long cpp2 = asCpp(obj2);
                addArrayItem(cpp, cpp2);
                // Each child handle is passed to unref once it has been added. The handle returned
                // from the top level is not, so releasing it is left to the caller.
                unref(cpp2);
            }
        }
        else if (obj instanceof TreeMap) {
            TreeMap<String,Object> m = (TreeMap<String,Object>)obj;
            cpp = createDict();

            for (Map.Entry<String,Object> entry : m.entrySet()) {
                String key = entry.getKey();
                Object obj2 = entry.getValue();
                long cpp2 = asCpp(obj2);
                addDictItem(cpp, key, cpp2);
                unref(cpp2);
            }
        }
        else {
            throw new IllegalArgumentException();
        }
        return cpp;
    }

    public static native void ref(long cpp);
    public static native void unref(long cpp);

    private static native long createBool(boolean b);
    private static native long createDouble(double d);
    private static native long createString(String s);

    private static native long createArray(int size);
    private static native long createDict();

    private static native void addArrayItem(long dst, long src);
    private static native void addDictItem(long dst, String key, long src);

    private static native int getType(long cpp);

    private static native boolean getBoolValue(long cpp);
    private static native double getDoubleValue(long cpp);
    private static native String getStringValue(long cpp);

    private static native int getArraySize(long cpp);
    private static native long getArrayValue(long cpp, int index);

    private static native String getDictFirstKey(long cpp);
    private static native String getDictNextKey(long cpp, String key);
    private static native long getDictValue(long cpp, String key);
}
