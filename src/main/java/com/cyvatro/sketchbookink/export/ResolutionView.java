/*
 * Lets the user choose an export page size, either from a gallery of presets or by typing a custom
 * width and height linked to a size slider. A PageInfoFactory built in the constructor holds
 * destination and orientation and converts between pixel count, slider progress, width and height.
 * onFinishInflate finds the child views and wires the two mode buttons; setDestination then calls
 * reset, which builds the gallery and installs the slider and editor listeners. Those listeners
 * share mPresentSize as the current custom pixel count. getExportParams fills ExportParams from
 * whichever page the switcher shows, or snaps the custom fields and returns false.
 */
package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cyvatro.sketchbookink.widget.InkSlider;
import com.cyvatro.sketchbookink_gen.R;

/**
 * The view manages the page resolutions, and allows user select their preferred resolutions.
 * 
 */

public class ResolutionView extends LinearLayout {

    // //////////////////////////////////////////////////////////////////////
    // / PRIVATE MEMBER VARIABLE
    // //////////////////////////////////////////////////////////////////////
    private static String TAG = "ResolutionView";

    /**
     * Kept for reset, which needs it to build the gallery adapter and to load the megapixel label.
     */
    private Context mContext = null;

    private ImageButton mBackButton = null;
    private Button mPresetsButton = null;
    private Button mCustomButton = null;
    /**
     * Its label switches between the image and vector export strings, depending on the selected
     * preset's output type or on custom mode.
     */
    private Button mExportButton = null;

    private Gallery mPresetsGallery = null;
    private ImageView mPagePreview = null;
    private EditText mPageHeight = null;
    private EditText mPageWidth = null;
    private TextView mPageSizeText = null;
    private InkSlider mPageSizeBar = null;
    /**
     * Unit suffix loaded in reset and appended to every size text the slider shows.
     */
    private String mMegapixels = null;

    private TextWatcher mPageWidthWatcher = null;
    private TextWatcher mPageHeightWatcher = null;

    /**
     * Child 0 is the presets page and the other child is the custom page; getExportParams tells
     * the modes apart by this index.
     */
    private ViewSwitcher mViewSwitcher = null;

    private View mPresetsView = null;
    private View mCustomView = null;

    /**
     * Last gallery position chosen; it survives reset, where it is clamped to the new page count.
     */
    private int mSelectedPreset = 0;
    /**
     * Slider position, within the 0 to 100 range set in reset.
     */
    private int mProgress = 20;
    /**
     * Current custom pixel count, kept equal to width times height of the shown fields; reset
     * snaps it with getAdjustedSize before use.
     */
    private int mPresentSize = 256000;

    private Button mExport = null;

    /**
     * Owns destination and orientation and does all size conversions, so every size shown here
     * passes through it.
     */
    private PageInfoFactory mPageInfoFactory;

    // //////////////////////////////////////////////////////////////////////
    // / CONSTRUCTOR
    // //////////////////////////////////////////////////////////////////////

    public ResolutionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Created before inflation so it exists when onFinishInflate and later setters run.
        mPageInfoFactory = new PageInfoFactory(this);

    }

    /**
     * Returns true only when the custom fields already hold a snapped size and filling
     * exportParams threw nothing; a null exportParams throws inside the try and yields false.
     */
    public boolean getExportParams(ExportParams exportParams) {
        boolean res = false;
        // The custom-field check runs in both modes, so invalid custom text also blocks a preset
        // export.
        if (parametersValid()) {
            boolean success = true;
            try {
                exportParams.setDestination(mPageInfoFactory.getDestination());
                exportParams.setOrientation(mPageInfoFactory.getOrientation());
                if (mViewSwitcher.getDisplayedChild() == 0) // presets page
                {
                    // Reads the gallery's own selected position rather than mSelectedPreset.
                    final int pos = mPresetsGallery.getSelectedItemPosition();
                    exportParams.setLongSide(mPageInfoFactory.getLongSide(pos));
                    exportParams.setShortSide(mPageInfoFactory.getShortSide(pos));
                    exportParams.setOutputType(mPageInfoFactory.getOutputType(pos));
                }
                else {
                    int w = 0;
                    int h = 0;

                    // Text that fails to parse falls back to a 0 by 0 size, which is still written
                    // into exportParams.
                    try {
                        w = Integer.parseInt(mPageWidth.getText().toString());
                        h = Integer.parseInt(mPageHeight.getText().toString());
                    }
                    catch (NumberFormatException nfe) {
                        Log.e(TAG, nfe.toString());
                        w = 0;
                        h = 0;
                    }

                    // reorder W/H according to orientation
                    if (PageInfoFactory.ORIENTATION_LANDSCAPE == mPageInfoFactory.getOrientation())
                    {
                        exportParams.setLongSide(w);
                        exportParams.setShortSide(h);
                    }
                    else {
                        exportParams.setLongSide(h);
                        exportParams.setShortSide(w);
                    }
                    // Custom sizes always export as PNG.
                    exportParams.setOutputType(ExportParams.OUT_PNG);
                }
            }
            catch (Exception e) {
                success = false;
                Log.e(TAG, e.toString());
            }

            res = success;
        }
        else {
            // snap the entered size to a valid one and report failure
            int curWidth = mPageInfoFactory.getInteger(mPageWidth.getText().toString());
            int curHeight = mPageInfoFactory.getInteger(mPageHeight.getText().toString());
            int adSize = mPageInfoFactory.getAdjustedSize(curWidth * curHeight);
            int width = mPageInfoFactory.getPageWidth(adSize);
            int height = mPageInfoFactory.getPageHeight(adSize);
            int progress = mPageInfoFactory.getProgress(adSize);

            // Stored so that a later reset keeps the snapped size instead of the old one.
            mPresentSize = adSize;
            mPageSizeBar.setProgress(progress);
            mPageWidth.setText(String.valueOf(width));
            mPageHeight.setText(String.valueOf(height));
        }

        return res;
    }

    public void setPageOrientation(int orientation) {
        // Only forwards the value; the shown sizes are recomputed only at the next reset, which
        // setDestination triggers.
        mPageInfoFactory.setOrientation(orientation);
    }

    public void setDestination(int dest) {
        mPageInfoFactory.setDestination(dest);

        // Gallery, preview and size fields depend on the destination, so all are rebuilt here.
        reset();
    }

    public void setBackListener(View.OnClickListener listener) {
        // Does nothing if the button was not found during inflation.
        if (mBackButton != null) {
            mBackButton.setOnClickListener(listener);
        }
    }

    public void setExportListener(View.OnClickListener listener) {
        if (mExportButton != null) {
            mExportButton.setOnClickListener(listener);
        }
    }

    /**
     * Looks up every child view by id; any exception is logged and the remaining lookups are
     * skipped, which leaves the later fields null.
     */
    @Override
    public void onFinishInflate() {
        try {
            mBackButton = (ImageButton) findViewById(R.id.back_button);
            mPresetsButton = (Button) findViewById(R.id.presets_button);
            mCustomButton = (Button) findViewById(R.id.custom_button);
            mExportButton = (Button) findViewById(R.id.export_button);

            mPresetsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) // presets mode
                {
                    mPresetsButton.setBackgroundResource(R.drawable.resolution_mode_active);
                    mCustomButton.setBackgroundResource(R.drawable.resolution_mode_inactive);
                    // The export label follows the type of the last selected preset.
                    if (mPageInfoFactory.getOutputType(mSelectedPreset) == PageInfo.OUTPUT_TYPE_PNG) {
                        mExportButton.setText(R.string.export_export_image);
                    }
                    else {
                        mExportButton.setText(R.string.export_export_vector);
                    }
                    // Moves only when the other page is showing, since calling showPrevious on the
                    // first child would wrap around instead of staying put.
                    if (mViewSwitcher.getCurrentView() != mPresetsView)
                    {
                        mViewSwitcher.showPrevious();
                    }
                }

            });

            mCustomButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) // custom mode
                {
                    mPresetsButton.setBackgroundResource(R.drawable.resolution_mode_inactive);
                    mCustomButton.setBackgroundResource(R.drawable.resolution_mode_active);
                    mExportButton.setText(R.string.export_export_image);
                    // Same guard as in presets mode, so a second tap on the custom button does not
                    // flip the switcher back.
                    if (mViewSwitcher.getCurrentView() != mCustomView)
                    {
                        mViewSwitcher.showNext();
                    }
                }
            });

            mViewSwitcher = (ViewSwitcher) findViewById(R.id.resolution_type_switcher);

            mPresetsView = findViewById(R.id.resolution_presets_view);
            mCustomView = findViewById(R.id.resolution_custom_view);

            // Always starts on the presets page.
            mViewSwitcher.setDisplayedChild(0);

            mPresetsGallery = (Gallery) findViewById(R.id.resolution_presets_gallery);
            mPagePreview = (ImageView) findViewById(R.id.custom_page_preview_image);
            mPageHeight = (EditText) findViewById(R.id.custom_page_height);
            mPageWidth = (EditText) findViewById(R.id.custom_page_width);
            mPageSizeText = (TextView) findViewById(R.id.custom_page_size_text);
            mPageSizeBar = (InkSlider) findViewById(R.id.custom_page_size_seekbar);
        }
        catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    /**
     * Must run after onFinishInflate, because a null view throws here and the exception is only
     * logged, leaving nothing set up; each call installs a new adapter and replaces all listeners.
     */
    private void reset() {
        try {
            // gallery

            GalleryAdapter galleryAdapter = new GalleryAdapter(mContext, mPageInfoFactory);
            mPresetsGallery.setAdapter(galleryAdapter);

            mPresetsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Remembered so the presets button and the next reset can use this preset.
                    mSelectedPreset = pos;

                    if (mPageInfoFactory.getOutputType(pos) == PageInfo.OUTPUT_TYPE_PNG) {
                        mExportButton.setText(R.string.export_export_image);
                    }
                    else {
                        mExportButton.setText(R.string.export_export_vector);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            // Keeps the old choice when it still exists; for example position 5 becomes 2 when the
            // new destination has three pages.
            int sel = Math.min(mSelectedPreset, mPageInfoFactory.getPageCount() - 1);
            mPresetsGallery.setSelection(sel);
            galleryAdapter.notifyDataSetChanged();

            // page preview image

            mPagePreview.setImageBitmap(mPageInfoFactory.getPagePreview());

            // page size

            Resources resources = mContext.getResources();
            mMegapixels = resources.getString(R.string.export_megapixels);

            // Progress values are 0 to 100, which getPageSize and getProgress map to and from
            // pixel counts.
            mPageSizeBar.setMax(100);
            mPageSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Formats with one decimal and grouping, so 2,073,600 pixels reads as "2.1 "
                    // followed by the unit.
                    final double pageSize = mPageInfoFactory.getPageSize(progress);
                    final String text = String.format("%1$,.1f ", pageSize / 1000000.0) + mMegapixels;

                    mPageSizeText.setText(text);
                    mProgress = progress;

                    // Only user drags rewrite the fields; progress set from code leaves typed
                    // values alone and updates just the text and mProgress.
                    if (fromUser) {
                        final int width = mPageInfoFactory.getPageWidth(pageSize);
                        final int height = mPageInfoFactory.getPageHeight(pageSize);
                        final String sWidth = String.valueOf(width);
                        final String sHeight = String.valueOf(height);

                        // Taken from the rounded width and height, not from the raw page size, so
                        // it matches the fields.
                        mPresentSize = width * height;

                        mPageWidth.setText(sWidth);
                        mPageHeight.setText(sHeight);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Snaps the remembered size first, then derives the slider position from the snapped
            // value.
            mPresentSize = mPageInfoFactory.getAdjustedSize(mPresentSize);
            mProgress = mPageInfoFactory.getProgress(mPresentSize);

            final int width = mPageInfoFactory.getPageWidth(mPresentSize);
            final int height = mPageInfoFactory.getPageHeight(mPresentSize);
            final String sWidth = String.valueOf(width);
            final String sHeight = String.valueOf(height);
            // Built from the snapped count directly, because setting the progress from code does
            // not rewrite the fields.
            final String sizeText = String.format("%1$,.1f ", mPresentSize / 1000000.0) + mMegapixels;

            mPageSizeBar.setProgress(mProgress);
            mPageSizeText.setText(sizeText);
            mPageWidth.setText(sWidth);
            mPageHeight.setText(sHeight);

            // Acts only on Done; it returns false so the editor's default Done handling still
            // runs.
            mPageHeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean res = false;

                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        final int val = mPageInfoFactory.getInteger(mPageHeight.getText().toString());
                        // The typed height is snapped, then the factory derives the matching
                        // width, and the slider and both fields are set to agree.
                        final int height = mPageInfoFactory.getAdjustedHeight(val);
                        final int width = mPageInfoFactory.getWidthFromHeight(height);
                        final int size = height * width;
                        final int progress = mPageInfoFactory.getProgress(size);

                        Log.d(TAG, "===== onHeightEditorAction, val:" + val + ", width:" + width + ", height:" + height + ", progress:" + progress);

                        // Kept equal to the shown product so parametersValid and reset see the
                        // same size.
                        mPresentSize = width * height;

                        mPageSizeBar.setProgress(progress);
                        mPageWidth.setText(String.valueOf(width));
                        mPageHeight.setText(String.valueOf(height));
                    }

                    return res;
                }
            });

            // Same flow as the height editor with the roles swapped: width is snapped and height
            // is derived from it.
            mPageWidth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean res = false;

                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        final int val = mPageInfoFactory.getInteger(mPageWidth.getText().toString());
                        final int width = mPageInfoFactory.getAdjustedWidth(val);
                        final int height = mPageInfoFactory.getHeightFromWidth(width);
                        final int size = width * height;
                        final int progress = mPageInfoFactory.getProgress(size);

                        Log.d(TAG, "===== onWidthEditorAction, val:" + val + ", width:" + width + ", height:" + height + ", progress:" + progress);

                        mPresentSize = width * height;

                        mPageSizeBar.setProgress(progress);
                        mPageWidth.setText(String.valueOf(width));
                        mPageHeight.setText(String.valueOf(height));
                    }

                    return res;
                }
            });

        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * True only when the entered width and height both equal those the factory derives from their
     * snapped product; any mismatch means the fields hold a size the factory would change.
     */
    public boolean parametersValid() {
        boolean res = true;

        final int curWidth = mPageInfoFactory.getInteger(mPageWidth.getText().toString());
        final int curHeight = mPageInfoFactory.getInteger(mPageHeight.getText().toString());
        final int adSize = mPageInfoFactory.getAdjustedSize(curWidth * curHeight);
        final int adWidth = mPageInfoFactory.getPageWidth(adSize);
        final int adHeight = mPageInfoFactory.getPageHeight(adSize);

        if ((curWidth != adWidth) || (curHeight != adHeight)) {
            res = false;
        }

        return res;
    }

    /**
     * Supplies one cell per factory page; item and id are both the position, which the factory
     * uses as the preset index.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context mContext = null;
        private PageInfoFactory mPageFactory = null;
        private LayoutInflater mInflater;

        public GalleryAdapter(Context context, PageInfoFactory pageFactory) {
            mContext = context;
            mPageFactory = pageFactory;

            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mPageFactory.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;

            // Inflates a new cell only when there is no view to recycle.
            if (convertView == null) {
                layout = (RelativeLayout) mInflater.inflate(R.layout.resolution_preset_cell, null);
            }
            else {
                layout = (RelativeLayout) convertView;
            }

            ImageView image = (ImageView) layout.findViewById(R.id.preset_cell_image);
            TextView dim = (TextView) layout.findViewById(R.id.preset_cell_dimentions);
            TextView pix = (TextView) layout.findViewById(R.id.preset_cell_pix);
            TextView type = (TextView) layout.findViewById(R.id.preset_cell_type);

            // The preview image, type and texts all come from the factory for this position, so
            // recycled cells are fully refilled.
            final Bitmap bmp = mPageFactory.getImage(position);
            image.setImageBitmap(bmp);

            // PNG cells show dimensions and pixel count and are labelled PNG; any other type hides the
            // pixel line and is labelled SVG.
            if (mPageFactory.getOutputType(position) == PageInfo.OUTPUT_TYPE_PNG) {
                pix.setVisibility(View.VISIBLE);

                dim.setText(mPageFactory.getDimensions(position));
                pix.setText(mPageFactory.getPix(position));
                type.setText(R.string.export_type_PNG);
            }
            else {
                pix.setVisibility(View.GONE);

                dim.setText(R.string.export_type_SVG_fullname);
                type.setText(R.string.export_type_SVG);
            }

            return layout;
        }

    }
}
