/*
 * Runs the main drawing screen. It hosts the GL surface that a native engine draws into, and it
 * drives that engine by name through DynamicDispatch calls such as undo, fit-to-view, tool
 * invocation and viewport sizing. Menu buttons, popups, palettes, dialogs and pen events each end
 * in one of those calls or in GalleryData, BrushManager or ColorManager. Before a sub-activity
 * opens, the document is saved behind a cover that blocks touches. When the sub-activity returns,
 * its request code decides whether a document is reloaded or an underlay image is set. Pen and UI
 * flags are kept in private shared preferences, and static accessors expose the latest instance,
 * its content view and the application object to other classes.
 */
package com.cyvatro.sketchbookink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cyvatro.sketchbookink.brush.Brush;
import com.cyvatro.sketchbookink.brush.BrushManager;
import com.cyvatro.sketchbookink.brush.BrushPaletteAdapter;
import com.cyvatro.sketchbookink.brush.BrushPaletteView;
import com.cyvatro.sketchbookink.color.ColorManager;
import com.cyvatro.sketchbookink.color.ColorPaletteAdapter;
import com.cyvatro.sketchbookink.color.SkbColor;
import com.cyvatro.sketchbookink.export.ExportCombo;
import com.cyvatro.sketchbookink.gallery.GalleryData;
import com.cyvatro.sketchbookink.gallery.GalleryMain;
import com.cyvatro.sketchbookink.layereditor.DensityAdaptor;
import com.cyvatro.sketchbookink.layereditor.LayerEditor;
import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.cyvatro.sketchbookink.preprocess.FlurryKey;
import com.cyvatro.sketchbookink.preprocess.PreprocessUtility;
import com.cyvatro.sketchbookink.preprocess.Preprocess_Pen;
import com.cyvatro.sketchbookink.sketchbook.AboutActivity;
import com.cyvatro.sketchbookink.sketchbook.HelpActivity;
import com.cyvatro.sketchbookink.sketchbook.SettingsActivity;
import com.cyvatro.sketchbookink.util.OnBtnGestureListener;
import com.cyvatro.sketchbookink.widget.ColorPuck;
import com.cyvatro.sketchbookink.widget.IndicatorPopup;
import com.cyvatro.sketchbookink.widget.InkSlider;
import com.cyvatro.sketchbookink.widget.NotificationController;
import com.cyvatro.sketchbookink.widget.NotificationPuck;
import com.cyvatro.sketchbookink.widget.Palette;
import com.cyvatro.sketchbookink.widget.coloreditor.OnColorChangeListener;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.Application;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.GLSurfaceView;
import com.evrinex.ak.MainRenderer;
import com.evrinex.ak.Property;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {

    static final String TAG = "Ink.MainActivity";

    static {
        try {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("KalpanaUI");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Set through setInkApp. onCreate hands this object to the renderer and to the surface's
     * initialize call, so it must be set before the activity is created.
     */
    private static Application m_app;
    /**
     * Points to the most recently created instance. Dialog and popup listeners reach hideSystemBar
     * through it. initBrush and initColorPuck also read it, which is why onCreate assigns it
     * before calling them.
     */
    private static MainActivity m_mainActivity;
    private static View m_contentView;

    /**
     * The GL surface from the layout. Its visibility is switched off while a gallery document
     * loads and back on by mPostLoadDocumentHandler.
     */
    private GLSurfaceView m_view;

    /**
     * Created by initExport during onCreate. onSaveInstanceState and onResume use it without a
     * null check, so they rely on onCreate having run first.
     */
    private ExportCombo mExportCombo = null; 

    /**
     * onActivityResult acts only on the gallery and image-selection codes. For every other code it
     * only clears the recorded sub-activity.
     */
    public static final int GALLERY_ACTIVITY_REQUEST_CODE = 10;
    /**
     * The target size for the longer side of a decoded underlay image, passed as reqSize to
     * calculateInSampleSize.
     */
    public static final int MAX_UNDERLAY_SIZE = 1280;
    public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 12;
    public static final int RETURN_FROM_TUTORIAL_REQUEST_CODE = 13;
    public static final int RETURN_FROM_ABOUT_REQUEST_CODE = 14;
    public static final int EXPORT_TO_MAIL_REQUEST_CODE = 15;

    /**
     * Static, and created in onCreate. showNotification and dismissNotification reach the puck
     * only through the controller.
     */
    private static NotificationPuck mNotification;
    private static NotificationController mNotificationController;
    private IndicatorPopup mPopup; //NewCanvas & Gallery share one
    private ColorPuck mColorPuck;
    private SharedPreferences mSharedPrefs;
    /**
     * Static, so it outlives a recreated instance. onCreate relaunches the matching sub-activity
     * when this is set, and onActivityResult clears it.
     */
    private static Activity mSubActivity = null;

    /**
     * Fires after the delay that onActivityResult sets when the gallery returns OK, and it ignores
     * the message contents. It syncs the engine with the loaded document and fits it to the view.
     * It then shows the surface again, reapplies fullscreen and hides the loading notice.
     */
    private Handler mPostLoadDocumentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            postNewDocument(true);
            m_view.setVisibility(View.VISIBLE); 
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mNotification.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * mOpenIntentHandler delays the save-then-launch in saveDocumentAndOpenIntent.
     * mInvalidateMainViewHandler runs the delayed window-flag update in invalidateMainView.
     */
    private final Handler mOpenIntentHandler = new Handler();
    private final Handler mInvalidateMainViewHandler = new Handler();

    private InkSlider mBrushSizeController;

    /**
     * showSMenu installs this on the S-menu area, so a tap anywhere on the area outside the menu
     * closes it.
     */
    private View.OnClickListener mOnOutsideSMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSMenu();
        }
    };

    /**
     * The layout listeners from initHideAllUI set these flags as each view first gets a non-empty
     * layout. hideAllUI acts only once all three are true, then resets them.
     */
    private boolean mMenuBarLayoutChanged = false;
    private boolean mBPaletteLayoutChanged = false;
    private boolean mCPaletteLayoutChanged = false;
    /**
     * Keeps the brush palette view, the size slider and the pen mode in step with the brush that
     * BrushManager reports as activated. It is registered in initBrush and onResume and removed in
     * onPause.
     */
    private BrushManager.OnBrushActivatedListener mOnBrushActivatedListener =
    new BrushManager.OnBrushActivatedListener() {
        @Override
        public void onBrushActivated(Brush activeBrush) {
            BrushPaletteView bpv = (BrushPaletteView) findViewById(R.id.brush_paletteView);
            bpv.updateBrush();
            mBrushSizeController.setProgress(activeBrush.getSizePercentage());
            
            activeBrush.updatePenMode();    // respect user's Spen mode setting
        }
    };

    /**
     * onLayerEditor creates this on first use. It stays null until then, so every hide call checks
     * for null first.
     */
    private LayerEditor mLayerEditor = null;
    /**
     * True between onResume and onPause. onConfigurationChanged reads it to put off orientation
     * work while the activity is not in front.
     */
    private boolean mActivityIsActive = false;
    /**
     * Set when a configuration change arrives while the activity is inactive. onResume then runs
     * onConfigChangedForOrientation, and that method clears the flag.
     */
    private boolean mConfigChangedPending = false;

    /**
     * The last state passed to onPenDetached. penIsDetached returns it only when a pen detach
     * listener exists.
     */
    private boolean mPenIsDetached = false;

    /**
     * Keys in mSharedPrefs. Once the pen palette flag is true, it also unlocks the pen mode items
     * in onInfo. The pen mode key is read with a default of true, and initSPen writes true when
     * the key is absent.
     */
    private final String mShowSPenPaletteKey = "com.cyvatro.sketchbookink.showSPenPalette";
    private final String mShowAllUIKey = "com.cyvatro.sketchbookink.showAllUI";
    private final String mPenModeKey = "com.cyvatro.sketchbookink.penmodeonly";
    private final String mDataCollectionKey = "com.cyvatro.sketchbookink.dataCollection"; 
    private final String mDontShowPenModeWarningKey = 
    "com.cyvatro.sketchbookink.dontShowPenModeWarning"; 

    /**
     * Brings the native engine in line with a newly loaded or created document. It re-invokes the
     * current tool named in the session properties, sizes the viewport to the display, fits the
     * canvas only when asked, and resets the layer editor's current layer. Every document change
     * in this class ends with a call here, and onCreate calls it too.
     */
    private void postNewDocument(boolean wantFitToView) {
        DynamicDispatch.callFunction("invokeTool",
                Property.getSessionProperties().get("ak.tools.currentTool").stringValue());
        
        Point ds = new Point();
        // getSize gives the display size in pixels, for example 1280 by 800 on a landscape screen,
        // and those two numbers become the viewport size.
        getWindowManager().getDefaultDisplay().getSize(ds);
        DynamicDispatch.callFunction("resizeViewport", ds.x, ds.y);

        if (wantFitToView) {
            DynamicDispatch.callFunction("fitCanvasToView");
        }
        
        LayerEditorDelegate.resetCurrentLayerFromFramework();
    }

    /**
     * Returns 1 when both sides are within reqSize. Otherwise it returns the longer side divided
     * by reqSize, rounded to the nearest whole number. For 4000 by 3000 with reqSize 1280, the
     * width branch gives 3.125, which rounds to 3. A square 2000 by 2000 takes the height branch,
     * and 1.5625 rounds to 2. A side of 1900 gives 1.48, which rounds to 1, so the decoded side
     * can still be larger than reqSize.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqSize || width > reqSize) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) width / (float) reqSize);
            } else {
                inSampleSize = Math.round((float) height / (float) reqSize);
            }

        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(String pathName,
            int reqSize) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. The second
        // pass decodes with the computed sample size. It returns null when the file cannot be
        // decoded, a case onActivityResult checks for.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Uses the same two-pass decode as the file version, but for a drawable resource. The template
     * underlays use this path.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
            int resId, int reqSize) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqSize);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Handles sub-activity results. For every result the recorded sub-activity is cleared first,
     * so a later onCreate does not relaunch it. A gallery OK shows a loading notice, hides the
     * surface and schedules the post-load handler 800 ms later. An image selection is resolved to
     * a file path, decoded and set as the underlay. Any exception is logged and the result is
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setSubActivity(null); // sub-activity finally finished, clear the state
        
        try {
            if (requestCode == GALLERY_ACTIVITY_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    mNotification.setNotificationString(getString(R.string.notification_loading));
                    mNotification.setVisibility(View.VISIBLE);
                    mNotification.invalidate();

                    // The surface stays hidden while the document loads. mPostLoadDocumentHandler
                    // makes it visible again.
                    m_view.setVisibility(View.INVISIBLE);
                    mPostLoadDocumentHandler.sendEmptyMessageDelayed(0, 800);
                }
            }
            else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    // The MediaStore DATA column holds the file path behind a content URI. When
                    // the query returns no cursor, the URI's own path is used instead.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);

                    String picturePath;
                    if (cursor != null) {
                        try {
                            // The cursor is closed in finally even when reading the column throws.
                            // That exception then reaches the outer catch, and no underlay is set.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                     } else {
                        picturePath = selectedImage.getPath();
                     }

                    Bitmap bitmap = decodeSampledBitmapFromFile(picturePath,
                            MAX_UNDERLAY_SIZE);

                    // When the decode fails and returns null, the underlay is left unchanged.
                    if (null != bitmap) {
                        LayerEditorDelegate.setUnderlayImage(bitmap);
                        LayerEditor.getLayerEditor().updateUnderlayElement();

                        // After the underlay is updated, the surface is set invisible and straight
                        // back to visible, so it ends visible.
                        m_view.setVisibility(View.INVISIBLE);
                        m_view.setVisibility(View.VISIBLE);
                    }
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // Pop up a pen mode warning unless the user chose not to see it again
    public void onPenModeWarning(View v) {
        // The dialog shows when the key was never written or holds false. In this class the key is
        // only ever written as true, so once the box is ticked the dialog does not appear again.
        if (!mSharedPrefs.contains(mDontShowPenModeWarningKey) ||
            !mSharedPrefs.getBoolean(mDontShowPenModeWarningKey, true)) {
            // Created from the builder so that the layout holding the "don't show again" check box
            // can be set as its view before it is shown.
            final AlertDialog penModeWarningDialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dontshowLayout = 
                (LinearLayout) inflater.inflate(R.layout.layout_dontshowagain, null);
                    
            penModeWarningDialog.setView(dontshowLayout);
            
            penModeWarningDialog.setTitle(getString(R.string.dialog_title));
            
            // The message text depends on the pen-feature check in Preprocess_Pen, which gives one
            // wording for that pen and another for a generic stylus.
            if (Preprocess_Pen.WantSamsungFeature()) {
                penModeWarningDialog.setMessage(getString(R.string.dialog_penmode_warning));
            } else {
                penModeWarningDialog.setMessage(getString(R.string.dialog_stylus_penmode_warning));
            }

            penModeWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.dialog_confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            
            // The negative button turns pen mode off. It writes false to the pen mode key and then
            // has the current brush reread the mode, with a notice shown and dismissed around the
            // change.
            penModeWarningDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.menu_pen_mode_disable),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showNotification(getString(R.string.notification_penmode_disable));
                            mSharedPrefs.edit().putBoolean(mPenModeKey, false).commit();
                            
                            Brush currentBrush = BrushManager.instance().getCurrentBrush();
                            currentBrush.updatePenMode();
                            
                            dismissNotification();
                        }
                    });
                
            // Runs when either button is pressed and also on cancel or an outside touch, so the
            // check box is saved however the dialog closes. It then hides the system bar again.
            penModeWarningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg) {
                    CheckBox dontShowChk = (CheckBox) penModeWarningDialog.findViewById(R.id.dontshowchk);
                    if (dontShowChk.isChecked()) {
                        mSharedPrefs.edit().putBoolean(mDontShowPenModeWarningKey, true).commit();
                    }
                    InkMainActivity().hideSystemBar();
                }
            });
            
            penModeWarningDialog.setCancelable(true);               
            penModeWarningDialog.setCanceledOnTouchOutside(true);
            penModeWarningDialog.setIcon(R.drawable.sketchbook_ink_dialog_icon);
            penModeWarningDialog.show();            
        }
    }

    // Pop up a warning about pressure-sensitive brushes
    public void onPressureBrushWarning(View v) {
        AlertDialog warningDialog = new AlertDialog.Builder(this).create();
        warningDialog.setTitle(getString(R.string.dialog_title));
        
        if (Preprocess_Pen.WantSamsungFeature()) {
            warningDialog.setMessage(getString(R.string.dialog_spen_warning));
        } else {
            warningDialog.setMessage(getString(R.string.dialog_stylus_warning));
        }
        
        // The listener does nothing because the dialog closes itself when the button is pressed.
        // The dismiss listener then hides the system bar.
        warningDialog.setButton(getString(R.string.dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
           
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg) {
                InkMainActivity().hideSystemBar();
            }
        });
        
        warningDialog.setCancelable(true);
        warningDialog.setCanceledOnTouchOutside(true);
        warningDialog.setIcon(R.drawable.sketchbook_ink_dialog_icon);
        warningDialog.show();
    }    
    
    /**
     * Casts to the engine's Application type. Passing any other Application subclass throws
     * ClassCastException.
     */
    public static void setInkApp(android.app.Application app) {
        m_app = (Application) app;
    }

    public static Application InkApp() {
        return m_app;
    }

    /**
     * Both accessors return null until the first onCreate runs. After that they return the latest
     * instance and its content view.
     */
    public static MainActivity InkMainActivity() { return m_mainActivity;}
    public static View InkContentView() { return m_contentView; }

    /**
     * A request code of -1 makes the launch use startActivity, so no result comes back.
     */
    private void saveDocumentAndOpenIntent(final Intent intent) {
        saveDocumentAndOpenIntent(intent, -1);
    }

    /**
     * Shows a saving notice and the touch-blocking cover. After 500 ms it saves, which happens
     * only if the document was modified, because the call passes false, false. It then launches
     * the intent with or without a result and sets the slide transition. The cover stays up until
     * onResume hides it.
     */
    private void saveDocumentAndOpenIntent(final Intent intent, final int requestCode) {
        showNotification(getString(R.string.notification_saving));
        findViewById(R.id.main_cover_area_layout).setVisibility(View.VISIBLE);

        mOpenIntentHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveDocument(false, false);
                dismissNotification();
                if (requestCode == -1) {
                    startActivity(intent);
                }
                else {
                    startActivityForResult(intent, requestCode);
                }
                overridePendingTransition(R.animator.anim_in_lefttoright,
                        R.animator.anim_out_lefttoright);
            }
        }
        , 500);
    }

    /**
     * Pins the screen to its current orientation. onPause calls this, and onResume undoes it with
     * unlockOrientation after any pending orientation work has run.
     */
    public void lockOrientation() {
        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT: {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // In portrait, a rotation of 90 or 180 requests reverse portrait and any other
            // rotation requests portrait. For example, ROTATION_0 gives
            // SCREEN_ORIENTATION_PORTRAIT.
            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
        }
        case Configuration.ORIENTATION_LANDSCAPE: {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // In landscape, a rotation of 0 or 90 requests landscape, and 180 or 270 requests
            // reverse landscape. Any configuration orientation other than these two requests
            // nothing.
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            break;
        }
        }
    }

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Re-lays the screen for a new orientation. It dismisses the open popup, moves the colour puck
     * for the new display size, sends the rotation name to the engine, clears the pending flag and
     * redraws both palettes.
     */
    private void onConfigChangedForOrientation() {
        if (mPopup != null) {
            mPopup.dismiss();
        }

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);

        if (mColorPuck != null) {
            mColorPuck.relocateColorPuck(pt.x, pt.y, 0, 0); 
        }

        String orientation = null;
        int rotation = display.getRotation();
        // Each rotation maps to an orientation string resource. An unknown value maps to
        // orient_down here, whereas initOrientationProperty maps it to orient_up.
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = getString(R.string.orient_up);
                break;
            case Surface.ROTATION_90:
                orientation = getString(R.string.orient_left);
                break;
            case Surface.ROTATION_180:
                orientation = getString(R.string.orient_down);
                break;
            case Surface.ROTATION_270:
                orientation = getString(R.string.orient_right);
                break;
            default:
                orientation = getString(R.string.orient_down);
                break;
        }
        DynamicDispatch.callFunction("setDeviceOrientation", orientation);
        mConfigChangedPending = false;

        // Invalidate both palettes so their scroll indicators get refreshed.
        View bPalette = findViewById(R.id.brush_paletteView);
        bPalette.invalidate();
        View cPalette = findViewById(R.id.color_paletteView);
        cPalette.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("MainActivity", "onConfigChanged");

        // While the activity is paused the change is only recorded, and onResume handles it later.
        if (!mActivityIsActive) {
            mConfigChangedPending = true;
        } else {
            onConfigChangedForOrientation();
        }
    }

    public void showNotification(String msg) {
        mNotificationController.show(msg);
    }

    public void showNotification(String msg, NotificationController.onNotificationListener listener) {
        mNotificationController.show(msg, listener);
    }

    public void dismissNotification() {
        mNotificationController.dismiss();
    }

    /**
     * Saves through GalleryData when the engine reports a modification, and a null answer counts
     * as unmodified. An unmodified document is saved only when saveDocIfNoFilename is true and the
     * filename is an empty string; a null filename never triggers that save. Every caller in this
     * class passes false, false, so only modified documents are saved.
     */
    public void saveDocument(boolean saveDocIfNoFilename, boolean saveAs) {

        Boolean hasBeenModified = (Boolean)DynamicDispatch.callFunction("hasCurrentDocumentBeenModified");

        if (hasBeenModified != null && hasBeenModified) {
            GalleryData.instance().saveDocument(saveAs);
        } else {
            String filename = (String) DynamicDispatch.callFunction("getCurrentDocumentFilename");
            if (saveDocIfNoFilename && filename != null && filename.isEmpty()) {
                GalleryData.instance().saveDocument(saveAs);
            }
        }        
    }

    /**
     * Closes the popup and shows the saving notice and cover. After 500 ms it saves the current
     * document if modified, creates a new document by passing true to createDocumentByAspect,
     * syncs the engine with fit-to-view and removes the cover.
     */
    public void onGalleryMenu_NewCanvasPortrait(View v) {
        mPopup.dismiss();

        showNotification(getString(R.string.notification_saving));
        final View coverView = findViewById(R.id.main_cover_area_layout);
        coverView.setVisibility(View.VISIBLE);

        // A new Handler is created per call on the UI thread, so the runnable also runs on that
        // thread where the views can be touched.
        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveDocument(false, false);
                showNotification(getString(R.string.notification_loading));
                GalleryData.instance().createDocumentByAspect(true);
                postNewDocument(true);
                dismissNotification();
                coverView.setVisibility(View.GONE);
            }
        }
        , 500);
    }

    /**
     * The same flow as the portrait handler, except it passes false to createDocumentByAspect.
     */
    public void onGalleryMenu_NewCanvasHorizontal(View v) {
        mPopup.dismiss();

        showNotification(getString(R.string.notification_saving));
        final View coverView = findViewById(R.id.main_cover_area_layout);
        coverView.setVisibility(View.VISIBLE);

        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveDocument(false, false);
                showNotification(getString(R.string.notification_loading));
                GalleryData.instance().createDocumentByAspect(false);
                postNewDocument(true);
                dismissNotification();
                coverView.setVisibility(View.GONE);
            }
        }
        , 500);
    }

    /**
     * Swaps the gallery popup's contents for the new-canvas menu within the same popup. Because of
     * that, the portrait and horizontal handlers can dismiss it through mPopup.
     */
    public void onGalleryMenu_NewCanvas(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.menu_newcanvas, null);
        mPopup.showNewContent(layout, false);
    }

    /**
     * Uses the same 500 ms cover and notice as the new-canvas handlers. The save-as here runs
     * whether or not the document was modified.
     */
    public void onGalleryMenu_DuplicateCanvas(View v) {
        mPopup.dismiss();

        showNotification(getString(R.string.notification_saving));
        final View coverView = findViewById(R.id.main_cover_area_layout);
        coverView.setVisibility(View.VISIBLE);

        Handler timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The current canvas is stored as a new file, changed or not, and stays open
                // under that name.
                GalleryData.instance().saveDocument(true);
                showNotification(getString(R.string.notification_loading));
                GalleryData.instance().init(true);
                postNewDocument(true);
                dismissNotification();
                coverView.setVisibility(View.GONE);
            }
        }
        , 500);
    }

    /**
     * Asks for confirmation first. Confirm does nothing unless the engine reports changes, and
     * cancel only closes the dialog. Either way the dismiss listener hides the system bar.
     */
    public void onGalleryMenu_RevertCanvas(View v) {
        mPopup.dismiss();

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.dialog_revert_title));
        dialog.setMessage(getString(R.string.dialog_revert_document));
        dialog.setButton(getString(R.string.dialog_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        dial.dismiss();
                        Boolean modified = (Boolean)DynamicDispatch.callFunction(
                                "hasCurrentDocumentBeenModified");
                        if (modified) {
                            showNotification(getString(R.string.notification_loading));
                            GalleryData.instance().init(true);
                            int selection = GalleryData.instance().getSelection();
                            // Selection -1 means the document has no gallery entry. A blank canvas
                            // with the same aspect is created instead, portrait when the ratio is
                            // above 1.0.
                            if (selection == -1) {
                                Double aspectRatio = (Double)DynamicDispatch.callFunction(
                                        "getCanvasAspectRatio");
                                GalleryData.instance().createDocumentByAspect(aspectRatio > 1.0);
                            } else {
                                GalleryData.instance().openDocument(selection);
                            }

                            postNewDocument(true);
                            dismissNotification();
                        }
                    }
                });
        // setButton3 places cancel as the neutral button, next to the confirm button set above.
        dialog.setButton3(getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        dial.dismiss();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg) {
                InkMainActivity().hideSystemBar();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setIcon(R.drawable.sketchbook_ink_dialog_icon);
        dialog.show();
    }

    /**
     * Opens the gallery with the resetSelection extra through the save-then-launch path.
     * onActivityResult handles the result under the gallery request code.
     */
    public void onGalleryMenu_Gallery(View v) {
        mPopup.dismiss();

        Intent intent = new Intent(this, GalleryMain.class);
        intent.putExtra("resetSelection", true);
        saveDocumentAndOpenIntent(intent, GALLERY_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Builds a new popup on each call and stores it in mPopup, which the menu item handlers then
     * dismiss. Revert is enabled exactly when the engine reports changes. Duplicate is enabled
     * unless the filename is the empty string, and a null filename also enables it.
     */
    public void onGallery(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.menu_gallery, null);
        mPopup = new IndicatorPopup(getBaseContext(), IndicatorPopup.INDICATORPOPUP_VERTICAL, layout);
        mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {
            @Override
            public void onPopupDismissed(IndicatorPopup popup) {
                InkMainActivity().hideSystemBar();
                Log.d("MainActivity", "mPopup dismissed");
            }
        });
        
        Boolean modified = (Boolean)DynamicDispatch.callFunction(
                "hasCurrentDocumentBeenModified");
        String filename = (String)DynamicDispatch.callFunction(
                "getCurrentDocumentFilename");
        boolean hasFilename = (filename == null || !filename.isEmpty());

        Button revert = (Button) layout
                .findViewById(R.id.menu_canvas_revert_button);
        revert.setEnabled(modified);
        Button duplicate = (Button) layout
                .findViewById(R.id.menu_canvas_duplicate_button);
        duplicate.setEnabled(hasFilename);
        
        mPopup.show(v, true);
    }

    /**
     * The tutorial screen receives string extras "true" and "false" that show its back button and
     * hide its done button. onCreate builds the same extras when it relaunches this screen.
     */
    public void onInfoMenu_tourGuide(View v) {
        mPopup.dismiss();

        Intent intent = new Intent(this, HelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("showBackButton", "true");
        bundle.putString("showDoneButton", "false");
        intent.putExtras(bundle);

        saveDocumentAndOpenIntent(intent, RETURN_FROM_TUTORIAL_REQUEST_CODE);
    }

    /**
     * Settings opens under RETURN_FROM_ABOUT_REQUEST_CODE. For that code onActivityResult only
     * clears the recorded sub-activity.
     */
    public void onInfoMenu_settings(View v) {
        mPopup.dismiss();
        
        Intent intent = new Intent(this, SettingsActivity.class);
        saveDocumentAndOpenIntent(intent, RETURN_FROM_ABOUT_REQUEST_CODE);
    }
    
    /**
     * Goes through the save-then-launch path without a request code, so it uses startActivity and
     * no result comes back.
     */
    public void onInfoMenu_news(View v) {
        mPopup.dismiss();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.drawing-app.example"));

        saveDocumentAndOpenIntent(intent);
    }

    /**
     * Stores pen mode as on and has the current brush reread it. The notice is shown and dismissed
     * within this one call.
     */
    public void onInfoMenu_penmode_enable(View v) {
        showNotification(getString(R.string.notification_penmode_enable));
        mPopup.dismiss();
        
        mSharedPrefs.edit().putBoolean(mPenModeKey, true).commit();
        
        Brush currentBrush = BrushManager.instance().getCurrentBrush();
        currentBrush.updatePenMode();
        
        dismissNotification();
    }
    
    /**
     * The mirror of the enable handler. It stores pen mode as off, then has the current brush
     * reread the setting.
     */
    public void onInfoMenu_penmode_disable(View v) {
        showNotification(getString(R.string.notification_penmode_disable));
        mPopup.dismiss();
        
        mSharedPrefs.edit().putBoolean(mPenModeKey, false).commit();
        
        Brush currentBrush = BrushManager.instance().getCurrentBrush();
        currentBrush.updatePenMode();
        
        dismissNotification();
    }
    
    /**
     * The pen mode items stay hidden until the pen palette has been shown once. After that exactly
     * one item is visible, the one that flips the stored mode, which defaults to on. For example,
     * a stored true shows only the disable item.
     */
    public void onInfo(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.menu_info, null);

        mPopup = new IndicatorPopup(getBaseContext(), IndicatorPopup.INDICATORPOPUP_VERTICAL, layout);
        mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {

            @Override
            public void onPopupDismissed(IndicatorPopup popup) {
                InkMainActivity().hideSystemBar();
            }

        });

        View enable = layout.findViewById(R.id.pen_mode_enable);
        View disable = layout.findViewById(R.id.pen_mode_disable);
        
        boolean hasShown = mSharedPrefs.getBoolean(mShowSPenPaletteKey, false);
        if (hasShown) {
            if (mSharedPrefs.getBoolean(mPenModeKey, true)) {
                enable.setVisibility(View.GONE);
                disable.setVisibility(View.VISIBLE);
            } else {
                enable.setVisibility(View.VISIBLE);
                disable.setVisibility(View.GONE);
            }
        } else {
            enable.setVisibility(View.GONE);
            disable.setVisibility(View.GONE);
        }
        
        mPopup.show(v, true);
    }

    /**
     * Defaults to false, so on a first run initHideAllUI hides the menu bar and both palettes.
     */
    public boolean getShowAllUI() {
        return mSharedPrefs.getBoolean(mShowAllUIKey, false);
    }

    public void setShowAllUI(boolean b) {
        mSharedPrefs.edit().putBoolean(mShowAllUIKey, b).commit();
    }

    /**
     * Slides three views with TranslateAnimation. The menu bar moves vertically by its measured
     * height, the brush palette moves left by its width, and the colour palette moves right by its
     * width. A shown view becomes VISIBLE when its animation starts, and a hidden view becomes
     * GONE when it ends. For example, an animated hide of a menu bar 96 high runs from 0 to -96
     * over 200 ms.
     */
    public void showAllUI(final boolean show, boolean anim) {

        final View menuBar = findViewById(R.id.main_menu);
        final View bPalette = findViewById(R.id.brush_paletteView);
        final View cPalette = findViewById(R.id.color_paletteView);

        final int duration = anim ? 200 : 0;
        int menuBarFrom = 0;
        int menuBarTo = 0;
        int bPaletteFrom = 0;
        int bPaletteTo = 0;
        int cPaletteFrom = 0;
        int cPaletteTo = 0;

        // The measured sizes come from the last layout pass and are zero before the first one.
        // That is why initHideAllUI waits for a real layout before calling this.
        if (show) {
            if (anim) {
                menuBarFrom = -1 * menuBar.getMeasuredHeight();
                menuBarTo = 0;

                bPaletteFrom = -1 * bPalette.getMeasuredWidth();
                bPaletteTo = 0;

                cPaletteFrom = cPalette.getMeasuredWidth();
                cPaletteTo = 0;
            } else {
                menuBarFrom = 0;
                menuBarTo = 0;

                bPaletteFrom = 0;
                bPaletteTo = 0;

                cPaletteFrom = 0;
                cPaletteTo = 0;
            }
        } else {

            if (anim) {
                menuBarFrom = 0;
                menuBarTo = -1 * menuBar.getMeasuredHeight();

                bPaletteFrom = 0;
                bPaletteTo = -1 * bPalette.getMeasuredWidth();

                cPaletteFrom = 0;
                cPaletteTo = cPalette.getMeasuredWidth();
            } else {
                // A hide without animation uses the off-screen offset for both ends. The
                // zero-length animation therefore lands there directly before the view is set to
                // GONE.
                menuBarFrom = -1 * menuBar.getMeasuredHeight();
                menuBarTo = menuBarFrom;

                bPaletteFrom = -1 * bPalette.getMeasuredWidth();
                bPaletteTo = bPaletteFrom;

                cPaletteFrom = cPalette.getMeasuredWidth();
                cPaletteTo = cPaletteFrom;
            }
        }

        TranslateAnimation taMenuBar = new TranslateAnimation(0, 0, menuBarFrom,
            menuBarTo);
        taMenuBar.setDuration(duration);
        taMenuBar.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    menuBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    menuBar.setVisibility(View.VISIBLE);
                }
            }

        });
        menuBar.startAnimation(taMenuBar);

        TranslateAnimation taBPalette = new TranslateAnimation(bPaletteFrom,
            bPaletteTo, 0, 0);
        taBPalette.setDuration(duration);
        taBPalette.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    bPalette.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    bPalette.setVisibility(View.VISIBLE);
                }
            }

        });
        bPalette.startAnimation(taBPalette);

        TranslateAnimation taCPalette = new TranslateAnimation(cPaletteFrom,
            cPaletteTo, 0, 0);
        taCPalette.setDuration(duration);
        taCPalette.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    cPalette.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    cPalette.setVisibility(View.VISIBLE);
                }
            }

        });
        cPalette.startAnimation(taCPalette);
    }

    /**
     * Toggles the stored show-all-UI flag and animates to match it, then redraws the root view.
     */
    public void onMM(View v) {
        boolean showAllUI = getShowAllUI();
        if (showAllUI) {
            showAllUI(false, true);
            setShowAllUI(false);
        } else {
            showAllUI(true, true);
            setShowAllUI(true);
        }

        View rootView = findViewById(R.id.main_activity_root_view);
        rootView.invalidate();
    }

    /**
     * Despite its name, this only reapplies the fullscreen window flag. It runs after 750 ms when
     * delay is true, or otherwise on the handler's next turn, which comes after the current
     * message.
     */
    public void invalidateMainView(boolean delay) {
        int delayMs = delay ? 750 : 0;

        mInvalidateMainViewHandler.postDelayed(new Runnable() {
            public void run() {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, delayMs);
    }

    /**
     * Undo, redo and fit go straight to the engine. The button states change later, when the
     * engine calls undoStatusChangedCB.
     */
    public void onUndo(View v) {
        Log.d(TAG, "Undo");
        DynamicDispatch.callFunction("undoCurrentDocument");
    }

    public void onRedo(View v) {
        Log.d(TAG, "Redo");
        DynamicDispatch.callFunction("redoCurrentDocument");
    }

    public void onFitToView(View v) {
        DynamicDispatch.callFunction("fitCanvasToView");
    }

    /**
     * When the pen-feature check is true, this shows a popup offering library and template
     * choices, and their handlers reuse mPopup. Otherwise it hides the layer editor and goes
     * straight to the image chooser through save-then-launch, and the pick arrives in
     * onActivityResult.
     */
    public void onUnderlayImportClicked(View v) {        
        if (Preprocess_Pen.WantSamsungFeature()) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.menu_import, null);

            mPopup = new IndicatorPopup(getBaseContext(), IndicatorPopup.INDICATORPOPUP_HORIZONTAL,
                    layout);
            mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {

                @Override
                public void onPopupDismissed(IndicatorPopup popup) {
                    InkMainActivity().hideSystemBar();
                }

            });
            mPopup.show(v, true);
        } else {
            if (mLayerEditor != null) {
                mLayerEditor.hide();
            }

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            saveDocumentAndOpenIntent(Intent.createChooser(i, "Select Picture"), 
                    SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The library choice from the import popup closes it and follows the same chooser path as the
     * direct branch.
     */
    public void onUnderlayImportLibrary(View v) {
        mPopup.dismiss();

        if (mLayerEditor != null) {
            mLayerEditor.hide();
        }

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        saveDocumentAndOpenIntent(Intent.createChooser(i, "Select Picture"), 
                SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Sets one of six template drawables as the underlay. Tags "1" to "5" pick their own
     * templates, and any other tag falls through to template 6.
     */
    public void onUnderlayImportTemplateNow(View v) {
        
        if (!Preprocess_Pen.WantSamsungFeature()) {
            // template should be hidden in this Pen model devices
            Log.e("MainActivity", "Error: template should be hidden");
            mPopup.dismiss();
            return;
        }

        Double aspectRatio = (Double)DynamicDispatch.callFunction("getCanvasAspectRatio");
        // The canvas counts as portrait when the aspect ratio is 1.0 or more. That value makes
        // isLandscape false and selects the _portrait drawables for templates 4 to 6.
        boolean isLandscape = (aspectRatio >= 1.0) ? false : true;

        int resId = 0;
        // The tag comes from the tapped view in the template layout. For example, tag "4" with a
        // ratio of 0.75 gives isLandscape true and selects template4.
        String name = (String) v.getTag();
        if (name.equals("1")) {
            resId = R.drawable.template1;
        } else if (name.equals("2")) {
            resId = R.drawable.template2;
        } else if (name.equals("3")) {
            resId = R.drawable.template3;
        } else if (name.equals("4")) {
            if (isLandscape) {
                resId = R.drawable.template4;
            } else {
                resId = R.drawable.template4_portrait;
            }
        } else if (name.equals("5")) {
            if (isLandscape) {
                resId = R.drawable.template5;
            } else {
                resId = R.drawable.template5_portrait;
            }
        } else {
            if (isLandscape) {
                resId = R.drawable.template6;
            } else {
                resId = R.drawable.template6_portrait;
            }
        }

        mPopup.dismiss();
        // The resource is decoded with the same sampling rule as picked images, aiming at
        // MAX_UNDERLAY_SIZE for its longer side.
        Bitmap bitmap = decodeSampledBitmapFromResource(
            InkMainActivity().getBaseContext().getResources(), resId,
            MAX_UNDERLAY_SIZE);
        LayerEditorDelegate.setUnderlayImage(bitmap);
        LayerEditor.getLayerEditor().updateUnderlayElement();
    }

    /**
     * Replaces the import popup's contents with the template grid within the same popup, so
     * onUnderlayImportTemplateNow can dismiss it through mPopup.
     */
    public void onUnderlayImportTemplate(View v) {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.template, null);

        mPopup.showNewContent(layout, false);
    }

    /**
     * Steps the size down by 2 percent and clamps at 0, so a size of 1 gives -1, which becomes 0.
     * The slider is then set to the same value.
     */
    public void onBrushSizeDecrease(View v) {
        Brush currentBrush = BrushManager.instance().getCurrentBrush();
        int sizePercent = currentBrush.getSizePercentage() - 2;
        if (sizePercent < 0) {
            sizePercent = 0;
        }
        currentBrush.setSizePercentage(sizePercent);
        mBrushSizeController.setProgress(sizePercent);
    }

    /**
     * Steps the size up by 2 percent and clamps at 100, so 99 gives 101, which becomes 100.
     */
    public void onBrushSizeIncrease(View v) {
        Brush currentBrush = BrushManager.instance().getCurrentBrush();
        int sizePercent = currentBrush.getSizePercentage() + 2;
        if (sizePercent > 100) {
            sizePercent = 100;
        }
        currentBrush.setSizePercentage(sizePercent);
        mBrushSizeController.setProgress(sizePercent);
    }

    public void onLayerEditor(View v) {
        // only open the layer editor if it isn't already showing
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.editor_layout);

        if (rl.getVisibility() != View.VISIBLE) {

            Log.d(TAG, "Layer Editor");

            // The editor is built once and reused; later calls only show it again.
            if (mLayerEditor == null) {
                mLayerEditor = new LayerEditor(this);
                Log.d("Ink", "Create Layer Editor");
            }

            mLayerEditor.show();
        }
    }

    /**
     * Each S-menu action closes the menu first and then does the same thing as the matching
     * toolbar action.
     */
    public void onSMenuClearLayer(View v) {
        hideSMenu();
        LayerEditorDelegate.clearLayer();
    }

    public void onSMenuFitView(View v) {
        hideSMenu();
        onFitToView(v);
    }

    public void onSMenuUndo(View v) {
        hideSMenu();
        onUndo(v);
    }

    public void onSMenuRedo(View v) {
        hideSMenu();
        onRedo(v);
    }
    
    /**
     * Centres the pen shortcut menu on (x, y) and keeps it inside the area. The left margin is
     * kept between 0 and maxRight minus w, and the top margin between maxTop and maxBottom minus
     * h. For w 200 and h 100 at (50, 300), xLeft is -50, which becomes 0, and yTop is 250. Undo
     * and redo follow the engine's state, and requestLayout applies the new margins.
     */
    private void showSMenu(int x, int y) {
        View v = findViewById(R.id.smenu_area);
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(mOnOutsideSMenuClick);
        }
    
        View smenu = findViewById(R.id.smenu);
        ViewGroup.MarginLayoutParams params =
            (ViewGroup.MarginLayoutParams) smenu.getLayoutParams();
        // These are the measured sizes from the last pass. If the menu has never been measured
        // they are 0, and its corner is placed at the touch point.
        int w = smenu.getMeasuredWidth();
        int h = smenu.getMeasuredHeight();
    
        int maxTop = v.getTop();
        int maxBottom = v.getBottom();
        int maxRight = v.getRight();
    
    
        int xLeft = x - w / 2;
        int yTop = y - h / 2;
    
        if (xLeft < 0) {
            params.leftMargin = 0;
        } else if (xLeft + w > maxRight) {
            params.leftMargin = maxRight - w;
        } else {
            params.leftMargin = xLeft;
        }
    
        if (yTop < maxTop) {
            params.topMargin = maxTop;
        } else if (yTop + h > maxBottom) {
            params.topMargin = maxBottom - h;
        } else {
            params.topMargin = yTop;
        }
    
        Boolean hasUndo = (Boolean)DynamicDispatch.callFunction("canCurrentDocumentUndo");
        v = findViewById(R.id.smenu_undo);
        v.setEnabled(hasUndo);
    
        Boolean hasRedo = (Boolean)DynamicDispatch.callFunction("canCurrentDocumentRedo");
        v = findViewById(R.id.smenu_redo);
        v.setEnabled(hasRedo);
    
        smenu.requestLayout();
    }

    private void hideSMenu() {
        View v = findViewById(R.id.smenu_area);
        if (v.getVisibility() == View.VISIBLE)
            v.setVisibility(View.GONE);
    }

    /**
     * The flag is read by onInfo, onHover and onPenDetached, and set by those pen paths and by
     * onResume when the Pressure tool is current.
     */
    public boolean getDisplayFlagForSBrushPalette() {
        return mSharedPrefs.getBoolean(mShowSPenPaletteKey, false);
    }

    public void setDisplayFlagForSBrushPalette(boolean b) {
        mSharedPrefs.edit().putBoolean(mShowSPenPaletteKey, b).commit();
    }

    /**
     * Returns true only when DemoPicture.jpg exists in the public Pictures directory.
     */
    boolean hasExternalStoragePublicPicture() {
        boolean itExists = false;
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File file = new File(path, "DemoPicture.jpg");
        if (file.exists()) {
            itExists = true;
        }
        return itExists;
    }
    
    /**
     * A canvas ratio above 1.0 sets a portrait page, and 1.0 or less sets a landscape page. For
     * example, 0.75 gives landscape before the export combo opens at the tapped view.
     */
    public void onExport(View v) {
        
        Double aspectRatio = (Double)DynamicDispatch.callFunction("getCanvasAspectRatio");
        if (aspectRatio > 1.0) {
            mExportCombo.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
            Log.d(TAG, "==== orientation PORTRAIT");
        } else {
            mExportCombo.setPageOrientation(Configuration.ORIENTATION_LANDSCAPE);
            Log.d(TAG, "==== orientation LANDSCAPE");
        }
        mExportCombo.show(v);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The engine calls back methods on this instance by their string names. Renaming
        // undoStatusChangedCB or onDrawOnInvisibleLayerCB breaks the link with no compile error.
        DynamicDispatch.registerFunction("onDocumentUndoStatusChanged", this,
            "undoStatusChangedCB");

        DynamicDispatch.registerFunction("onDrawOnInvisibleLayer", this,
               "onDrawOnInvisibleLayerCB");

        // And call it to ensure any initial UI is updated from current state
        undoStatusChangedCB();
        
        // The data collection preference defaults to true. It is kept in a field so that onStop
        // ends an analytics session only when one was started here.
        mFlurrySessionStart = mSharedPrefs.getBoolean(mDataCollectionKey, true);
        if (mFlurrySessionStart) {
            if (PreprocessUtility.IsInkDebug()) {
                FlurryAgent.onStartSession(this, FlurryKey.FLURRY_KEY_DEV);
            } else {
                FlurryAgent.onStartSession(this, FlurryKey.FLURRY_KEY_RELEASE);
            }
        } 
    }    

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered so the engine stops calling back into an activity that is no longer
        // visible. The pen registration made in initSPen is also released.
        DynamicDispatch.unregisterFunction("onDocumentUndoStatusChanged");
        DynamicDispatch.unregisterFunction("onDrawOnInvisibleLayer");
        Preprocess_Pen.unregisterPen(getBaseContext());
        
        if (mFlurrySessionStart) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The order here matters. The layout must be set before any findViewById, the preferences
        // before initSPen and initHideAllUI, and m_mainActivity before initBrush and
        // initColorPuck. m_view must be ready before initSPen passes it on, and the notification
        // controller must exist before anything shows a notice.
        super.onCreate(icicle);

        setContentView(R.layout.main);
        DensityAdaptor.init(this);
        
        mSharedPrefs = this.getBaseContext()
                .getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
        
        m_contentView = findViewById(android.R.id.content);
        m_mainActivity = this;

        m_view = (GLSurfaceView) findViewById(R.id.glSurface);
        m_view.setRenderer(new MainRenderer(m_app, m_view));
        m_view.initialize(m_app);
        
        m_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
              // SYSTEM_UI_FLAG_VISIBLE means the system bars were shown. The hit-detection view is
              // shown so that the next tap hides them again.
              if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                  prepareToHideSystemBarByGetTheFirstHit();
              }
          }});

        // The hit-detection view is shown when the system bars appear. A tap on it calls
        // hideSystemBar, which hides the view again.
        View view = findViewById(R.id.main_detectHit);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSystemBar();
            }});
        
        ImageView coverArea = (ImageView)findViewById(R.id.main_cover_area);
        // The cover consumes every touch, so while the save or new-canvas flows show it, the
        // canvas and buttons beneath receive nothing.
        coverArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }});

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.notification_area);
        mNotification = new NotificationPuck(getBaseContext());
        layout.addView(mNotification);
        mNotificationController = new NotificationController(mNotification);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The engine gets the screen density in dots per inch for its viewport calculations.
        DynamicDispatch.callFunction("setViewportPixelsPerInch", dm.densityDpi);

        // push initial device orientation
        initOrientationProperty();

        initSPen();
        
        initBrush();

        initColor();

        initColorPuck();

        initMenuBar();

        initHideAllUI();
        
        initExport(icicle);
        
        // The document is fitted to the view only when the launching intent carries origin
        // "splash". The extra is removed after it is read.
        boolean fromSplashActivity = false;
        Intent i = getIntent();
        if (i != null && i.hasExtra("origin")) {
            if (i.getStringExtra("origin").equals("splash")) {
                fromSplashActivity = true;
            } else {
                fromSplashActivity = false;
            }
            i.removeExtra("origin");
        }
        
        postNewDocument(fromSplashActivity);
        
        // A recorded sub-activity is relaunched when it is the about, help or gallery screen, and
        // any other class is ignored. The gallery relaunch carries no resetSelection extra.
        if (mSubActivity != null) {
            Class<?> subActivity = mSubActivity.getClass();
            Log.d("MainActivity", "SubActivity is" + subActivity);
            if (subActivity == AboutActivity.class) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivityForResult(intent, RETURN_FROM_ABOUT_REQUEST_CODE);
            } else if (subActivity == HelpActivity.class) {
                Intent intent = new Intent(this, HelpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("showBackButton", "true");
                bundle.putString("showDoneButton", "false");
                intent.putExtras(bundle);
                startActivityForResult(intent, RETURN_FROM_TUTORIAL_REQUEST_CODE);
            } else if (subActivity == GalleryMain.class) {
                Intent intent = new Intent(this, GalleryMain.class);
                startActivityForResult(intent, GALLERY_ACTIVITY_REQUEST_CODE);
            }
        }
    }
    
    /**
     * Sends the starting rotation to the engine using the same mapping as
     * onConfigChangedForOrientation, except that unknown values map to orient_up.
     */
    private void initOrientationProperty() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        String orientation = null;

        int rotation = display.getRotation();
        switch (rotation) {
        case Surface.ROTATION_0:
            orientation = getString(R.string.orient_up);
            break;
        case Surface.ROTATION_90:
            orientation = getString(R.string.orient_left);
            break;
        case Surface.ROTATION_180:
            orientation = getString(R.string.orient_down);
            break;
        case Surface.ROTATION_270:
            orientation = getString(R.string.orient_right);
            break;
        default:
            orientation = getString(R.string.orient_up);
            break;
        }

        DynamicDispatch.callFunction("setDeviceOrientation", orientation);
    }
     
    /**
     * Static, so all instances share it. onStart overwrites it each time from the data collection
     * preference.
     */
    private static boolean mFlurrySessionStart = true;
    /**
     * Shows the pen brush palette the first time a pen hovers, then stores the flag so it only
     * happens once, and has the current brush reread the pen mode that now applies.
     */
    public void onHover() {
        if (!Preprocess_Pen.WantPenUI()) {
            return;
        }

        boolean hasShown = mSharedPrefs.getBoolean(mShowSPenPaletteKey, false);

        if (!hasShown) {
            BrushPaletteView v = (BrushPaletteView) findViewById(R.id.brush_paletteView);
            v.showSBrushPalette(true, false);
            setDisplayFlagForSBrushPalette(true);

            Brush currentBrush = BrushManager.instance().getCurrentBrush();
            currentBrush.updatePenMode();
        }
    }

    /**
     * A pen button press opens the S-menu at (x, y) unless the engine reports a stroke in
     * progress. It does nothing when the pen UI is off.
     */
    public void onHoverButtonDown(int x, int y) {

        if (!Preprocess_Pen.WantPenUI()) {
            return;
        }

        Boolean inStroke = (Boolean)DynamicDispatch.callFunction("inStroke");
        if (inStroke) {
            Log.d("MainActivity", "can't show SMenu as it's still in stroke");
        } else {
            showSMenu(x, y);
        }
    }

    /**
     * A detach or attach that arrives mid-stroke is ignored, so mPenIsDetached keeps its old
     * value.
     */
    public void onPenDetached(boolean bDetached) {

        if (!Preprocess_Pen.WantPenUI()) {
            return;
        }
        
        Boolean inStroke = (Boolean)DynamicDispatch.callFunction("inStroke");
        if (inStroke) {
            Log.d("MainActivity", "can't perform pen detach feature as it's still in stroke");
        } else {
            // On the first detach this shows the pen palette and stores the flag, as onHover does,
            // provided the palette view exists.
            if (bDetached) {
                // show s pen palette
                boolean hasShown = getDisplayFlagForSBrushPalette();
                if (!hasShown) {
                    BrushPaletteView v = (BrushPaletteView) findViewById(R.id.brush_paletteView);
                    if (null != v) {
                        v.showSBrushPalette(true, false);
                        setDisplayFlagForSBrushPalette(true);
                    }
                }
            }

            mPenIsDetached = bDetached;

            // A detached pen gets a notice matching the stored pen mode, which defaults to on. An
            // attached pen always gets the disable notice. In both cases the current brush then
            // rereads the mode.
            if (mPenIsDetached) {
                int resourceId = R.string.notification_penmode_disable;
                if (mSharedPrefs.getBoolean(mPenModeKey, true)) {
                    resourceId = R.string.notification_penmode_enable;
                }
                showNotification(getString(resourceId));
            } else {
                showNotification(getString(R.string.notification_penmode_disable));
            }

            Brush currentBrush = BrushManager.instance().getCurrentBrush();
            currentBrush.updatePenMode();

            dismissNotification();
        }
    }

    /**
     * Sets up the pen with the GL surface and the application, and gives the S-menu area to the
     * pen menu. Pen mode is written as true only when the key is absent, so later reads that
     * default to true agree with the stored value.
     */
    private void initSPen() {
        Preprocess_Pen.initializePen(getBaseContext(), m_view, m_app);

        View smenuView = findViewById(R.id.smenu_area);
        Preprocess_Pen.initializePenMenu(smenuView);

        if (!mSharedPrefs.contains(mPenModeKey)) {
            mSharedPrefs.edit().putBoolean(mPenModeKey, true).commit();
        }
    }
    
    /**
     * The engine calls this by its registered name when drawing starts on a hidden layer. One
     * button makes the current layer visible, and the other opens the layer editor anchored at the
     * layer button.
     */
    public void onDrawOnInvisibleLayerCB() {
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.dialog_hidden_layer_title));
        alert.setMessage(getString(R.string.dialog_hidden_layer_document));
        alert.setButton(getString(R.string.dialog_hidden_layer_show),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        dial.dismiss();
                        LayerEditorDelegate.setVisibility(LayerEditorDelegate.getCurrentLayer(),
                        true);
                    }
                });
        alert.setButton2(getString(R.string.dialog_hidden_layer_editor),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        dial.dismiss();
                        View v = findViewById(R.id.layer);
                        onLayerEditor(v);
                    }
                });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg) {
                InkMainActivity().hideSystemBar();
            }
        });

        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.setIcon(R.drawable.sketchbook_ink_dialog_icon);
        alert.show();
    }

    /**
     * Fills the two brush palettes from the standard and secondary lists. The slider starts at the
     * current brush's size and then writes changes to whichever brush is current at the time.
     */
    private void initBrush() {
        Palette brushPalette = (Palette) findViewById(R.id.brush_palette);
        List<Brush> brushes = BrushManager.instance().getStandardBrushes();
        BrushPaletteAdapter brushAdapter = new BrushPaletteAdapter(this,
                brushes, brushPalette.getItemLayoutParams(), brushPalette);
        brushPalette.setAdapter(brushAdapter);

        Palette secondaryBrushPalette = (Palette) findViewById(R.id.secondary_brush_palette);
        brushes = BrushManager.instance().getSecondaryBrushes();
        BrushPaletteAdapter secondaryBrushAdapter = new BrushPaletteAdapter(this,
                brushes, secondaryBrushPalette.getItemLayoutParams(), secondaryBrushPalette);
        secondaryBrushPalette.setAdapter(secondaryBrushAdapter);

        Brush currentBrush = BrushManager.instance().getCurrentBrush();
        mBrushSizeController = (InkSlider) findViewById(R.id.brush_size);
        
        int width = MainActivity.InkMainActivity().getWindowManager()
                .getDefaultDisplay().getWidth();
        
        mBrushSizeController.setProgress(currentBrush.getSizePercentage());

        // The current brush is looked up on every change, so after a brush switch the slider
        // drives the new brush.
        mBrushSizeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                Brush currentBrush = BrushManager.instance().getCurrentBrush();
                currentBrush.setSizePercentage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        BrushManager.instance().addOnBrushActivatedListener(mOnBrushActivatedListener);
    }

    private void initColor() {
        Palette colorPalette = (Palette) findViewById(R.id.color_palette);
        List<SkbColor> colors = ColorManager.instance().getColors();
        ColorPaletteAdapter colorAdapter = new ColorPaletteAdapter(this,
            colors, colorPalette.getItemLayoutParams(), colorPalette);

        colorPalette.setAdapter(colorAdapter);
    }

    public ColorPuck getColorPuck() {
        return mColorPuck;
    }

    /**
     * Places the colour puck to the left of the colour palette. The left margin is the display
     * width minus the palette width, minus the puck width, minus 10, and the top margin is a
     * quarter of the puck height plus 50. With a width of 1280, a palette of 100 and a puck of 80
     * by 120, that gives a left margin of 1090 and a top margin of 80.
     */
    private void initColorPuck() {
        ImageView puck = (ImageView) findViewById(R.id.color_puck);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) puck
                .getLayoutParams();

        int width = MainActivity.InkMainActivity().getWindowManager()
                .getDefaultDisplay().getWidth();

        int pw = (int) getBaseContext().getResources().getDimension(
                R.dimen.palette_width);
        int pcw = (int) getBaseContext().getResources().getDimension(
                R.dimen.color_puck_width);
        int pch = (int) getBaseContext().getResources().getDimension(
                R.dimen.color_puck_height);

        // try aligning the color puck in relation to the X-dimension of the
        // color palette
        params.leftMargin = width - pw - pcw - 10;
        params.topMargin = (int) (pch * 0.25) + 50;
        puck.requestLayout();

        mColorPuck = (ColorPuck) puck;
        // The puck is registered here and in onResume as a colour listener, and it is removed in
        // onPause.
        ColorManager.instance().addOnActiveColorChangedListener(mColorPuck);

        mColorPuck.setOnColorChangeListener(new OnColorChangeListener() {

            @Override
            public void onColorChanging(int color) {

            }

            // Only a finished change sets the active colour, and changes still in progress are
            // ignored.
            @Override
            public void onColorChanged(int color) {
                ColorManager.instance().setActiveColor(color);
            }

        });
    }

    /**
     * Called by the engine through its registered name and once from onStart. Each button's icon
     * and enabled state follow canUndo and canRedo.
     */
    public void undoStatusChangedCB() {
        Boolean hasUndo = (Boolean)DynamicDispatch.callFunction("canCurrentDocumentUndo");
        ImageButton btnUndo = (ImageButton) findViewById(R.id.undo);
        btnUndo.setImageResource(hasUndo ?
            R.drawable.toolbar_undo : R.drawable.toolbar_undo_disabled);
        btnUndo.setEnabled(hasUndo);

        Boolean hasRedo = (Boolean)DynamicDispatch.callFunction("canCurrentDocumentRedo");
        ImageButton btnRedo = (ImageButton) findViewById(R.id.redo);
        btnRedo.setImageResource(hasRedo ?
            R.drawable.toolbar_redo : R.drawable.toolbar_redo_disabled);
        btnRedo.setEnabled(hasRedo);
    }

    /**
     * Each toolbar button acts on press through onBtnDown rather than on click. Returning true
     * reports the touch as handled.
     */
    private void initMenuBar() {

        View v = findViewById(R.id.gallery);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onGallery(v);
                return true;
            }

        });

        v = findViewById(R.id.info);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onInfo(v);
                return true;
            }

        });

        v = findViewById(R.id.undo);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onUndo(v);
                return true;
            }

        });

        v = findViewById(R.id.redo);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onRedo(v);
                return true;
            }

        });

        v = findViewById(R.id.fit);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onFitToView(v);
                return true;
            }

        });

        v = findViewById(R.id.layer);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onLayerEditor(v);
                return true;
            }

        });

        v = findViewById(R.id.export);
        v.setOnTouchListener(new OnBtnGestureListener(false) {

            @Override
            public boolean onBtnDown(View v) {
                onExport(v);
                return true;
            }

        });
    }

    /**
     * Acts only after all three views have had a non-empty layout. It then hides them without
     * animation and resets the flags.
     */
    private void hideAllUI() {
        if (mMenuBarLayoutChanged && mBPaletteLayoutChanged
                && mCPaletteLayoutChanged) {
            showAllUI(false, false);
            mMenuBarLayoutChanged = false;
            mBPaletteLayoutChanged = false;
            mCPaletteLayoutChanged = false;
        }
    }

    /**
     * Runs only while the show-all-UI flag is false. Each listener waits for its view's first
     * layout with bounds that are not all zero, so that measured sizes exist for the slide
     * offsets, and then removes itself.
     */
    private void initHideAllUI() {
        boolean showAllUI = getShowAllUI();
        if (!showAllUI) {
            final View menuBar = findViewById(R.id.main_menu);
            final View bPalette = findViewById(R.id.brush_paletteView);
            final View cPalette = findViewById(R.id.color_paletteView);

            menuBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top,
                    int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                    if (!(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                        mMenuBarLayoutChanged = true;
                        hideAllUI();
                        menuBar.removeOnLayoutChangeListener(this);
                    }
                }

            });

            bPalette.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top,
                    int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                    if (!(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                        mBPaletteLayoutChanged = true;
                        hideAllUI();
                        bPalette.removeOnLayoutChangeListener(this);
                    }
                }

            });

            cPalette.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top,
                    int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                    if (!(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                        mCPaletteLayoutChanged = true;
                        hideAllUI();
                        cPalette.removeOnLayoutChangeListener(this);
                    }
                }

            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The export state is saved here, and initExport restores it on the next onCreate.
        mExportCombo.saveDataToBundle(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Marks the activity inactive and pins the orientation. It cancels a running export
        // synchronously, drops the brush and colour listeners, pauses the GL surface and saves the
        // document if it was modified.
        super.onPause();

        mActivityIsActive = false;
        lockOrientation();

        if (mExportCombo != null) {
            if (mExportCombo.isInExport()) {
                mExportCombo.cancelAndFinalizeSync();
            }
        }
        BrushManager.instance().removeOnBrushActivatedListener(
            mOnBrushActivatedListener);
        
        ColorManager.instance().removeOnActiveColorChangedListener(mColorPuck);

        m_view.onPause();

        saveDocument(false, false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        mActivityIsActive = true;

        Property toolNamePty = 
            Property.getSessionProperties().get("ak.tools.currentTool");
        // With the "Pressure" tool current, the pen palette is shown and the flag is stored, so
        // onHover and onPenDetached do not show the palette again. Both branches re-invoke the
        // current tool.
        if (toolNamePty.stringValue().equals("Pressure")) {
            DynamicDispatch.callFunction("invokeTool", toolNamePty.stringValue());
            BrushPaletteView v = (BrushPaletteView) findViewById(R.id.brush_paletteView);
            if (null != v) {
                v.showSBrushPalette(false, true);
                setDisplayFlagForSBrushPalette(true);
            }
        } else {
            DynamicDispatch.callFunction("invokeTool", toolNamePty.stringValue());
        }

        BrushManager.instance().addOnBrushActivatedListener(mOnBrushActivatedListener);

        ColorManager.instance().addOnActiveColorChangedListener(mColorPuck);

        m_view.onResume();

        hideSystemBar();

        // Pending orientation work runs before the orientation is unlocked, so the popup, the puck
        // and the engine's orientation match the screen.
        if (mConfigChangedPending) {
            onConfigChangedForOrientation();
        }
        unlockOrientation();

        // hide the layer editor
        if (mLayerEditor != null)
            mLayerEditor.hide();

        // Resumes any export left off in onPause. The cover that save-then-launch left showing is
        // hidden after this.
        mExportCombo.resumeExport();

        // dismiss cover view
        findViewById(R.id.main_cover_area_layout).setVisibility(View.GONE);
    }

    /**
     * Shows the full-screen hit view, so the first tap anywhere calls hideSystemBar.
     */
    private void prepareToHideSystemBarByGetTheFirstHit() {
        findViewById(R.id.main_detectHit).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the hit view and asks the surface for hidden navigation in low-profile mode. Dialog
     * and popup dismiss listeners call this after they close.
     */
    public void hideSystemBar() {
        View v = findViewById(R.id.main_detectHit);
        v.setVisibility(View.GONE);
        m_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
    
    /**
     * Creates the export combo and restores its state when the activity is recreated from a
     * bundle. The empty click listener makes the export area clickable, so taps on it are consumed
     * instead of reaching the views below.
     */
    private void initExport(Bundle icicle) {
        
        mExportCombo = new ExportCombo(this);
        
        if (icicle != null) {
            mExportCombo.restoreDataFromBundle(icicle);
        }
        
        View exportview = findViewById(R.id.main_export);
        exportview.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
    }

    public SharedPreferences getSharedPrefs() {
        return mSharedPrefs;
    }
    
    /**
     * Without a pen detach listener, the pen always counts as detached.
     */
    public boolean penIsDetached() {
        return Preprocess_Pen.hasPenDetachedListener() ?
                mPenIsDetached :
                true;
    }
    
    /**
     * Stored in the static field. onActivityResult clears it, and onCreate relaunches the matching
     * screen while it is set.
     */
    public void setSubActivity(Activity a) {
        mSubActivity = a;
    }
}
