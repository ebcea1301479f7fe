// Part of the stand-in for the Dropbox client SDK (see DropboxAPI).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("The session is not linked");
    }
}
