/*
 * Drives drawing export from a two-page popup (destination, then resolution) through saving the
 * document, rendering it asynchronously to a timestamped file in a temp folder, and delivering
 * that file to a pictures folder, an email app or a Dropbox upload. mExportStatusIndex moves
 * through PREPARE, RENDER, UPLOAD and END. The ExportProgress completion callback is what advances
 * it: after a render it routes to the chosen destination, and after an upload it ends the export.
 * mExportParams carries the destination, size, output type and file name across these steps and is
 * reset at each start and finish. A Dropbox export in the render step can be saved to a bundle and
 * carried on by resumeExport.
 */
package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.export.Dropit.onDropitListener;
import com.cyvatro.sketchbookink.export.ExportProgress.onProgressListener;
import com.cyvatro.sketchbookink.widget.IndicatorPopup;
import com.cyvatro.sketchbookink.widget.NotificationController;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.AsyncOperation;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Progress;
import com.evrinex.ak.TemporaryObjects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements Progress.INotification so the async render's progress reaches onUpdate.
 */
public class ExportCombo implements Progress.INotification
{
    private static final String TAG = "ExportCombo";

    /**
     * Paths relative to the external storage root. The rendered file is moved into the PNG or SVG
     * folder by output type, while EXPORT_FOLDER holds the temp render and is emptied at every
     * export start.
     */
    private final String PICTURES_FOLDER_PNG = "/Autodesk/SketchBookInk/SketchBook Ink exports";
    private final String PICTURES_FOLDER_SVG = "/Autodesk/SketchBookInk/SketchBook Ink SVG exports";
    private final String EXPORT_FOLDER = "/Autodesk/SketchBookInk/temp";
	
	private Context mContext = null;
	
	private FrameLayout mDestinationPop = null;
	private FrameLayout mResolutionPop = null;
	private ResolutionView mResolutionView = null;
	
	private IndicatorPopup mPopup = null;
	private ExportParams mExportParams = new ExportParams();
	
	private Progress mAsyncProgress = null;							// for asynchronous operation
	/**
	 * Set together with mAsyncProgress in exportDocumentToFile and cleared in
	 * onFinishExportToFile; isInExport reads both being non-null as a render under way.
	 */
	private AsyncOperation mAsyncOperation = null;
	private ExportProgress mExportProgress = null;
	/**
	 * True when the render did not succeed; onProgressCompleted then ends the flow instead of
	 * delivering the file.
	 */
	private boolean mExportIsAbort = false;

    /**
     * Steps of one export in the order they are taken; END is also the starting value before any
     * popup is shown.
     */
    private final int EXPORT_TO_PREPARE = 0;
    private final int EXPORT_TO_RENDER = 1;
    private final int EXPORT_TO_UPLOAD = 2;
    private final int EXPORT_END = 3;

    private int mExportStatusIndex = EXPORT_END;
	
	/**
	 * Created on the first Dropbox export and reused after that; resumeExport drops it when
	 * authentication fails.
	 */
	private Dropit mDropit = null;
	private onDropitListener mOnDropitListener;
	
	/**
	 * Page orientation handed to the resolution page each time a destination is picked.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	/**
	 * Inflates both popup pages, wires the three destination buttons and the resolution page's
	 * back and export buttons, and hooks the shared export_progress view of the main activity,
	 * which must already be laid out.
	 */
	public ExportCombo(Context context)
	{
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDestinationPop = (FrameLayout)inflater.inflate(R.layout.export_destination, null);
		mResolutionPop = (FrameLayout)inflater.inflate(R.layout.export_resolution, null);
		
		OnClickListener destListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDestination(v);			
			}
		};
		
		Button email = (Button)mDestinationPop.findViewById(R.id.destination_email);
		Button dropbox = (Button)mDestinationPop.findViewById(R.id.destination_dropbox);
		Button pictures = (Button)mDestinationPop.findViewById(R.id.destination_pictures);
		
		email.setOnClickListener(destListener);
		dropbox.setOnClickListener(destListener);
		pictures.setOnClickListener(destListener);
		
		mResolutionView = (ResolutionView)mResolutionPop.findViewById(R.id.resolution_view);
		mResolutionView.setBackListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBack(v);			}
		});
		mResolutionView.setExportListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onExport(v);
			}
		});
		
		mExportProgress = (ExportProgress)MainActivity.InkMainActivity().findViewById(R.id.export_progress);
		// The completion callback drives the state: on abort it unlocks orientation, clears params
		// and ends; after a render it switches to UPLOAD and delivers the file; after an upload it
		// ends.
		mExportProgress.setOnProgressListener( new onProgressListener() 
		{
			@Override
			public void onProgressCompleted()
			{
				if (mExportIsAbort)
				{
					MainActivity.InkMainActivity().unlockOrientation();
                    mExportParams.reset();

                    setExportStatus(EXPORT_END);
				}
				else
				{	
					
					// Pictures and email deliver synchronously and set END themselves; Dropbox
					// restarts the bar for uploading and finishes later through onDropitCompleted.
					if(mExportStatusIndex == EXPORT_TO_RENDER)
					{
						setExportStatus(EXPORT_TO_UPLOAD);
						
						if(mExportParams.getDestination() == ExportParams.DES_PICTURES)
						{
							exportToPictures();
						}
						else if (mExportParams.getDestination() == ExportParams.DES_EMAIL)
						{
							exportToEmail();
						}
						else if (mExportParams.getDestination() == ExportParams.DES_DROPBOX)
						{
							mExportProgress.restart(R.string.export_uploading);
							exportToDropbox();
						}
					}
                    else if(mExportStatusIndex == EXPORT_TO_UPLOAD)
                    {
                        setExportStatus(EXPORT_END);
                    }
				}
			}

			@Override
			public void onProgressCancel()
			{
                // During a render the cancel goes to the async progress object; during an upload
                // only a Dropbox transfer is cancelled, which also closes the bar and unlocks
                // orientation.
                if(mExportStatusIndex == EXPORT_TO_RENDER)
                {
                    if(mAsyncProgress != null)
                    {
                        mAsyncProgress.cancel();
                    }
                }
                else if(mExportStatusIndex == EXPORT_TO_UPLOAD)
                {
                    if( mExportParams.getDestination() == ExportParams.DES_DROPBOX )
                    {
                        mDropit.cancelUpload();
                        mExportProgress.end(true, true, 0, -1);
                        MainActivity.InkMainActivity().unlockOrientation();
                    }
                }
            }
		});
	}
	
	/**
	 * Returns true if any network whose type name is WIFI or MOBILE is connected. Other network
	 * types are not counted, so a device on only another type reads as offline and show disables
	 * the Dropbox button.
	 */
	public static boolean checkInternetConnection (Context context)
	{
		ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        NetworkInfo[] netInfo = connectManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
	}

    private void setExportStatus(int index)
    {
        mExportStatusIndex = index;
    }
	
	/**
	 * Saves state only for a Dropbox export in the render step. The status key also serves as the
	 * marker that restoreDataFromBundle looks for.
	 */
	public void saveDataToBundle(Bundle bundle)
	{
		if(mExportStatusIndex == EXPORT_TO_RENDER)
		{
			if(mExportParams.getDestination() == ExportParams.DES_DROPBOX )
			{
				bundle.putInt("Export_exportStatusIndex", mExportStatusIndex);
				mExportParams.saveDataToBundle(bundle);
			}
			else
			{
				// do nothing
			}
		}
		else
		{
			// do nothing
		}
	}
	
	public void restoreDataFromBundle(Bundle bundle)
	{
		// Without the status key nothing is restored, so the current status and params stay as
		// they are.
		if( bundle.containsKey("Export_exportStatusIndex") == true )
		{
			mExportStatusIndex =  bundle.getInt("Export_exportStatusIndex");
			mExportParams.restoreDataFromBundle(bundle);
		}
		else
		{
			// do nothing
		}
	}

	public void setPageOrientation(int orientation)
	{
		mOrientation = orientation;
	}

	public void show(View v)
	{
		// Connectivity is checked again every time the popup opens, so the Dropbox button follows
		// the current network state.
		boolean connectInternet = checkInternetConnection(mContext);
		Button dropbox = (Button)mDestinationPop.findViewById(R.id.destination_dropbox);
		if(!connectInternet)
		{
			dropbox.setEnabled(false);
		}
		else
		{
			dropbox.setEnabled(true);
		}
		mPopup = new IndicatorPopup(mContext, IndicatorPopup.INDICATORPOPUP_VERTICAL, mDestinationPop);
		mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener()
		{
			@Override
			public void onPopupDismissed(IndicatorPopup popup)
			{
				// Drops the reference once the popup closes and hides the system bar again.
				mPopup = null;
				MainActivity.InkMainActivity().hideSystemBar();
			}
		});

        setExportStatus(EXPORT_TO_PREPARE);
        mExportParams.reset();
		
		mPopup.show(v, true);
	}
	
	private void onDestination(View v)
	{
        if(v != null)
        {
            int vid = v.getId();
            // dest stays 0, meaning no destination, if the id matches none of the three buttons.
            int dest = 0;
            if (vid == R.id.destination_dropbox) {
                dest = ExportParams.DES_DROPBOX;
            } else if (vid == R.id.destination_email) {
                dest = ExportParams.DES_EMAIL;
            } else if (vid == R.id.destination_pictures) {
                dest = ExportParams.DES_PICTURES;
            }

            ResolutionView rv = (ResolutionView) mResolutionPop.findViewById(R.id.resolution_view);
            if (rv != null) {
                rv.setPageOrientation(mOrientation);
                rv.setDestination(dest);
            }

            // Swaps content inside the same popup rather than opening a new one, so onBack can
            // swap the destination page back in.
            mPopup.showNewContent(mResolutionPop, true);
        }
	}
	
	private void onBack(View v)
	{
		mPopup.showNewContent(mDestinationPop, true);
	}
	
	private void onExport(View v)
	{
        // Params and the temp folder are cleared first, then refilled from the resolution page.
        // The cover, the save notification and the delayed save only happen when getExportParams
        // returns true.
        setExportStatus(EXPORT_TO_RENDER);
        mExportParams.reset();
		clearExportFolder();
		
		if (mResolutionView.getExportParams(mExportParams))
		{
			
			Log.d(TAG, "===== Orientation:" + mExportParams.getOrientation());
			Log.d(TAG, "===== Destination:" + mExportParams.getDestination());
			Log.d(TAG, "===== ShortSide:" + mExportParams.getShortSide());
			Log.d(TAG, "===== LongSide:" + mExportParams.getLongSide());
			mExportProgress.showExportCoverup();

			MainActivity.InkMainActivity().showNotification(MainActivity.InkMainActivity().getString(R.string.notification_saving), mSaveDocNotificationListener);
			// Posts mExportNow to run 250 ms later.
			mExportNow.sendEmptyMessageDelayed(0, 250);
		}
	}

	/**
	 * Runs when the save notification closes. It builds the temp file name and starts the render,
	 * except on a first Dropbox export whose account is not connected; there connectToDropBox is
	 * called and rendering waits for resumeExport.
	 */
	private NotificationController.onNotificationListener mSaveDocNotificationListener = new NotificationController.onNotificationListener()
	{

		@Override
		public void onClosed()
		{
            String fileName = null;
            try
            {
                String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(storagePath + EXPORT_FOLDER);

                if(file != null && file.exists()==true && file.isDirectory()==true)
                {
                    // nothing
                }
                else
                {
                    file.mkdirs();
                }

                // Names are timestamped to the second, giving Ink_ followed by
                // year-month-day-hour-minute-second and the suffix.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                Date current = Calendar.getInstance().getTime();
                String timestring = formatter.format(current);

                // Any output type other than PNG or SVG falls back to the png suffix.
                String suffix = "png";
                if(mExportParams.getOutputType() == ExportParams.OUT_PNG)
                {
                    suffix = "png";
                }
                else if (mExportParams.getOutputType() == ExportParams.OUT_SVG)
                {
                    suffix = "svg";
                }
                fileName = file.getAbsolutePath()+"/" + String.format("Ink_%s.", timestring) + suffix;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
			
			// fileName stays null if building the path threw; resumeExport treats a null name as a
			// render not yet started.
			mExportParams.setFileName(fileName);
			
			// Only the first Dropbox export creates mDropit and checks its connection. Later ones
			// reuse it and render directly.
			if (mExportParams.getDestination() == ExportParams.DES_DROPBOX
					&& mDropit == null)
			{
				// create dropbox api
				mDropit = new Dropit(mContext);
				if (!mDropit.isConnectedToDropBox())
				{
					mDropit.connectToDropBox();
				}
				else
				{
					exportDocumentToFile(mExportParams.getFileName(), mExportParams.getOutputType(), mExportParams.getWidth(),mExportParams.getHeight());
				}
			}
			else
			{
				exportDocumentToFile(mExportParams.getFileName(),mExportParams.getOutputType(), mExportParams.getWidth(),mExportParams.getHeight());
			}
		}		
	};
	
	/**
	 * Closes the popup, saves the document without the two optional steps the false flags select,
	 * and dismisses the notification that mSaveDocNotificationListener was registered with.
	 */
	private Handler mExportNow = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mPopup.dismiss();
			MainActivity.InkMainActivity().saveDocument(false, false);
			MainActivity.InkMainActivity().dismissNotification();
		}
		
	};

	/**
	 * Starts the async operation that exportDocumentToFile looked up, with onFinishExportToFile as
	 * the completion callback.
	 */
	private Handler mExportDocumentToFileHandler = new Handler ()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mAsyncOperation.start(new Runnable()		// on finished of the Asynchronous operation
			{
				public void run()
				{
					onFinishExportToFile();
				}
			});
		}
	};
	/*
	 * progress bar and async operation
	 * */
	private void exportDocumentToFile(String fileName, int outputType,int width, int height)
	{
        // Locks orientation and requests a PNG render at width by height, or an SVG render,
        // through DynamicDispatch by function name. It looks up the async operation by the
        // returned key and registers for progress. The operation itself starts only when
        // mExportDocumentToFileHandler fires 800 ms later.
        try
        {
            MainActivity.InkMainActivity().lockOrientation();
            com.evrinex.ak.Context cont = new com.evrinex.ak.Context();
            // The const-mode Context spans the dispatch call and the key lookup and is destroyed
            // right after.
            cont.create(com.evrinex.ak.Context.Mode.Const);

            String asyncKey =  "null";

            if (outputType == ExportParams.OUT_PNG)
            {
                asyncKey = (String) DynamicDispatch.callFunction("exportPNGAsync", fileName, (double) width, (double) height);
            } else if (outputType == ExportParams.OUT_SVG) {
                asyncKey = (String) DynamicDispatch.callFunction("exportSVGAsync", fileName);
            } else {
                assert (false);
            }

            mAsyncOperation = TemporaryObjects.getAsyncOperation(asyncKey);

            cont.destroy();

            // Cleared before each render so a previous abort does not carry over.
            mExportIsAbort = false;
            mAsyncProgress = mAsyncOperation.getProgress();
            mAsyncProgress.setNotification(this);
            mExportProgress.show(R.string.export_exporting);
            mExportDocumentToFileHandler.sendEmptyMessageDelayed(0, 800);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
	}
	
	public void onFinishExportToFile()
	{
		// finish() returns whether the render succeeded, and its negation becomes the abort flag.
		// Clearing both references makes isInExport false.
		mExportIsAbort = !((Boolean)mAsyncOperation.finish()).booleanValue();
		mAsyncOperation = null;
		mAsyncProgress = null;
		if(mExportParams.getDestination() == ExportParams.DES_PICTURES)
		{
			// Pictures and email end the bar after 500 ms with a done message. Dropbox ends it
			// with no message, passing the abort flag twice, so the completion callback can
			// restart it for the upload.
			mExportProgress.end(mExportIsAbort, true, 500, R.string.export_done);
		}
		else if(mExportParams.getDestination() == ExportParams.DES_EMAIL)
		{
			mExportProgress.end(mExportIsAbort, true, 500, R.string.export_done);			
		}
		else if(mExportParams.getDestination() == ExportParams.DES_DROPBOX)
		{
			mExportProgress.end(mExportIsAbort, mExportIsAbort, 0, -1);
		}
	}
	
	/**
	 * Forwards each render progress value to the bar.
	 */
	public void onUpdate(Progress prog)
	{
		mExportProgress.updateProgress(prog.value());
	}
	
	/**
	 * Called when the activity comes back, for example after Dropbox authentication. Only the
	 * render step does any work, and only when no render is under way or about to start. The
	 * other cases do nothing, apart from asserts.
	 */
	public void resumeExport()
	{
        switch(mExportStatusIndex)
        {
            case EXPORT_TO_PREPARE:
            {
                assert(false);
            }
            break;
            case EXPORT_TO_RENDER:
            {
                // A render is under way, or the save notification has yet to start one.
                if(isInExport() || mExportParams.getFileName() == null)
                {
                    break;
                }
                // For Dropbox a new Dropit is made if none is held. Failed authentication drops
                // it, clears params, ends the export and hides the export cover and progress
                // views.
                if(mExportParams.getDestination() == ExportParams.DES_DROPBOX)
                {
                    if (mDropit == null)
                    {
                        mDropit = new Dropit(mContext);
                    }

                    boolean authenticated = mDropit.completeAuthentication();
                    if (authenticated == true)
                    {
                        exportDocumentToFile(mExportParams.getFileName(), mExportParams.getOutputType(), mExportParams.getWidth(), mExportParams.getHeight());
                    }
                    else
                    {
                        mDropit = null;
                        mExportParams.reset();
                        setExportStatus(EXPORT_END);
                        MainActivity.InkMainActivity().unlockOrientation();

                        View v = MainActivity.InkMainActivity().findViewById(R.id.main_export);
                        v.setVisibility(View.GONE);
                        View ep = MainActivity.InkMainActivity().findViewById(R.id.export_progress);
                        ep.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Other destinations restart the render with the params already held.
                    exportDocumentToFile(mExportParams.getFileName(), mExportParams.getOutputType(), mExportParams.getWidth(), mExportParams.getHeight());
                }
            }
            break;
            case EXPORT_TO_UPLOAD:
            {
                if(mExportParams.getDestination() == ExportParams.DES_PICTURES)
                {
                }
                else if(mExportParams.getDestination() == ExportParams.DES_EMAIL)
                {
                }
                else if(mExportParams.getDestination() == ExportParams.DES_DROPBOX)
                {
                    Log.e(TAG, "dropbox should have been setup way ahead");
                    assert(false);
                }
            }
            break;
            case EXPORT_END:
            {

            }
            break;
            default:
            {

            }
            break;
        }
	}
	
	/**
	 * Deletes the entries directly inside the temp folder. File.delete only removes empty
	 * directories, so non-empty subfolders remain. A missing folder or a null listing does
	 * nothing.
	 */
	private void clearExportFolder()
	{
		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String exportFolderName = storagePath + EXPORT_FOLDER;
		File folder = new File(exportFolderName);
		if(folder != null && folder.isDirectory())
		{
			File[] files = folder.listFiles();
			if(files == null)
			{
				return;
			}
			for(File file : files)
			{
				file.delete();
			}
		}
	}
	
	/**
	 * Moves the rendered file from the temp folder into the PNG or SVG pictures folder under the
	 * same name, then ends the export. If the temp file is missing, it returns without changing
	 * state.
	 */
	private void exportToPictures()
	{
		File inFile = new File(mExportParams.getFileName());
		if(inFile != null && inFile.exists())
		{
            try
            {
                String pictureFolder = PICTURES_FOLDER_PNG;
                if(mExportParams.getOutputType() == ExportParams.OUT_PNG)
                {
                    pictureFolder = PICTURES_FOLDER_PNG;
                }
                else if (mExportParams.getOutputType() == ExportParams.OUT_SVG)
                {
                    pictureFolder = PICTURES_FOLDER_SVG;
                }

                String outPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + pictureFolder;
                File outPath = new File(outPathName);

                if(outPath != null && outPath.exists()==true && outPath.isDirectory()==true)
                {
                    // nothing
                }
                else
                {
                    outPath.mkdirs();
                }

                File outFile = new File(outPathName, inFile.getName());
                Log.d(TAG, "=== inFileName:" + inFile.getAbsolutePath() + ", outFileName:" + outFile.getAbsolutePath());
                inFile.renameTo(outFile);

                mExportParams.reset();
                setExportStatus(EXPORT_END);
                // The media scanner broadcast asks the system to index the moved file so gallery
                // apps can see it.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));
                MainActivity.InkMainActivity().unlockOrientation();
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }

		}
	}
	
	/**
	 * Sends the file to an email app through a send intent with a file Uri and a subject. The file
	 * name is read into the intent before params are reset, and the export counts as ended once
	 * the activity is started.
	 */
	private void exportToEmail()
	{
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mExportParams.getFileName())));
		intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.export_email_subject));
		
		mExportParams.reset();
        setExportStatus(EXPORT_END);
        MainActivity.InkMainActivity().startActivityForResult(intent, MainActivity.EXPORT_TO_MAIL_REQUEST_CODE);
        MainActivity.InkMainActivity().unlockOrientation();
	}
	
	/**
	 * Uploads through the mDropit created earlier for this export. Progress goes to the bar, and
	 * completion ends it after 500 ms with a done message, which leads onProgressCompleted from
	 * UPLOAD to END.
	 */
	private void exportToDropbox()
	{	
		try
		{
			mOnDropitListener = new onDropitListener()
			{
				@Override
				public void onDropitCompleted()
				{
					mExportProgress.end(false, true, 500, R.string.export_done);
					MainActivity.InkMainActivity().unlockOrientation();
				}
				@Override
				public void onProgress(double value)
				{
					mExportProgress.updateProgress(value);
				}	        	
			};

			String fileName = mExportParams.getFileName();
			mDropit.setOnDropitListener(mOnDropitListener);
			mDropit.send(fileName);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}

    /**
     * In prepare or render it is true only while both async references are set, between
     * exportDocumentToFile and onFinishExportToFile. During a Dropbox upload it asks mDropit;
     * every other case is false.
     */
    public boolean isInExport()
    {
        boolean result = false;
        if (mExportStatusIndex == EXPORT_TO_PREPARE || mExportStatusIndex == EXPORT_TO_RENDER)
        {
            result = (mAsyncOperation != null && mAsyncProgress != null) ? true : false;
        }
        else if (mExportStatusIndex == EXPORT_TO_UPLOAD)
        {
            if( mExportParams.getDestination() == ExportParams.DES_DROPBOX )
            {
                result = mDropit.isUploading();
            }
        }
        return result;
    }

    /**
     * Synchronously stops whatever isInExport reports running, either the render's async operation
     * or the Dropbox upload; when idle it does nothing.
     */
    public void cancelAndFinalizeSync()
    {
        if (isInExport())
        {
            if (mExportStatusIndex == EXPORT_TO_PREPARE || mExportStatusIndex == EXPORT_TO_RENDER)
            {
                mAsyncOperation.cancelAndFinalizeSync();
            }
            else if (mExportStatusIndex == EXPORT_TO_UPLOAD)
            {
                if( mExportParams.getDestination() == ExportParams.DES_DROPBOX )
                {
                    mDropit.cancelUpload();
                }
            }
        }
    }
	
}
