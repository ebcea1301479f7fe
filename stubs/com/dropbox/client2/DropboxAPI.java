// Small working replacement for the Dropbox client SDK's upload API (the remote store can't be
// reached here): an upload copies the file into a local folder that stands for the remote store,
// the system property "dropbox.store" or else "dropbox-store" in the temp folder, reporting
// progress by bytes; abort stops it.
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

public class DropboxAPI<S extends Session> {
    private final S mSession;

    public DropboxAPI(S session) {
        mSession = session;
    }

    public S getSession() {
        return mSession;
    }

    /**
     * parentRev is ignored, so no conflict check is made here; the Dropbox SDK sends it as the
     * revision being replaced so the server can detect a conflicting change.
     */
    public UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev,
            ProgressListener listener) throws DropboxException {
        if (!mSession.isLinked())
            throw new DropboxUnlinkedException();
        File root = new File(System.getProperty("dropbox.store",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-store").getPath()));
        return new UploadRequest(new File(root, path), is, length, listener);
    }

    public static class Entry {
        public String rev;
    }

    public static class UploadRequest {
        private final File mTarget;
        private final InputStream mInput;
        private final long mLength;
        private final ProgressListener mListener;
        private volatile boolean mAborted = false;

        UploadRequest(File target, InputStream input, long length, ProgressListener listener) {
            mTarget = target;
            mInput = input;
            mLength = length;
            mListener = listener;
        }

        public Entry upload() throws DropboxException {
            mTarget.getParentFile().mkdirs();
            File partial = new File(mTarget.getPath() + ".part");
            long done = 0;
            try (InputStream in = mInput; OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (mAborted)
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    if (mListener != null)
                        mListener.onProgress(done, mLength);
                }
            } catch (IOException e) {
                partial.delete();
                throw new DropboxException(e.toString());
            }
            if (mAborted || !partial.renameTo(mTarget)) {
                partial.delete();
                throw new DropboxException("Upload aborted");
            }
            Entry entry = new Entry();
            // The rev is built here from the file's modification time and byte count in hex; the
            // Dropbox SDK takes it from the server's reply.
            entry.rev = Long.toHexString(mTarget.lastModified()) + Long.toHexString(done);
            return entry;
        }

        public void abort() {
            mAborted = true;
        }
    }
}
