/*
 * Wraps a native property through a bridge handle. Typed getters and setters pass straight to
 * native methods, setters carry a modification kind, and native code reports changes back through
 * sendNotification to one optional listener. create registers a destructor with the Application,
 * so the bridge is freed after the wrapper is collected. The static getters wrap every item of a
 * native property array into a map keyed by name.
 */
package com.evrinex.ak;

import java.util.Map;
import java.util.TreeMap;

public class Property {
    /**
     * The ordinals 0 to 3 are what the setters send to native code and what sendNotification
     * decodes, so reordering the constants changes both.
     */
    public enum ModType {
        ModBegin,
        Modifying,
        ModEnd,
        ModAtomic
    }

    public interface INotification {
        void onModifying(Property prop, Property.ModType modType);
    }

    public static Property create(long cppPty) {
        Property p = new Property(cppPty);
        IDestructible d = new Destructor(p.m_cpp);
        Application.getInstance().addDestructor(p, d);
        return p;
    }

    public String name() { return name(m_cpp); }
    public String basename() { return basename(m_cpp); }

    /**
     * The one-argument setters send ModAtomic, ordinal 3. The boolean each setter returns comes
     * from native code.
     */
    public boolean setDouble(double val) { return setDouble(m_cpp, val, ModType.ModAtomic.ordinal()); }
    public boolean setDouble(double val, ModType modType) { return setDouble(m_cpp, val, modType.ordinal()); }
    public double doubleValue() { return doubleValue(m_cpp); }
    public double doubleValueMin() { return doubleValueMin(m_cpp); }
    public double doubleValueMax() { return doubleValueMax(m_cpp); }

    public boolean setBool(boolean val) { return setBool(m_cpp, val, ModType.ModAtomic.ordinal()); }
    public boolean setBool(boolean val, ModType modType) { return setBool(m_cpp, val, modType.ordinal()); }
    public boolean boolValue() { return boolValue(m_cpp); }

    public boolean setEnum(int val) { return setEnum(m_cpp, val, ModType.ModAtomic.ordinal()); }
    public boolean setEnum(int val, ModType modType) { return setEnum(m_cpp, val, modType.ordinal()); }
    public int enumValue() { return enumValue(m_cpp); }

    public boolean setString(String val) { return setString(m_cpp, val, ModType.ModAtomic.ordinal()); }
    public boolean setString(String val, ModType modType) { return setString(m_cpp, val, modType.ordinal()); }
    public String stringValue() { return stringValue(m_cpp); }

    public boolean setColor(int packedColor) { return setColor(m_cpp, packedColor, ModType.ModAtomic.ordinal()); }
    public boolean setColor(int packedColor, ModType modType) { return setColor(m_cpp, packedColor, modType.ordinal()); }
    public int colorValue() { return colorValue(m_cpp); }

    /**
     * Only one listener is kept: setting another replaces it, and with none set sendNotification
     * does nothing.
     */
    public void setNotification(Property.INotification n) {
        m_notification = n;
    }

    public void clearNotification() {
        m_notification = null;
    }

    /**
     * Each call returns a new map holding new wrappers, each with its own bridge and registered
     * destructor.
     */
    public static Map<String, Property> getSessionProperties() {
        long cpp = getSessionPropArray();
        return getProperties(cpp);
    }

    public static Map<String, Property> getCurrentProperties() {
        long cpp = getCurrentPropArray();
        return getProperties(cpp);
    }

    /**
     * Each item is wrapped with its own bridge before the array is deleted. When items share a
     * name, the map keeps only the last one put.
     */
    private static Map<String,Property> getProperties(long data) {
        TreeMap<String,Property> props = new TreeMap<String,Property>();
        int size = getPropArraySize(data);
        for (int i = 0; i < size; ++i) {
            long cpp = getPropArrayItem(data, i);
            Property p = Property.create(cpp);
            props.put(p.name(), p);
        }
        deletePropArray(data);
        return props;
    }

    // called from native
    private void sendNotification(int modIndex) {
        // Runs synchronously on whatever thread native code calls from, unlike Progress, which
        // posts to the handler.
        if (m_notification != null) {
            // A modIndex outside 0 to 3 is reported as Modifying; for example, 7 gives Modifying.
            ModType mod = ModType.Modifying;
            switch (modIndex) {
            case 0:
                mod = ModType.ModBegin;
                break;
            case 1:
                mod = ModType.Modifying;
                break;
            case 2:
                mod = ModType.ModEnd;
                break;
            case 3:
                mod = ModType.ModAtomic;
                break;
            default:
                break;
            }
            m_notification.onModifying(this, mod);
        }
    }

    private Property(long cppPty) {
        m_cpp = createBridge(cppPty);
    }

    /**
     * Holds only the handle, so the destructor registered in create does not keep the Property
     * reachable.
     */
    private static class Destructor implements IDestructible {
        public Destructor(long cpp) {
            m_cpp = cpp;
        }

        public void destroy() {
            destroy(m_cpp);
        }

        private native void destroy(long cpp);

        private long m_cpp;
    }

    private native long createBridge(long cppPty);

    private native String name(long cpp);
    private native String basename(long cpp);

    private native boolean setDouble(long cpp, double val, int mod);
    private native double doubleValue(long cpp);
    private native double doubleValueMin(long cpp);
    private native double doubleValueMax(long cpp);

    private native boolean setBool(long cpp, boolean val, int mod);
    private native boolean boolValue(long cpp);

    private native boolean setEnum(long cpp, int val, int mod);
    private native int enumValue(long cpp);

    private native boolean setString(long cpp, String val, int mod);
    private native String stringValue(long cpp);

    private native boolean setColor(long cpp, int packedColor, int mod);
    private native int colorValue(long cpp);

    private static native long getSessionPropArray();
    private static native long getCurrentPropArray();
    private static native void deletePropArray(long data);
    private static native int getPropArraySize(long data);
    private static native long getPropArrayItem(long data, int index);

    private INotification m_notification;
    private long m_cpp;
}
