/*
 * Uploads a file into a fixed Dropbox folder with the Dropbox Android SDK and keeps the access
 * token pair in private shared preferences. The constructor builds a linked session when both
 * stored token parts exist, and an unlinked one otherwise. connectToDropBox starts authentication,
 * and completeAuthentication stores the tokens once the user returns. send opens the file, builds
 * an upload request with a progress callback and runs it in the UploadFile AsyncTask. Its
 * onPostExecute clears the uploading flag, then reports completion or restarts authentication.
 */
package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvatro.sketchbookink.preprocess.DropBoxKey;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Dropit {
    
    public interface onDropitListener{
        public void onProgress(double percentage);

        public void onDropitCompleted();
    }
    
    private static final String TAG = "Dropit";

    final static private String APP_KEY = DropBoxKey.APP_KEY;
    final static private String APP_SECRET = DropBoxKey.APP_SECRET;
    final static private String DROPBOX_DEST_DIR = "/SketchBook Ink/";
    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    private final static String PREFS_NAME = "dropbox.prefs";
    private final static String KEY_NAME = "dropbox.key";
    private final static String SECRET_NAME = "dropbox.secret";

    private String mFileName = null;
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private DropboxAPI.UploadRequest mDBUploadRequest = null;
    private Context mContext;
    private boolean mUploading = false;
    private onDropitListener mOnDropitListener = null;

    /**
     * A failure while building the session is only logged, leaving mDBApi null.
     */
    public Dropit(Context context) {
        try {
            mContext = context;
            AndroidAuthSession session = getSession();
            mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void setOnDropitListener(onDropitListener listener) {
        mOnDropitListener = listener;
    }

    public boolean isConnectedToDropBox() {
        return mDBApi.getSession().isLinked();
    }

    /**
     * Returns true when authentication was started and false when already linked, not whether a
     * connection now exists.
     */
    public boolean connectToDropBox() {
        boolean retVal = false;
        if (!isConnectedToDropBox()) {
            startAuthentication();
            retVal = true;
        }
        return retVal;
    }

    /**
     * Finishes authentication after the user returns from Dropbox and has
     * granted access.<br>
     * The resulting key/secret pair is stored so later sessions can reuse it.
     */
    public boolean completeAuthentication() {
        boolean retVal = false;
        // retVal becomes true whenever the SDK reports success, even if finishing or storing the
        // tokens then throws.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                mDBApi.getSession().finishAuthentication();
                AccessTokenPair tokens = mDBApi.getSession()
                        .getAccessTokenPair();
                storeKeys(tokens);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            retVal = true;
        }
        return retVal;
    }

    public void startAuthentication() {
        mDBApi.getSession().startAuthentication(mContext);
    }

    private void storeKeys(AccessTokenPair tokens) {
        // Save the access key for later
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(KEY_NAME, tokens.key);
        edit.putString(SECRET_NAME, tokens.secret);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    private AndroidAuthSession getSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String key = null;
        String secret = null;
        if (prefs != null) {
            key = prefs.getString(KEY_NAME, null);
            secret = prefs.getString(SECRET_NAME, null);
        }
        AndroidAuthSession session = null;
        // Both parts are needed; a single stored part gives an unlinked session.
        if (key != null && secret != null) {
            AccessTokenPair accessToken = new AccessTokenPair(key, secret);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
                    accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }

    private ProgressListener mProgressListener;

    public boolean isUploading() {
        return mUploading;
    }

    /**
     * Does nothing if the file is missing or the upload cannot be created. mOnDropitListener must
     * be set first, because progress and completion call it without a null check.
     */
    public void send(String filename) {
        mFileName = filename;
        File file = new File(mFileName);

        if (file.exists()) {
            mProgressListener = new ProgressListener() {
                @Override
                public void onProgress(long progress, long total) {
                    // A fraction, not a percentage: 512 of 2048 bytes gives 0.25.
                    double percentage = (double) progress / total;
                    mOnDropitListener.onProgress(percentage);
                }
            };

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException nfe) {
                Log.e(TAG, "File not found." + nfe.toString());
            }
            try {
                // The remote path is the folder plus the local file name, so "/sdcard/a.png"
                // becomes "/SketchBook Ink/a.png".
                mDBUploadRequest = mDBApi.putFileRequest(DROPBOX_DEST_DIR
                        + file.getName(), fis, file.length(), null,
                        mProgressListener);
            } catch (DropboxException e1) {
                Log.e(TAG, "Cannot create the upload." + e1.toString());
                return;
            }

            // Set just before the task starts, so cancelUpload can abort the pending request.
            mUploading = true;
            UploadFile upload = new UploadFile(this, mContext, mDBUploadRequest, fis);
            upload.execute();
        }
    }

    public void cancelUpload() {
        // onPostExecute clears mUploading, so a cancel after the task finishes does nothing.
        if (mUploading && mDBUploadRequest != null) {
            try {
                mDBUploadRequest.abort();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private class UploadFile extends AsyncTask<Void, Void, Long> {
        Dropit mDropit;
        DropboxAPI.UploadRequest mRequest;
        FileInputStream mStream;

        public UploadFile(Dropit dropit, Context context,
                DropboxAPI.UploadRequest request, FileInputStream stream) {
            mDropit = dropit;
            // UploadFile is an inner class without its own context field, so this assigns the
            // enclosing Dropit's mContext.
            mContext = context;
            mRequest = request;
            mStream = stream;
        }

        @Override
        protected void onPostExecute(Long retVal) {
            // Every result ends the upload, so a later cancel has nothing to abort.
            mUploading = false;
            // Result codes: 0 is success and reports completion, 1 is an unlinked account or an
            // unexpected error and restarts authentication, 2 is a Dropbox error and calls
            // neither.
            if (retVal == 1) {
                mDropit.startAuthentication();
            } else if(retVal == 0) {
                mOnDropitListener.onDropitCompleted();
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            Long retVal = 0L;
            try {
                Log.d(TAG, "The uploading file <start>");
                DropboxAPI.Entry response = mRequest.upload();
                Log.d(TAG, "The uploaded file's rev is: " + response.rev);
                Log.d(TAG, "The uploading file <end>");
            } catch (DropboxUnlinkedException due) {
                retVal = 1L;
                Log.e(TAG, "User has unlinked." + due.toString());
            } catch (DropboxException de) {
                retVal = 2L;
                Log.e(TAG, "Something went wrong while uploading."
                        + de.toString());
            } catch (Exception e) {
                retVal = 1L;
                Log.e(TAG, e.toString());
            } finally {
                // The stream is closed after success and failure alike.
                if (mStream != null) {
                    try {
                        mStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            return retVal;
        }
    }
}
