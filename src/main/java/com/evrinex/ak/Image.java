package com.evrinex.ak;

import android.graphics.Bitmap;

/**
 * Java handle to a native image; the native object is freed through the application's destructor
 * list once this wrapper becomes unreachable.
 */
class Image {

    // Note: The private constructor in conjunction with the two "create" functions
    // below enforces that one can only instantiate Images via these two "create" functions.
    private Image() { }

    public static Image createFromBitmap(Bitmap bitmap) {
        Image img = new Image();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The native image holds rows bottom-up relative to Bitmap, so row 0 of the bitmap is
        // written as row height-1, e.g. height 4 maps bitmap row 1 to image row 2.
        img.m_cpp = allocateImg(width, height);

        int[] row = new int[width];

        // copy rows in reverse vertical order from the bitmap into the Image
        for (int i = 0; i < height; ++i) {
            bitmap.getPixels(row, 0, width, 0, i, width, 1);
            int j = height-i-1;
            img.writeRow(img.m_cpp, j, row);
        }

        // The destructor captures only the handle, not img, so it cannot keep img reachable.
        IDestructible d = new Destructor(img.m_cpp);
        Application.getInstance().addDestructor(img, d);

        return img;
    }

    /**
     * setImg receives the existing native handle; its result is what the destructor releases.
     */
    public static Image createFromInternal(long cpp) {
        Image img = new Image();
        img.m_cpp = setImg(cpp);
        IDestructible d = new Destructor(img.m_cpp);
        Application.getInstance().addDestructor(img, d);
        return img;
    }

    public int getWidth() { return getWidth(m_cpp); }
    public int getHeight() { return getHeight(m_cpp); }

    public Bitmap copyAsBitmap() {
        int w = getWidth();
        int h = getHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] row = new int[w];

        // copy rows in reverse vertical order from the Image into the bitmap
        for (int i = 0; i < h; ++i) {
            readRow(m_cpp, i, row);
            int j = h-i-1;
            bitmap.setPixels(row, 0, w, 0, j, w, 1);
        }

        return bitmap;
    }

    public long getCpp() { return m_cpp; }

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

    private static native long allocateImg(int width, int height);
    private native void readRow(long cpp, int row, int[] pixels);
    private native void writeRow(long cpp, int row, int[] pixels);
    private native int getWidth(long cpp);
    private native int getHeight(long cpp);

    private static native long setImg(long cpp);

    private long m_cpp;
}
