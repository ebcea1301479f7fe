/*
 * Shows the sketch gallery and turns its button presses into operations on the shared GalleryData
 * singleton before returning to MainActivity. onCreate initialises GalleryData, optionally
 * resetting the selection when the intent asks for it, registers this activity with MainActivity
 * as its sub-activity and enables the buttons that need a selection. The add and delete buttons
 * open an IndicatorPopup held in mPopup, which the menu handlers dismiss. The exit paths clear the
 * sub-activity and finish with RESULT_OK when a document was opened or created, or RESULT_CANCELED
 * otherwise; editing opens the sketch from a delayed handler message so a loading dialog can
 * appear first.
 */
package com.cyvatro.sketchbookink.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.widget.IndicatorPopup;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;
import com.evrinex.ak.Progress;

public class GalleryMain extends Activity implements Progress.INotification {
    private static final String TAG = "GalleryMain";
    /**
     * Set from the application context in each onCreate and null before the first one, so
     * getContext callers must cope with null.
     */
    private static Context mContext = null;
    /**
     * Set by onAddSketch and onDeleteSketch; the menu handlers call dismiss on it without a null
     * check, so they assume a popup is showing.
     */
    private IndicatorPopup mPopup;

    /**
     * Written by onEditSketch just before the delayed message is queued, and read by
     * loadSketchHandler when it runs.
     */
    int mLoadSketchIndex;
    AlertDialog mDialog;

    /**
     * Runs when onEditSketch's delayed message arrives: opens the chosen document with the
     * selection cleared, redraws offscreen through DynamicDispatch, and only then closes the
     * loading dialog and leaves with RESULT_OK.
     */
    private Handler loadSketchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GalleryData.instance().clearSelection();
            GalleryData.instance().openDocument(mLoadSketchIndex);
            DynamicDispatch.callFunction("drawOffscreenOnly");
            mDialog.dismiss();
            MainActivity.InkMainActivity().setSubActivity(null);
            setResult(RESULT_OK);
            finish();
        }
    };

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalleryMain.mContext = getApplicationContext();
        // Clearing the extra right after reading it makes later reads of this intent see false, so
        // the reset is applied only once.
        boolean isReset = getIntent().getBooleanExtra("resetSelection", false);
        getIntent().putExtra("resetSelection", false);
        GalleryData.instance().init(isReset);
        setContentView(R.layout.gallery_main);
        // Runs after setContentView because the buttons are looked up by id in the inflated
        // layout.
        setButtonsState();
        View contentView = findViewById(R.id.gallery_grid);
        // Hides the navigation bar and dims the system bars over the gallery; the add popup's
        // dismiss listener sets the same flags again.
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        MainActivity.InkMainActivity().setSubActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setButtonsState() {
        // Edit, duplicate and delete depend on a selection; the add button is never changed here
        // and keeps its layout state.
        boolean isEnable = GalleryData.instance().isSelected();

        ImageButton edit = (ImageButton) findViewById(R.id.gallery_edit_button);
        ImageButton add = (ImageButton) findViewById(R.id.gallery_add_button);
        ImageButton copy = (ImageButton) findViewById(R.id.gallery_duplicate_button);
        ImageButton delete = (ImageButton) findViewById(R.id.gallery_delete_button);
        if (edit != null) {
            edit.setClickable(isEnable);
            edit.setEnabled(isEnable);
        }
        if (copy != null) {
            copy.setClickable(isEnable);
            copy.setEnabled(isEnable);
        }
        if (delete != null) {
            delete.setClickable(isEnable);
            delete.setEnabled(isEnable);
        }
    }

    public void notifyGallery() {
        GalleryGrid grid = (GalleryGrid) findViewById(R.id.gallery_grid);
        if (grid != null) {
            grid.notifyDataSetChanged();
        }
    }

    /**
     * Passing true asks GalleryData for a portrait canvas; the horizontal variant below passes
     * false and otherwise follows the same steps.
     */
    public void onGalleryMenu_NewCanvasPortrait(View v) {
        GalleryData.instance().clearSelection();
        mPopup.dismiss();
        GalleryData.instance().createDocumentByAspect(true);
        MainActivity.InkMainActivity().setSubActivity(null);
        setResult(RESULT_OK);
        finish();
    }

    public void onGalleryMenu_NewCanvasHorizontal(View v) {
        GalleryData.instance().clearSelection();
        mPopup.dismiss();
        GalleryData.instance().createDocumentByAspect(false);
        MainActivity.InkMainActivity().setSubActivity(null);
        setResult(RESULT_OK);
        finish();
    }

    public void onAddSketch(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.menu_newcanvas, null);
        // The dismiss listener restores the hidden system bars and drops the popup reference, so a
        // later press builds a fresh popup.
        mPopup = new IndicatorPopup(getBaseContext(), IndicatorPopup.INDICATORPOPUP_VERTICAL, menuLayout);
        mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {
            @Override
            public void onPopupDismissed(IndicatorPopup popup) {
                View contentView = findViewById(R.id.gallery_grid);
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                mPopup = null;
            }
        });
        mPopup.show(v, false);
    }

    public void onCopySketch(View v) {
        int index = GalleryData.instance().getSelection();
        // A negative selection means nothing is selected, so there is nothing to copy.
        if(index >= 0) {
            try {
                // On success the copy becomes the selection; if copying throws, the error is only
                // logged and the selection stays as it was.
                int newSelection = GalleryData.instance().copySketch(index);
                GalleryData.instance().setSelection(newSelection);
                notifyGallery();
            } catch(Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    public void onDeleteSketchConfirm(View v) {
        mPopup.dismiss();
        int index = GalleryData.instance().getSelection();
        // deleteSketch returns the index to select next, which becomes the new selection before
        // the grid is redrawn.
        int newSelection = GalleryData.instance().deleteSketch(index);
        GalleryData.instance().setSelection(newSelection);
        notifyGallery();
    }

    public void onDeleteSketch(View v) {
        if(GalleryData.instance().isSelected()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.menu_gallery_delete, null);
            mPopup = new IndicatorPopup(getBaseContext(), IndicatorPopup.INDICATORPOPUP_VERTICAL, menuLayout);
            mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {
                @Override
                public void onPopupDismissed(IndicatorPopup popup) {
                    MainActivity.InkMainActivity().hideSystemBar();
                }
            });
            mPopup.show(v, true);
        }
    }

    public void onBackSketch(View v) {
        // The sub-activity is cleared first, since both branches finish the activity.
        MainActivity.InkMainActivity().setSubActivity(null);
        final int index = GalleryData.instance().getSelection();
        if (index < 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            // A new canvas follows the display's shape: a 800x1280 size gives portrait, 1280x800
            // gives landscape, and a square display counts as portrait.
            boolean isPortrait = (outSize.x <= outSize.y);
            GalleryData.instance().createDocumentByAspect(isPortrait);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void onEditSketch(View v) {
        // With a selection, the sketch is loaded after a loading dialog; without one, the activity
        // simply leaves with RESULT_CANCELED.
        final int index = GalleryData.instance().getSelection();
        if(index >= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mDialog = builder.setMessage(R.string.notification_loading)
                             .setTitle(R.string.dialog_title)
                             .setIcon(R.drawable.sketchbook_ink_dialog_icon)
                             .create();
            mDialog.show();
            mLoadSketchIndex = index;
            // The handler reads mLoadSketchIndex and mDialog, so both are set before the message is
            // queued; the 800 ms delay lets the loading dialog appear first.
            loadSketchHandler.sendEmptyMessageDelayed(0, 800);
        } else {
            MainActivity.InkMainActivity().setSubActivity(null);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onUpdate(Progress p) {

    }
}
