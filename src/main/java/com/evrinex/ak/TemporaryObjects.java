/*
 * Exchanges images and asynchronous operations with native code through string keys. createImage
 * converts a bitmap into a native image and returns the key it is stored under, the getters look a
 * key up and wrap the result, and releaseObject drops a key.
 */
package com.evrinex.ak;

import android.graphics.Bitmap;

public class TemporaryObjects {
    public static String createImage(Bitmap bitmap) {
        Image img = Image.createFromBitmap(bitmap);
        String key = createImage(img.getCpp());
        return key;
    }

    public static Bitmap getImage(String key) {
        long cpp = getInternalImage(key);
        Image img = Image.createFromInternal(cpp);
        // Returns a newly created Bitmap holding a copy of the pixels.
        return img.copyAsBitmap();
    }

    public static AsyncOperation getAsyncOperation(String key) {
        long cpp = getInternalAsyncOperation(key);
        AsyncOperation op = AsyncOperation.create(cpp);
        return op;
    }

    public static void releaseObject(String key) {
        releaseKey(key);
    }

    private static native String createImage(long cppImage);
    private static native long getInternalImage(String key);
    private static native long getInternalAsyncOperation(String key);
    private static native void releaseKey(String key);
}
