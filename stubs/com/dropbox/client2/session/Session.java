// Part of the stand-in for the Dropbox client SDK (see DropboxAPI).
package com.dropbox.client2.session;

public interface Session {
    /**
     * Only DROPBOX here. The SDK also has APP_FOLDER.
     */
    enum AccessType { DROPBOX }

    boolean isLinked();
}
