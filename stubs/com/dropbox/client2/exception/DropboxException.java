// Part of the stand-in for the Dropbox client SDK (see DropboxAPI).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
