// Robolectric shadows of the native methods of com.evrinex.ak: each forwards to KalpanaStandIn,
// the plain stand-in for the native engine libKalpanaUI. Registered in
// src/test/resources/robolectric.properties (shadows=).
package com.evrinex.ak;

import com.evrinex.ak.KalpanaStandIn.Img;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class KalpanaShadows {
    private KalpanaShadows() { }

    @Implements(className = "com.evrinex.ak.PList", isInAndroidSdk = false)
    public static class PListShadow {
        @Implementation
        protected static void ref(long cpp) { KalpanaStandIn.ref(cpp); }

        @Implementation
        protected static void unref(long cpp) { KalpanaStandIn.unref(cpp); }

        @Implementation
        protected static long createBool(boolean b) { return KalpanaStandIn.createNode(KalpanaStandIn.BOOL, b); }

        @Implementation
        protected static long createDouble(double d) { return KalpanaStandIn.createNode(KalpanaStandIn.DOUBLE, d); }

        @Implementation
        protected static long createString(String s) { return KalpanaStandIn.createNode(KalpanaStandIn.STRING, s); }

        @Implementation
        protected static long createArray(int size) {
            return KalpanaStandIn.createNode(KalpanaStandIn.ARRAY, new ArrayList<Long>(size));
        }

        @Implementation
        protected static long createDict() {
            return KalpanaStandIn.createNode(KalpanaStandIn.DICT, new TreeMap<String, Long>());
        }

        @Implementation
        protected static void addArrayItem(long dst, long src) { KalpanaStandIn.addArrayItem(dst, src); }

        @Implementation
        protected static void addDictItem(long dst, String key, long src) {
            KalpanaStandIn.addDictItem(dst, key, src);
        }

        @Implementation
        protected static int getType(long cpp) { return KalpanaStandIn.node(cpp).type; }

        @Implementation
        protected static boolean getBoolValue(long cpp) { return (Boolean) KalpanaStandIn.node(cpp).value; }

        @Implementation
        protected static double getDoubleValue(long cpp) { return (Double) KalpanaStandIn.node(cpp).value; }

        @Implementation
        protected static String getStringValue(long cpp) { return (String) KalpanaStandIn.node(cpp).value; }

        @Implementation
        protected static int getArraySize(long cpp) { return items(cpp).size(); }

        @Implementation
        protected static long getArrayValue(long cpp, int index) { return items(cpp).get(index); }

        @Implementation
        protected static String getDictFirstKey(long cpp) { return KalpanaStandIn.dictKeyAfter(cpp, null); }

        @Implementation
        protected static String getDictNextKey(long cpp, String key) { return KalpanaStandIn.dictKeyAfter(cpp, key); }

        @Implementation
        @SuppressWarnings("unchecked")
        protected static long getDictValue(long cpp, String key) {
            Long h = ((Map<String, Long>) KalpanaStandIn.node(cpp).value).get(key);
            return h == null ? 0 : h;
        }

        @SuppressWarnings("unchecked")
        private static List<Long> items(long cpp) { return (List<Long>) KalpanaStandIn.node(cpp).value; }
    }

    @Implements(className = "com.evrinex.ak.DynamicDispatch", isInAndroidSdk = false)
    public static class DynamicDispatchShadow {
        @Implementation
        public static void registerFunction(String symbol, Object target, String selector) {
            KalpanaStandIn.register(symbol, target, selector);
        }

        @Implementation
        public static void unregisterFunction(String symbol) { KalpanaStandIn.unregister(symbol); }
    }

    @Implements(className = "com.evrinex.ak.DynamicDispatch$Call", isInAndroidSdk = false)
    public static class CallShadow {
        @Implementation
        protected static long createData(Application app, String symbol) { return KalpanaStandIn.createCall(symbol); }

        @Implementation
        protected static void addArg(long data, long arg) { KalpanaStandIn.addArg(data, arg); }

        @Implementation
        protected static long makeCall(long data) { return KalpanaStandIn.makeCall(data); }
    }

    @Implements(className = "com.evrinex.ak.Application", isInAndroidSdk = false)
    public static class ApplicationShadow {
        @RealObject
        private Application realApp;

        @Implementation
        protected long createApp(String resourcePath, String tmpPath, String prefsPath, long parameters) {
            return KalpanaStandIn.createApp(realApp, resourcePath, tmpPath, prefsPath, parameters);
        }

        @Implementation
        protected void checkApp() { KalpanaStandIn.checkApp(realApp.getInternalApp()); }
    }

    @Implements(className = "com.evrinex.ak.PBuffer", isInAndroidSdk = false)
    public static class PBufferShadow {
        @Implementation
        protected long createCpp(Application app) { return KalpanaStandIn.add("pbuffer"); }
    }

    @Implements(className = "com.evrinex.ak.Context", isInAndroidSdk = false)
    public static class ContextShadow {
        @Implementation
        protected static long createCpp(int mode) { return KalpanaStandIn.createContext(mode); }

        @Implementation
        protected static void destroyCpp(long cpp) { KalpanaStandIn.destroyContext(cpp); }
    }

    @Implements(className = "com.evrinex.ak.Timer", isInAndroidSdk = false)
    public static class TimerShadow {
        @RealObject
        private Object realTimer;

        @Implementation
        protected void onTimeout() {
            KalpanaStandIn.timeout((Long) KalpanaStandIn.callJava(Timer.class, realTimer, "getCpp"));
        }
    }

    @Implements(className = "com.evrinex.ak.MainRenderer", isInAndroidSdk = false)
    public static class MainRendererShadow {
        @Implementation
        protected long createCpp(Application app) { return KalpanaStandIn.add("renderer"); }

        @Implementation
        protected void destroyCpp(long cpp) { KalpanaStandIn.unref(cpp); }

        @Implementation
        protected void render(long cpp) { }  // nothing is drawn on screen

        @Implementation
        protected void resize(long cpp, int width, int height) { KalpanaStandIn.resize(width, height); }
    }

    @Implements(className = "com.evrinex.ak.Property", isInAndroidSdk = false)
    public static class PropertyShadow {
        @RealObject
        private Property realProperty;

        @Implementation
        protected long createBridge(long cppPty) { return KalpanaStandIn.createPropBridge(cppPty, realProperty); }

        @Implementation
        protected String name(long cpp) { return KalpanaStandIn.bridgedProp(cpp).name; }

        @Implementation
        protected String basename(long cpp) { return KalpanaStandIn.bridgedProp(cpp).basename(); }

        @Implementation
        protected boolean setDouble(long cpp, double val, int mod) {
            return KalpanaStandIn.setProp(cpp, KalpanaStandIn.DOUBLE_PROP, val, mod);
        }

        @Implementation
        protected double doubleValue(long cpp) {
            return (Double) KalpanaStandIn.propValue(cpp, KalpanaStandIn.DOUBLE_PROP);
        }

        @Implementation
        protected double doubleValueMin(long cpp) { return KalpanaStandIn.bridgedProp(cpp).min; }

        @Implementation
        protected double doubleValueMax(long cpp) { return KalpanaStandIn.bridgedProp(cpp).max; }

        @Implementation
        protected boolean setBool(long cpp, boolean val, int mod) {
            return KalpanaStandIn.setProp(cpp, KalpanaStandIn.BOOL_PROP, val, mod);
        }

        @Implementation
        protected boolean boolValue(long cpp) {
            return (Boolean) KalpanaStandIn.propValue(cpp, KalpanaStandIn.BOOL_PROP);
        }

        @Implementation
        protected boolean setEnum(long cpp, int val, int mod) {
            return KalpanaStandIn.setProp(cpp, KalpanaStandIn.ENUM_PROP, val, mod);
        }

        @Implementation
        protected int enumValue(long cpp) {
            return (Integer) KalpanaStandIn.propValue(cpp, KalpanaStandIn.ENUM_PROP);
        }

        @Implementation
        protected boolean setString(long cpp, String val, int mod) {
            return KalpanaStandIn.setProp(cpp, KalpanaStandIn.STRING_PROP, val, mod);
        }

        @Implementation
        protected String stringValue(long cpp) {
            return (String) KalpanaStandIn.propValue(cpp, KalpanaStandIn.STRING_PROP);
        }

        @Implementation
        protected boolean setColor(long cpp, int packedColor, int mod) {
            return KalpanaStandIn.setProp(cpp, KalpanaStandIn.COLOR_PROP, packedColor, mod);
        }

        @Implementation
        protected int colorValue(long cpp) {
            return (Integer) KalpanaStandIn.propValue(cpp, KalpanaStandIn.COLOR_PROP);
        }

        @Implementation
        protected static long getSessionPropArray() { return KalpanaStandIn.sessionPropArray(); }

        @Implementation
        protected static long getCurrentPropArray() { return KalpanaStandIn.currentPropArray(); }

        @Implementation
        protected static void deletePropArray(long data) { KalpanaStandIn.unref(data); }

        @Implementation
        protected static int getPropArraySize(long data) { return KalpanaStandIn.propArray(data).size(); }

        @Implementation
        protected static long getPropArrayItem(long data, int index) {
            return KalpanaStandIn.propArray(data).get(index).handle;
        }
    }

    @Implements(className = "com.evrinex.ak.Property$Destructor", isInAndroidSdk = false)
    public static class PropertyDestructorShadow {
        @Implementation
        protected void destroy(long cpp) { KalpanaStandIn.unref(cpp); }
    }

    @Implements(className = "com.evrinex.ak.Progress", isInAndroidSdk = false)
    public static class ProgressShadow {
        @RealObject
        private Progress realProgress;

        @Implementation
        protected long createBridge(long cppProgress, boolean wantsWriteAccess) {
            return KalpanaStandIn.createProgressBridge(cppProgress, realProgress);
        }

        @Implementation
        protected double get(long cpp) { return KalpanaStandIn.progress(cpp).value; }

        @Implementation
        protected void set(long cpp, double val) { KalpanaStandIn.setProgress(KalpanaStandIn.progress(cpp), val); }

        @Implementation
        protected void cancel(long cpp) { KalpanaStandIn.progress(cpp).cancelled = true; }

        @Implementation
        protected boolean wasCancelled(long cpp) { return KalpanaStandIn.progress(cpp).cancelled; }
    }

    @Implements(className = "com.evrinex.ak.Progress$Destructor", isInAndroidSdk = false)
    public static class ProgressDestructorShadow {
        @Implementation
        protected void destroy(long cpp) { KalpanaStandIn.unref(cpp); }
    }

    @Implements(className = "com.evrinex.ak.AsyncOperation", isInAndroidSdk = false)
    public static class AsyncOperationShadow {
        @RealObject
        private AsyncOperation realOperation;

        @Implementation
        protected long createBridge(long cpp) { return KalpanaStandIn.createOperationBridge(cpp, realOperation); }

        @Implementation
        protected void startOp(long cpp) { KalpanaStandIn.startOperation(cpp); }

        @Implementation
        protected void cancelOpAndFinalizeSync(long cpp) { KalpanaStandIn.cancelOperationSync(cpp); }

        @Implementation
        protected long getInternalProgress(long cpp) { return KalpanaStandIn.operation(cpp).progress.handle; }

        @Implementation
        protected long finishOp(long cpp) { return KalpanaStandIn.toHandle(KalpanaStandIn.finishOperation(cpp)); }
    }

    @Implements(className = "com.evrinex.ak.AsyncOperation$Destructor", isInAndroidSdk = false)
    public static class AsyncOperationDestructorShadow {
        @Implementation
        protected void destroy(long cpp) { KalpanaStandIn.unref(cpp); }
    }

    @Implements(className = "com.evrinex.ak.Image", isInAndroidSdk = false)
    public static class ImageShadow {
        @Implementation
        protected static long allocateImg(int width, int height) { return KalpanaStandIn.add(new Img(width, height)); }

        @Implementation
        protected void readRow(long cpp, int row, int[] pixels) {
            Img img = KalpanaStandIn.image(cpp);
            System.arraycopy(img.pixels, row * img.width, pixels, 0, img.width);
        }

        @Implementation
        protected void writeRow(long cpp, int row, int[] pixels) {
            Img img = KalpanaStandIn.image(cpp);
            System.arraycopy(pixels, 0, img.pixels, row * img.width, img.width);
        }

        @Implementation
        protected int getWidth(long cpp) { return KalpanaStandIn.image(cpp).width; }

        @Implementation
        protected int getHeight(long cpp) { return KalpanaStandIn.image(cpp).height; }

        @Implementation
        protected static long setImg(long cpp) {
            KalpanaStandIn.ref(cpp);
            return cpp;
        }
    }

    @Implements(className = "com.evrinex.ak.Image$Destructor", isInAndroidSdk = false)
    public static class ImageDestructorShadow {
        @Implementation
        protected void destroy(long cpp) { KalpanaStandIn.unref(cpp); }
    }

    @Implements(className = "com.evrinex.ak.TemporaryObjects", isInAndroidSdk = false)
    public static class TemporaryObjectsShadow {
        @Implementation
        protected static String createImage(long cppImage) { return KalpanaStandIn.createKey(cppImage); }

        @Implementation
        protected static long getInternalImage(String key) { return KalpanaStandIn.keyed(key); }

        @Implementation
        protected static long getInternalAsyncOperation(String key) { return KalpanaStandIn.keyed(key); }

        @Implementation
        protected static void releaseKey(String key) { KalpanaStandIn.releaseKey(key); }
    }

    @Implements(className = "com.evrinex.ak.TranslateEvent", isInAndroidSdk = false)
    public static class TranslateEventShadow {
        @Implementation
        protected long create(Application app) { return KalpanaStandIn.add(new KalpanaStandIn.TouchState()); }

        @Implementation
        protected void startTouchEvent(long cpp, int phase, int count, int actionIndex) {
            KalpanaStandIn.touchStart(cpp, phase, count);
        }

        /**
         * The history size is dropped; each historical sample is handed to KalpanaStandIn.move one
         * at a time.
         */
        @Implementation
        protected void startHistoricalTouchData(long cpp, int count, int historySize) { }

        @Implementation
        protected void historicalTouchData(long cpp, int id, float x, float y, int viewHeight, double timestamp) {
            KalpanaStandIn.move(id, x, y, false);
        }

        @Implementation
        protected void pointerData(long cpp, int position, int id, float x, float y,
                int viewHeight, double timestamp) {
            KalpanaStandIn.touchPoint(cpp, id, x, y);
        }

        @Implementation
        protected void createPenEvent(long cpp, int action, float x, float y, int viewHeight, float pressure,
                boolean eraser, double timestamp) {
            KalpanaStandIn.pen(action, x, y, eraser);
        }

        @Implementation
        protected void startHistoricalPenData(long cpp, int historySize) { }

        @Implementation
        protected void historicalPenData(long cpp, float x, float y,
                int viewHeight, float pressure, double timestamp) {
            KalpanaStandIn.move(KalpanaStandIn.PEN, x, y, false);
        }

        @Implementation
        protected void terminatePenInteraction(long cpp) { KalpanaStandIn.endStroke(); }
    }
}
