// The plain stand-in for the native painting engine libKalpanaUI. The engine is not in this
// project and is not rebuilt: under Robolectric, the shadows in KalpanaShadows route every native
// method of com.evrinex.ak here. It keeps its state in memory, computed from what the app sends:
// counted handles for PList values and every other engine object, registered callbacks,
// properties, the document with its layers, strokes and undo, images, temporary keys and async
// operations. It draws nothing on screen; where pixels are asked for (thumbnails, exported PNGs)
// they are the background colour with each visible layer's strokes as plain lines at the layer's
// opacity, drawn with android.graphics: no brush dynamics, no SVG.
package com.evrinex.ak;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

final class KalpanaStandIn {
    private static final String TAG = "KalpanaStandIn";

    private KalpanaStandIn() { }

    // -------------------------------------------------------------------------
    // Handles: every engine object the Java side holds is a counted reference.
    //
    interface Owner {
        void release();     // drops what the object holds once its last reference goes
    }

    private static final class Entry {
        final Object obj;
        int refs = 1;

        Entry(Object obj) { this.obj = obj; }
    }

    private static final Map<Long, Entry> handles = new HashMap<>();
    private static long nextHandle = 1;

    static synchronized long add(Object obj) {
        long h = nextHandle++;
        handles.put(h, new Entry(obj));
        return h;
    }

    static synchronized Object get(long h) {
        Entry e = handles.get(h);
        if (e == null) {
            throw new IllegalArgumentException("no engine object with handle " + h);
        }
        return e.obj;
    }

    static synchronized void ref(long h) {
        if (h != 0) {
            handles.get(h).refs++;
        }
    }

    static synchronized void unref(long h) {
        Entry e = handles.get(h);
        if (e != null && --e.refs == 0) {
            handles.remove(h);
            if (e.obj instanceof Owner) {
                ((Owner) e.obj).release();
            }
        }
    }

    // -------------------------------------------------------------------------
    // PList values: type codes 0 bool, 1 double, 2 string, 3 array, 4 dict, as PList.asObject
    // reads them. Containers hold their own references to their items.
    //
    static final int BOOL = 0, DOUBLE = 1, STRING = 2, ARRAY = 3, DICT = 4;

    static final class Node implements Owner {
        final int type;
        final Object value;     // Boolean, Double, String, List<Long> or TreeMap<String, Long>

        Node(int type, Object value) {
            this.type = type;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        public void release() {
            if (type == ARRAY) {
                for (long item : (List<Long>) value) unref(item);
            } else if (type == DICT) {
                for (long item : ((Map<String, Long>) value).values()) unref(item);
            }
        }
    }

    static synchronized long createNode(int type, Object value) {
        return add(new Node(type, value));
    }

    static synchronized Node node(long h) {
        return (Node) get(h);
    }

    @SuppressWarnings("unchecked")
    static synchronized void addArrayItem(long dst, long src) {
        ref(src);
        ((List<Long>) node(dst).value).add(src);
    }

    @SuppressWarnings("unchecked")
    static synchronized void addDictItem(long dst, String key, long src) {
        ref(src);
        Long old = ((Map<String, Long>) node(dst).value).put(key, src);
        if (old != null) unref(old);
    }

    @SuppressWarnings("unchecked")
    static synchronized String dictKeyAfter(long h, String key) {
        TreeMap<String, Long> m = (TreeMap<String, Long>) node(h).value;
        if (key == null) return m.isEmpty() ? null : m.firstKey();
        return m.higherKey(key);
    }

    @SuppressWarnings("unchecked")
    static synchronized Object toJava(long h) {
        Node n = node(h);
        if (n.type == ARRAY) {
            Vector<Object> v = new Vector<>();
            for (long item : (List<Long>) n.value) v.add(toJava(item));
            return v;
        }
        if (n.type == DICT) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<String, Long> e : ((Map<String, Long>) n.value).entrySet()) {
                m.put(e.getKey(), toJava(e.getValue()));
            }
            return m;
        }
        return n.value;
    }

    static synchronized long toHandle(Object o) {
        if (o instanceof Boolean) return createNode(BOOL, o);
        if (o instanceof Number) return createNode(DOUBLE, ((Number) o).doubleValue());
        if (o instanceof String) return createNode(STRING, o);
        if (o instanceof List) {
            long h = createNode(ARRAY, new ArrayList<Long>());
            for (Object item : (List<?>) o) {
                long c = toHandle(item);
                addArrayItem(h, c);
                unref(c);
            }
            return h;
        }
        if (o instanceof Map) {
            long h = createNode(DICT, new TreeMap<String, Long>());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                long c = toHandle(e.getValue());
                addDictItem(h, (String) e.getKey(), c);
                unref(c);
            }
            return h;
        }
        throw new IllegalArgumentException("not a plist value: " + o);
    }

    // -------------------------------------------------------------------------
    // Calling back into Java, as the native side does through JNI.
    //
    static Object callJava(Class<?> cls, Object obj, String name, Object... args) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(cls.getName() + " has no method " + name);
    }

    // -------------------------------------------------------------------------
    // DynamicDispatch: symbols registered from Java go back up through DynamicDispatch.callUp;
    // every other symbol is an engine function.
    //
    private static final Map<String, Object[]> registered = new HashMap<>();

    private static final class CallData implements Owner {
        final String symbol;
        final List<Long> args = new ArrayList<>();

        CallData(String symbol) { this.symbol = symbol; }

        public void release() {
            for (long arg : args) unref(arg);
        }
    }

    static synchronized void register(String symbol, Object target, String selector) {
        registered.put(symbol, new Object[] { target, selector });
    }

    static synchronized void unregister(String symbol) {
        registered.remove(symbol);
    }

    static synchronized long createCall(String symbol) {
        return add(new CallData(symbol));
    }

    static synchronized void addArg(long data, long arg) {
        ref(arg);
        ((CallData) get(data)).args.add(arg);
    }

    static synchronized long makeCall(long data) {
        CallData call = (CallData) get(data);
        try {
            Object[] target = registered.get(call.symbol);
            if (target != null) {
                long[] args = new long[call.args.size()];
                for (int i = 0; i < args.length; i++) args[i] = call.args.get(i);
                return (Long) callJava(DynamicDispatch.class, null, "callUp", target[0], target[1], args);
            }
            Object[] args = new Object[call.args.size()];
            for (int i = 0; i < args.length; i++) args[i] = toJava(call.args.get(i));
            Object result = function(call.symbol, args);
            return result == null ? 0 : toHandle(result);
        } finally {
            unref(data);
        }
    }

    /** Tells the Java side through a registered symbol, if one is registered. */
    private static void callBack(String symbol) {
        Object[] target = registered.get(symbol);
        if (target != null) {
            unref((Long) callJava(DynamicDispatch.class, null, "callUp", target[0], target[1], new long[0]));
        }
    }

    // -------------------------------------------------------------------------
    // The application and its session.
    //
    private static Application app;
    private static long appHandle;
    private static String resourcePath, tmpPath, prefsPath;
    private static long parameters;

    static synchronized long createApp(Application javaApp, String resources, String tmp, String prefs,
            long params) {
        unref(parameters);
        unref(appHandle);
        ref(params);
        app = javaApp;
        resourcePath = resources;
        tmpPath = tmp;
        prefsPath = prefs;
        parameters = params;
        appHandle = add(javaApp);
        startSession();
        return appHandle;
    }

    static synchronized void checkApp(long h) {
        if (h == 0 || h != appHandle) {
            throw new IllegalStateException("libKalpanaUI stand-in: no app was created");
        }
    }

    private static void startSession() {
        sessionProps.clear();
        tools.clear();
        keys.clear();
        contextKeys.clear();
        contextDepth = 0;
        currentTool = prop(sessionProps, "ak.tools.currentTool", STRING_PROP, "Velocity");
        color = prop(sessionProps, "ak.color", COLOR_PROP, PALETTE[0]);
        prop(sessionProps, "ak.colorPalette.size", ENUM_PROP, PALETTE.length);
        for (int i = 0; i < PALETTE.length; i++) {
            prop(sessionProps, "ak.colorPalette." + i, COLOR_PROP, PALETTE[i]);
        }
        backgroundColor = prop(sessionProps, "ak.backgroundColor", COLOR_PROP, WHITE);
        maxLayers = prop(sessionProps, "ak.layerstack.maxNumLayers", ENUM_PROP, 6);
        stroke = null;
        picker = null;
        panX = panY = 0;
        setDocument(new Document(1.6), WHITE);
    }

    // -------------------------------------------------------------------------
    // Properties: session ones and each tool's own; Java holds bridges to them and is told of
    // every change through Property.sendNotification with the ModType it was set with.
    //
    static final int DOUBLE_PROP = 0, BOOL_PROP = 1, ENUM_PROP = 2, STRING_PROP = 3, COLOR_PROP = 4;
    private static final int MOD_ATOMIC = 3;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int[] PALETTE = {
        0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF, 0xFFE02020, 0xFFF08020,
        0xFFF0E020, 0xFF30B030, 0xFF20B0B0, 0xFF2050E0, 0xFF8030C0, 0xFF804020
    };

    static final class Prop {
        final String name;
        final int kind;
        final double min, max;
        final List<PropBridge> bridges = new ArrayList<>();
        final long handle;
        Object value;

        Prop(String name, int kind, Object value, double min, double max) {
            this.name = name;
            this.kind = kind;
            this.value = value;
            this.min = min;
            this.max = max;
            handle = add(this);     // the engine keeps this reference for good
        }

        String basename() { return name.substring(name.lastIndexOf('.') + 1); }
    }

    static final class PropBridge implements Owner {
        final Prop prop;
        final WeakReference<Object> java;

        PropBridge(Prop prop, Object java) {
            this.prop = prop;
            this.java = new WeakReference<>(java);
        }

        public void release() { prop.bridges.remove(this); }
    }

    private static final List<Prop> sessionProps = new ArrayList<>();
    private static final Map<String, List<Prop>> tools = new HashMap<>();
    private static Prop currentTool, color, backgroundColor, maxLayers;

    private static Prop prop(List<Prop> list, String name, int kind, Object value) {
        Prop p = new Prop(name, kind, value, 0, 0);
        list.add(p);
        return p;
    }

    private static List<Prop> toolProps(String tool) {
        List<Prop> props = tools.get(tool);
        if (props == null) {
            props = new ArrayList<>();
            props.add(new Prop("size", DOUBLE_PROP, isEraser(tool) ? 20.0 : 10.0, 0, 50));
            prop(props, "strokeType", STRING_PROP,
                    tool.equals("Pressure") ? "pressure" : isEraser(tool) ? "eraser" : "standard");
            prop(props, "ignoreTouch", BOOL_PROP, false);
            tools.put(tool, props);
        }
        return props;
    }

    private static boolean isEraser(String tool) { return tool.startsWith("Erase"); }

    private static Object toolValue(String name) {
        for (Prop p : toolProps((String) currentTool.value)) {
            if (p.name.equals(name)) return p.value;
        }
        return null;
    }

    private static Prop sessionProp(String name) {
        for (Prop p : sessionProps) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    static synchronized long sessionPropArray() {
        return add(new ArrayList<>(sessionProps));
    }

    static synchronized long currentPropArray() {
        return add(new ArrayList<>(toolProps((String) currentTool.value)));
    }

    @SuppressWarnings("unchecked")
    static synchronized List<Prop> propArray(long h) {
        return (List<Prop>) get(h);
    }

    static synchronized long createPropBridge(long prop, Object java) {
        PropBridge b = new PropBridge((Prop) get(prop), java);
        b.prop.bridges.add(b);
        return add(b);
    }

    static synchronized Prop bridgedProp(long bridge) {
        return ((PropBridge) get(bridge)).prop;
    }

    static synchronized Object propValue(long bridge, int kind) {
        Prop p = bridgedProp(bridge);
        if (p.kind == kind) return p.value;
        if (kind == DOUBLE_PROP) return 0.0;
        if (kind == BOOL_PROP) return false;
        return kind == STRING_PROP ? "" : 0;
    }

    static synchronized boolean setProp(long bridge, int kind, Object value, int mod) {
        Prop p = bridgedProp(bridge);
        if (p.kind != kind) return false;
        set(p, value, mod);
        return true;
    }

    private static void set(Prop p, Object value, int mod) {
        if (p.kind == DOUBLE_PROP) {
            value = Math.max(p.min, Math.min(p.max, (Double) value));
        }
        p.value = value;
        if (p == backgroundColor) {
            doc.modified = true;
        }
        for (PropBridge b : new ArrayList<>(p.bridges)) {
            Object java = b.java.get();
            if (java != null) callJava(Property.class, java, "sendNotification", mod);
        }
    }

    // -------------------------------------------------------------------------
    // Images (rows bottom-up, as Image.java reads and writes them) and temporary keys. Keys made
    // while a Context is open are released when the outermost Context is destroyed.
    //
    static final class Img {
        final int width, height;
        final int[] pixels;

        Img(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
        }
    }

    private static final Map<String, Long> keys = new HashMap<>();
    private static final List<String> contextKeys = new ArrayList<>();
    private static int contextDepth, keyCount;

    static synchronized Img image(long h) {
        return (Img) get(h);
    }

    static synchronized long imageFromBitmap(Bitmap b) {
        Img img = new Img(b.getWidth(), b.getHeight());
        for (int y = 0; y < img.height; y++) {
            b.getPixels(img.pixels, (img.height - 1 - y) * img.width, img.width, 0, y, img.width, 1);
        }
        return add(img);
    }

    static synchronized Bitmap bitmapFromImage(long h) {
        Img img = image(h);
        Bitmap b = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < img.height; y++) {
            b.setPixels(img.pixels, (img.height - 1 - y) * img.width, img.width, 0, y, img.width, 1);
        }
        return b;
    }

    static synchronized String createKey(long h) {
        ref(h);
        String key = "ak.temporary." + ++keyCount;
        keys.put(key, h);
        if (contextDepth > 0) contextKeys.add(key);
        return key;
    }

    static synchronized long keyed(String key) {
        Long h = keys.get(key);
        return h == null ? 0 : h;
    }

    static synchronized void releaseKey(String key) {
        Long h = keys.remove(key);
        if (h != null) unref(h);
    }

    private static String imageKey(Bitmap b) {
        long h = imageFromBitmap(b);
        String key = createKey(h);
        unref(h);
        return key;
    }

    static synchronized long createContext(int mode) {
        contextDepth++;
        return add(mode);
    }

    static synchronized void destroyContext(long h) {
        unref(h);
        if (contextDepth > 0 && --contextDepth == 0) {
            for (String key : contextKeys) releaseKey(key);
            contextKeys.clear();
        }
    }

    private static byte[] png(Bitmap b) {
        long h = imageFromBitmap(b);
        try {
            return (byte[]) callJava(Application.class, app, "createPNGData", h);
        } finally {
            unref(h);
        }
    }

    // -------------------------------------------------------------------------
    // The document: layers of strokes, background, underlay, undo and redo.
    //
    private static final float CANVAS_WIDTH = 1024;

    static final class Stroke {
        final int color;
        final float size;
        final boolean eraser;
        float[] xy = new float[16];
        int n;

        Stroke(int color, float size, boolean eraser) {
            this.color = color;
            this.size = size;
            this.eraser = eraser;
        }

        void add(float[] p) {
            if (n + 2 > xy.length) xy = Arrays.copyOf(xy, xy.length * 2);
            xy[n++] = p[0];
            xy[n++] = p[1];
        }

        void draw(Canvas c) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (eraser) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            if (n == 2) {
                c.drawPoint(xy[0], xy[1], paint);
                return;
            }
            Path path = new Path();
            path.moveTo(xy[0], xy[1]);
            for (int i = 2; i < n; i += 2) path.lineTo(xy[i], xy[i + 1]);
            c.drawPath(path, paint);
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(color);
            out.writeFloat(size);
            out.writeBoolean(eraser);
            out.writeInt(n);
            for (int i = 0; i < n; i++) out.writeFloat(xy[i]);
        }

        static Stroke read(DataInputStream in) throws IOException {
            Stroke s = new Stroke(in.readInt(), in.readFloat(), in.readBoolean());
            s.n = in.readInt();
            s.xy = new float[Math.max(2, s.n)];
            for (int i = 0; i < s.n; i++) s.xy[i] = in.readFloat();
            return s;
        }
    }

    private static int layerIds;

    static final class Layer {
        final int id = ++layerIds;
        String name;
        double opacity = 1;
        boolean visible = true;
        List<Stroke> strokes = new ArrayList<>();

        Layer(String name) { this.name = name; }

        /** The app's layer object: a value whose string names this layer. */
        public String toString() { return "Layer:" + id; }
    }

    private static final class Step {
        final Layer layer;
        final List<Stroke> before, after;

        Step(Layer layer, List<Stroke> before) {
            this.layer = layer;
            this.before = before;
            after = new ArrayList<>(layer.strokes);
        }
    }

    static final class Document {
        final double aspect;    // height over width
        final List<Layer> layers = new ArrayList<>();
        final ArrayDeque<Step> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
        String filename = "";
        boolean modified, backgroundVisible = true, underlayVisible = true;
        double underlayOpacity = 1;
        Bitmap underlay;
        Layer current;
        int layerNumber;

        Document(double aspect) { this.aspect = aspect; }

        Layer newLayer() {
            Layer l = new Layer("Layer " + ++layerNumber);
            layers.add(l);
            current = l;
            return l;
        }

        float width() { return CANVAS_WIDTH; }
        float height() { return (float) (CANVAS_WIDTH * aspect); }
    }

    private static Document doc;

    private static void setDocument(Document d, int background) {
        if (d.layers.isEmpty()) d.newLayer();
        stroke = null;
        doc = d;
        set(backgroundColor, background, MOD_ATOMIC);
        doc.modified = false;
        callBack("onDocumentUndoStatusChanged");
    }

    private static Layer layer(Object obj) {
        for (Layer l : doc.layers) {
            if (l.toString().equals(String.valueOf(obj))) return l;
        }
        return null;
    }

    private static void pushStep(Layer l, List<Stroke> before) {
        doc.undo.push(new Step(l, before));
        doc.redo.clear();
        doc.modified = true;
        callBack("onDocumentUndoStatusChanged");
    }

    private static void undoOrRedo(ArrayDeque<Step> from, ArrayDeque<Step> to, boolean undo) {
        if (from.isEmpty()) return;
        Step s = from.pop();
        s.layer.strokes = new ArrayList<>(undo ? s.before : s.after);
        to.push(s);
        doc.modified = true;
        callBack("onDocumentUndoStatusChanged");
    }

    private static Object addLayer() {
        if (doc.layers.size() >= (Integer) maxLayers.value) return null;
        doc.modified = true;
        return doc.newLayer().toString();
    }

    private static void deleteLayer(Layer l) {
        if (l == null || doc.layers.size() <= 1) return;
        int i = doc.layers.indexOf(l);
        doc.layers.remove(l);
        if (doc.current == l) doc.current = doc.layers.get(Math.max(0, i - 1));
        doc.undo.removeIf(s -> s.layer == l);
        doc.redo.removeIf(s -> s.layer == l);
        doc.modified = true;
        callBack("onDocumentUndoStatusChanged");
    }

    private static void moveLayer(Layer l, int index) {
        if (l == null) return;
        doc.layers.remove(l);
        doc.layers.add(Math.max(0, Math.min(doc.layers.size(), index)), l);
        doc.modified = true;
    }

    private static void clearLayer(Layer l) {
        if (l == null || l.strokes.isEmpty()) return;
        List<Stroke> before = l.strokes;
        l.strokes = new ArrayList<>();
        pushStep(l, before);
    }

    private static boolean save(String path, int thumbWidth, int thumbHeight) {
        try {
            byte[] thumb = png(render(thumbWidth, thumbHeight, null));
            byte[] underlay = doc.underlay == null ? new byte[0] : png(doc.underlay);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
                out.writeInt(MAGIC);
                out.writeInt(thumb.length);
                out.write(thumb);
                out.writeDouble(doc.aspect);
                out.writeInt((Integer) backgroundColor.value);
                out.writeBoolean(doc.backgroundVisible);
                out.writeDouble(doc.underlayOpacity);
                out.writeBoolean(doc.underlayVisible);
                out.writeInt(underlay.length);
                out.write(underlay);
                out.writeInt(doc.layers.size());
                out.writeInt(doc.layers.indexOf(doc.current));
                for (Layer l : doc.layers) {
                    out.writeUTF(l.name);
                    out.writeDouble(l.opacity);
                    out.writeBoolean(l.visible);
                    out.writeInt(l.strokes.size());
                    for (Stroke s : l.strokes) s.write(out);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot save " + path + ": " + e);
            return false;
        }
        doc.filename = path;
        doc.modified = false;
        return true;
    }

    private static boolean open(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != MAGIC) return false;
            in.readFully(new byte[in.readInt()]);
            Document d = new Document(in.readDouble());
            int background = in.readInt();
            d.backgroundVisible = in.readBoolean();
            d.underlayOpacity = in.readDouble();
            d.underlayVisible = in.readBoolean();
            byte[] underlay = new byte[in.readInt()];
            in.readFully(underlay);
            int count = in.readInt(), current = in.readInt();
            for (int i = 0; i < count; i++) {
                Layer l = d.newLayer();
                l.name = in.readUTF();
                l.opacity = in.readDouble();
                l.visible = in.readBoolean();
                for (int j = in.readInt(); j > 0; j--) l.strokes.add(Stroke.read(in));
            }
            d.current = d.layers.get(current);
            d.underlay = underlay.length > 0 ? BitmapFactory.decodeByteArray(underlay, 0, underlay.length) : null;
            d.filename = path;
            setDocument(d, background);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open " + path + ": " + e);
            return false;
        }
    }

    private static Vector<Double> thumbnailInfo(String path) {
        Vector<Double> info = new Vector<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() == MAGIC) {
                int length = in.readInt();
                if (length > 0) {
                    info.add(8.0);
                    info.add((double) length);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "no thumbnail in " + path + ": " + e);
        }
        return info;
    }

    // A document file: the magic, the thumbnail PNG's length and bytes (so its offset is 8), then
    // the document itself as written by save().
    private static final int MAGIC = 0x4B53494E;
    private static final String EXTENSION = "ksink";

    // -------------------------------------------------------------------------
    // Pixels: the background colour, then each visible layer's strokes (or only the given
    // layer's) as plain lines at the layer's opacity.
    //
    private static Bitmap render(int width, int height, Layer only) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        Matrix m = new Matrix();
        m.setScale(width / doc.width(), height / doc.height());
        return render(width, height, m, only);
    }

    private static Bitmap render(int width, int height, Matrix m, Layer only) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        if (only == null && doc.backgroundVisible) c.drawColor((Integer) backgroundColor.value);
        for (Layer l : doc.layers) {
            if (only != null ? l != only : !l.visible) continue;
            Bitmap lb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas lc = new Canvas(lb);
            lc.concat(m);
            for (Stroke s : l.strokes) s.draw(lc);
            Paint p = new Paint();
            p.setAlpha((int) Math.round(l.opacity * 255));
            c.drawBitmap(lb, 0, 0, p);
            lb.recycle();
        }
        return out;
    }

    /** {width, height} that fit a box of size x size with the given height over width. */
    private static int[] fit(int size, double aspect) {
        size = Math.max(1, size);
        return aspect > 1 ? new int[] { Math.max(1, (int) (size / aspect)), size }
                : new int[] { size, Math.max(1, (int) (size * aspect)) };
    }

    private static String layerThumbnail(Layer l, int size) {
        int[] wh = fit(size, doc.aspect);
        Bitmap b = l == null ? Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888)
                : render(wh[0], wh[1], l);
        return imageKey(b);
    }

    private static String underlayThumbnail(int size) {
        if (doc.underlay == null) return layerThumbnail(null, size);
        int[] wh = fit(size, underlayAspect());
        return imageKey(Bitmap.createScaledBitmap(doc.underlay, wh[0], wh[1], true));
    }

    private static double underlayAspect() {
        return doc.underlay == null ? doc.aspect : (double) doc.underlay.getHeight() / doc.underlay.getWidth();
    }

    private static Vector<Double> colorVector(int c) {
        Vector<Double> v = new Vector<>();
        for (int shift : new int[] { 16, 8, 0, 24 }) v.add(((c >> shift) & 0xFF) / 255.0);
        return v;
    }

    private static int colorInt(Object r, Object g, Object b, Object a) {
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(Object v) { return (int) Math.round(unit(v) * 255); }

    // -------------------------------------------------------------------------
    // Async operations (the PNG export): an operation runs in timed steps once started, reports
    // progress, and ends through AsyncOperation.onAsyncCompletion, or at once through
    // onSyncCompletion when cancelled and finalized.
    //
    private static final double STEP_SECONDS = 0.05;

    static final class Progression {
        final List<ProgressBridge> bridges = new ArrayList<>();
        long handle;
        double value;
        boolean cancelled;
    }

    static final class ProgressBridge implements Owner {
        final Progression progress;
        final WeakReference<Object> java;

        ProgressBridge(Progression progress, Object java) {
            this.progress = progress;
            this.java = new WeakReference<>(java);
        }

        public void release() {
            progress.bridges.remove(this);
            unref(progress.handle);
        }
    }

    static final class Operation implements Owner {
        final String path;
        final int width, height;
        final Progression progress = newProgression();
        Object java;
        long timer;
        boolean started, done, result, finalized;

        Operation(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        /** Writes the PNG; an SVG export (no size) has nothing to write and fails. */
        boolean run() {
            if (width <= 0 || height <= 0) return false;
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(png(render(width, height, null)));
                return true;
            } catch (IOException e) {
                Log.e(TAG, "cannot export " + path + ": " + e);
                return false;
            }
        }

        public void release() { unref(progress.handle); }
    }

    static final class OperationBridge implements Owner {
        final long op;
        final WeakReference<Object> java;

        OperationBridge(long op, Object java) {
            this.op = op;
            this.java = new WeakReference<>(java);
        }

        public void release() { unref(op); }
    }

    private static Progression newProgression() {
        Progression p = new Progression();
        p.handle = add(p);
        return p;
    }

    static synchronized long createProgressBridge(long progress, Object java) {
        Progression p;
        if (progress == 0) {
            p = newProgression();
        } else {
            p = (Progression) get(progress);
            ref(progress);
        }
        ProgressBridge b = new ProgressBridge(p, java);
        p.bridges.add(b);
        return add(b);
    }

    static synchronized Progression progress(long bridge) {
        return ((ProgressBridge) get(bridge)).progress;
    }

    static synchronized void setProgress(Progression p, double value) {
        p.value = value;
        for (ProgressBridge b : new ArrayList<>(p.bridges)) {
            Object java = b.java.get();
            if (java != null) callJava(Progress.class, java, "sendNotification");
        }
    }

    private static String newOperation(String path, int width, int height) {
        long h = add(new Operation(path, width, height));
        String key = createKey(h);
        unref(h);
        return key;
    }

    static synchronized long createOperationBridge(long op, Object java) {
        get(op);
        ref(op);
        return add(new OperationBridge(op, java));
    }

    static synchronized Operation operation(long bridge) {
        return (Operation) get(((OperationBridge) get(bridge)).op);
    }

    static synchronized void startOperation(long bridge) {
        Operation op = operation(bridge);
        op.java = ((OperationBridge) get(bridge)).java.get();
        op.started = true;
        if (op.done) {
            callJava(AsyncOperation.class, op.java, "onAsyncCompletion");
        } else {
            op.timer = createTimer(() -> step(op), STEP_SECONDS);
        }
    }

    private static void step(Operation op) {
        op.timer = 0;
        if (op.done) return;
        if (op.progress.cancelled) {
            complete(op, false);
        } else if (op.progress.value + 0.25 < 1) {
            setProgress(op.progress, op.progress.value + 0.25);
            op.timer = createTimer(() -> step(op), STEP_SECONDS);
        } else {
            boolean ok = op.run();
            setProgress(op.progress, 1.0);
            complete(op, ok);
        }
    }

    private static void complete(Operation op, boolean result) {
        op.done = true;
        op.result = result;
        callJava(AsyncOperation.class, op.java, "onAsyncCompletion");
    }

    static synchronized void cancelOperationSync(long bridge) {
        Operation op = operation(bridge);
        op.progress.cancelled = true;
        if (!op.done) {
            removeTimer(op.timer);
            op.timer = 0;
            op.done = true;
            op.result = false;
        }
        if (op.started && !op.finalized) {
            op.finalized = true;
            callJava(AsyncOperation.class, op.java, "onSyncCompletion");
        }
    }

    static synchronized boolean finishOperation(long bridge) {
        Operation op = operation(bridge);
        return op.done && op.result;
    }

    // Timers run on the app's main-looper handler through Application.createTimer.
    private static long createTimer(Runnable task, double seconds) {
        long h = add(task);
        callJava(Application.class, app, "createTimer", h, seconds);
        return h;
    }

    private static void removeTimer(long h) {
        if (h != 0) {
            callJava(Application.class, app, "removeTimer", h);
            unref(h);
        }
    }

    static synchronized void timeout(long h) {
        if (h == 0 || !handles.containsKey(h)) return;
        Runnable task = (Runnable) get(h);
        removeTimer(h);
        task.run();
    }

    // -------------------------------------------------------------------------
    // Touch and pen input: a stroke on the current layer from down to up, one undo step; a
    // two-finger drag pans the canvas.
    //
    static final class TouchState {
        int phase, count, seen;
        float sumX, sumY, lastX, lastY;
        boolean gesture;
    }

    static final int PEN = -1;
    private static float viewWidth, viewHeight;
    private static float panX, panY;    // moved by two-finger drags, reset by fitCanvasToView
    private static Stroke stroke;
    private static Layer strokeLayer;
    private static int strokePointer;
    private static Prop picker;
    private static boolean pickerSetsColor;

    static synchronized void touchStart(long h, int phase, int count) {
        TouchState t = (TouchState) get(h);
        t.phase = phase;
        t.count = count;
        t.seen = 0;
        t.sumX = t.sumY = 0;
        if (count != 2) t.gesture = false;
    }

    static synchronized void touchPoint(long h, int id, float x, float y) {
        TouchState t = (TouchState) get(h);
        if (t.phase == 0) {
            if (t.count == 1) {
                down(x, y, true, false, id);
            } else {
                stroke = null;  // a second finger makes it a gesture, not a stroke
            }
        } else if (t.phase == 3) {
            stroke = null;
        } else {
            move(id, x, y, t.phase == 2);
        }
        if (t.count == 2) {
            t.sumX += x;
            t.sumY += y;
            if (++t.seen == 2) pan(t, t.sumX / 2, t.sumY / 2);
        }
    }

    /** A two-finger drag moves the canvas by the movement of the fingers' midpoint. */
    private static void pan(TouchState t, float x, float y) {
        if (t.phase == 1 && t.gesture) {
            panX += x - t.lastX;
            panY += y - t.lastY;
        }
        t.gesture = t.phase != 2;
        t.lastX = x;
        t.lastY = y;
    }

    static synchronized void move(int pointer, float x, float y, boolean up) {
        if (stroke == null || pointer != strokePointer) return;
        stroke.add(toCanvas(x, y));
        if (up) endStroke();
    }

    static synchronized void pen(int action, float x, float y, boolean eraser) {
        if (action == 0) {
            down(x, y, false, eraser, PEN);
        } else {
            move(PEN, x, y, action == 2);
        }
    }

    static synchronized void endStroke() {
        if (stroke == null) return;
        List<Stroke> before = new ArrayList<>(strokeLayer.strokes);
        strokeLayer.strokes.add(stroke);
        stroke = null;
        pushStep(strokeLayer, before);
    }

    private static void down(float x, float y, boolean finger, boolean eraser, int pointer) {
        stroke = null;
        float[] p = toCanvas(x, y);
        if (picker != null) {
            pickColor(p);
        } else if (finger && Boolean.TRUE.equals(toolValue("ignoreTouch"))) {
            return;
        } else if (!doc.current.visible) {
            callBack("onDrawOnInvisibleLayer");
        } else {
            String tool = (String) currentTool.value;
            stroke = new Stroke((Integer) color.value, ((Double) toolValue("size")).floatValue(),
                    eraser || isEraser(tool));
            stroke.add(p);
            strokeLayer = doc.current;
            strokePointer = pointer;
        }
    }

    /** The canvas is shown fitted and centred in the viewport, moved by the pan until fitted again. */
    private static float[] toCanvas(float x, float y) {
        if (viewWidth <= 0 || viewHeight <= 0) return new float[] { x, y };
        float s = Math.min(viewWidth / doc.width(), viewHeight / doc.height());
        return new float[] { (x - panX - (viewWidth - doc.width() * s) / 2) / s,
                (y - panY - (viewHeight - doc.height() * s) / 2) / s };
    }

    private static void pickColor(float[] p) {
        Matrix m = new Matrix();
        m.setTranslate(-p[0], -p[1]);
        int c = render(1, 1, m, null).getPixel(0, 0) | 0xFF000000;
        Prop target = picker;
        picker = null;
        set(target, c, MOD_ATOMIC);
        if (pickerSetsColor && target != color) set(color, c, MOD_ATOMIC);
    }

    static synchronized void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    // -------------------------------------------------------------------------
    // Engine functions reached through DynamicDispatch.callFunction.
    //
    private static double num(Object o) { return ((Number) o).doubleValue(); }

    private static int whole(Object o) { return (int) num(o); }

    private static double unit(Object o) { return Math.max(0, Math.min(1, num(o))); }

    private static Object modified() {
        doc.modified = true;
        return null;
    }

    private static Object function(String name, Object[] a) {
        Layer l = a.length > 0 ? layer(a[0]) : null;
        switch (name) {
        case "newDocument":
        case "newDocumentSkipConfirm":
            setDocument(new Document(doc.aspect), WHITE);
            return null;
        case "createCanvasWithAspectRatio":
            setDocument(new Document(num(a[0])), (Integer) backgroundColor.value);
            return null;
        case "getCanvasAspectRatio":
            return doc.aspect;
        case "hasCurrentDocumentBeenModified":
            return doc.modified;
        case "getCurrentDocumentFilename":
            return doc.filename;
        case "saveDocumentAsWithThumbSize":
            return save((String) a[0], whole(a[1]), whole(a[2]));
        case "openDocumentWithFilenameNoConfirm":
            return open((String) a[0]);
        case "getDocumentFileThumbnailPNGInfo":
            return thumbnailInfo((String) a[0]);
        case "getNativeFileExtension":
            return EXTENSION;
        case "drawOffscreenOnly":
            return null;

        case "undoCurrentDocument":
            undoOrRedo(doc.undo, doc.redo, true);
            return null;
        case "redoCurrentDocument":
            undoOrRedo(doc.redo, doc.undo, false);
            return null;
        case "canCurrentDocumentUndo":
            return !doc.undo.isEmpty();
        case "canCurrentDocumentRedo":
            return !doc.redo.isEmpty();

        case "numLayers":
            return (double) doc.layers.size();
        case "getLayer": {
            int i = whole(a[0]);
            return i >= 0 && i < doc.layers.size() ? doc.layers.get(i).toString() : null;
        }
        case "getLayerIndex":
            return (double) doc.layers.indexOf(l);
        case "currentLayer":
            return doc.current.toString();
        case "currentLayerIndex":
            return (double) doc.layers.indexOf(doc.current);
        case "setCurrentLayer":
            if (l != null) doc.current = l;
            return null;
        case "addLayer":
            return addLayer();
        case "deleteLayer":
            deleteLayer(l);
            return null;
        case "moveLayer":
            moveLayer(l, whole(a[1]));
            return null;
        case "clearLayer":
            clearLayer(l);
            return null;
        case "layerName":
            return l == null ? "" : l.name;
        case "layerOpacity":
            return l == null ? 0.0 : l.opacity;
        case "layerVisibility":
            return l != null && l.visible;
        case "setLayerName":
            if (l != null) l.name = (String) a[1];
            return modified();
        case "setLayerOpacity":
            if (l != null) l.opacity = unit(a[1]);
            return modified();
        case "setLayerVisibility":
            if (l != null) l.visible = (Boolean) a[1];
            return modified();
        case "getLayerThumbnail":
            return layerThumbnail(l, whole(a[1]));

        case "getBackgroundColor":
            return colorVector((Integer) backgroundColor.value);
        case "setBackgroundColor": {
            List<?> v = (List<?>) a[0];
            set(backgroundColor, colorInt(v.get(0), v.get(1), v.get(2), v.get(3)), MOD_ATOMIC);
            return null;
        }
        case "getBackgroundVisibility":
            return doc.backgroundVisible;
        case "setBackgroundVisibility":
            doc.backgroundVisible = (Boolean) a[0];
            return modified();
        case "setUnderlay": {
            long h = keyed((String) a[0]);
            if (h == 0) return null;
            doc.underlay = bitmapFromImage(h);
            doc.underlayVisible = true;
            return modified();
        }
        case "hasUnderlay":
            return doc.underlay != null;
        case "clearUnderlay":
            doc.underlay = null;
            return modified();
        case "underlayOpacity":
            return doc.underlayOpacity;
        case "setUnderlayOpacity":
            doc.underlayOpacity = unit(a[0]);
            return modified();
        case "getUnderlayVisibility":
            return doc.underlayVisible;
        case "setUnderlayVisibility":
            doc.underlayVisible = (Boolean) a[0];
            return modified();
        case "getUnderlayThumbnail":
            return underlayThumbnail(whole(a[0]));
        case "getUnderlayAspectRatio":
            return underlayAspect();

        case "invokeTool":
            set(currentTool, a[0], MOD_ATOMIC);
            return null;
        case "setActiveColor":
            set(color, colorInt(a[0], a[1], a[2], a[3]), MOD_ATOMIC);
            return null;
        case "showColorPicker2":
            picker = sessionProp((String) a[0]);
            pickerSetsColor = (Boolean) a[1];
            return null;
        case "colorPickerIsVisible":
            return picker != null;

        case "resizeViewport":
            resize(whole(a[0]), whole(a[1]));
            return null;
        case "fitCanvasToView":
            panX = panY = 0;
            return null;
        case "setViewportPixelsPerInch":
        case "setDeviceOrientation":
        case "becomeForegroundProcess":
        case "becomeBackgroundProcess":
            return null;
        case "inStroke":
            return stroke != null;
        case "getVersionInfo": {
            TreeMap<String, Object> info = new TreeMap<>();
            info.put("shortCommitID", "standin");
            return info;
        }

        case "exportPNGAsync":
            return newOperation((String) a[0], whole(a[1]), whole(a[2]));
        case "exportSVGAsync":
            return newOperation((String) a[0], 0, 0);
        default:
            Log.e(TAG, "libKalpanaUI stand-in has no function '" + name + "'");
            return null;
        }
    }
}
