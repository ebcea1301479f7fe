// Part of the stand-in for the Dropbox client SDK (see DropboxAPI).
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
