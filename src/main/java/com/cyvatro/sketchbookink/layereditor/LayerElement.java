/*
 * Builds and lays out one row of the layer editor for a Layer, in one of three forms chosen from
 * the layer's class: an ordinary layer, the underlay, or the background. The constructor picks the
 * form, initialize creates only the child views that form uses, and onLayout places those views by
 * hand from density-adjusted sizes, while onMeasure takes the row's size from LayerEditorConfig.
 * Touches on the row go through a GestureDetector: a press schedules a delayed selection through a
 * static handler shared by all rows, and a double tap on a layer row that is current swaps the
 * read-only name for an editable field and opens the soft keyboard. Clicks on the visibility
 * button and finished name edits are reported through the modified listener, selection goes
 * through the selected listener, and updateWidgetStatus pulls the layer's state back into the
 * widgets.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.util.ThumbnailRenderer;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.GLTextureView;

/**
 * Every child is positioned explicitly in onLayout and onMeasure never measures the children, so
 * any view added in initialize also needs a layout call there or it keeps zero bounds.
 */
public class LayerElement extends ViewGroup {

    /**
     * The row's form: eLayer rows get a drag handle and an editable name, eUnderlay rows get an
     * import button, and eBackground rows get a color fill and no preview.
     */
    public enum eElementType {
        eLayer, eUnderlay, eBackground
    }

    /**
     * Set once in the constructor from the Layer's class and never reassigned, so each
     * type-specific branch below can rely on it.
     */
    private eElementType mType;
    private Layer mLayer;

    private ImageView mBkgdImage;
    private GLTextureView mGLPreview;
    /**
     * Display-only name: a disabled EditText that shows the name whenever mNameEdit is hidden.
     */
    private EditText mNameView;
    private TextView mOpacityValue;
    /**
     * Only eLayer rows create this field, so it stays null in the other forms, and
     * showKeyboardForName and hideKeyboardForName check for that.
     */
    private EditText mNameEdit;
    private ImageButton mVisible;
    /**
     * Only underlay rows create this button.
     */
    private ImageButton mUnderlayImport;
    /**
     * Only eLayer rows create this handle, which is why the shadow builder checks it for null.
     */
    private ImageView mDragHandle;
    private ImageView mLockElement;
    /**
     * Only background rows create this view; it fills the whole row with the background color.
     */
    private ImageView mBkgdColor;

    /**
     * A second detector for touches on the name overlay of layer rows, fed the same
     * GestureListener behaviour as the row's own detector.
     */
    private GestureDetector mNameGestureDetector;

    private DragShadowBuilder mShadowBuilder;
    private final int FONT_SIZE = 13;
    /**
     * Side length of the square visibility and handle slots; onLayout also uses it as the height
     * those icons are centered on.
     */
    private int itemwidth = DensityAdaptor.getDensityIndependentValue(46);

    private OnSelectedListener mSelectListener = null;
    private OnLayerModifiedListener mModifiedListener = null;

    ////////////////////////////////////////////////
    // Listener for the event when selected
    ////////////////////////////////////////////////

    public interface OnSelectedListener {
        /**
         * Called from selectClicked, and only when the row's layer is not already current.
         */
        public void selected(Layer layer, LayerElement layerView);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mSelectListener = listener;
    }

    ////////////////////////////////////////////////
    // Listener for the event when modified
    ////////////////////////////////////////////////

    public interface OnLayerModifiedListener {
        /**
         * Called after a visibility toggle and after a name edit ends, even when the typed name
         * was empty and nothing changed.
         */
        public void modified(Layer layer, LayerElement layerView);
    }

    public void setOnLayerModifiedListener(OnLayerModifiedListener listener) {
        mModifiedListener = listener;
    }

    public interface LongPressListener {
        public void onLongPressDetected(MotionEvent motionEvent, LayerElement layerView);
    }

    /**
     * Turns touches on the row or its name overlay into selection and rename actions; the
     * selection itself is deferred to mSelectLayerHandler.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Clearing the scroll flag first means only a flag set during the next 100 ms can
            // cancel this selection, because the handler reads the flag when the delayed message
            // arrives.
            LayerEditor.getLayerEditor().resetScrollFlag();
            mSelectLayerHandler.sendEmptyMessageDelayed(0, 100);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Both taps of a double tap already passed through onDown, so a selection is already
            // scheduled; showKeyboardForName does nothing unless the layer is current.
            showKeyboardForName();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are consumed with no extra work, since onDown already scheduled the
            // selection.
            return true;
        }
    }

    /**
     * This holds the row that was touched most recently. It is static because the handler below is
     * static and serves every row. A later touch on another row replaces it before the delayed
     * message fires, so only the last touched row can be selected.
     */
    private static LayerElement mRequestSelectLE = null;
    /**
     * Runs selectClicked on whichever row was touched last, unless the editor's scroll flag was
     * set between the press and this message.
     */
    private final static Handler mSelectLayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!LayerEditor.getLayerEditor().getScrollFlag()) {
                if (mRequestSelectLE != null) {
                    mRequestSelectLE.selectClicked();
                }
            }
        }
    };

    private GestureDetector mGestureDetector;

    public eElementType getElementType() {
        return mType;
    }

    public Layer getLayer() {
        return mLayer;
    }

    public LayerElement(Context context, Layer layer) {
        super(context);

        // Built for every form, but a drag is only started from a layer row's handle.
        mShadowBuilder = new ElementShadowBuilder(this);

        if (layer instanceof BackgroundLayer) {
            mType = eElementType.eBackground;
            mLayer = layer;
        }
        else if (layer instanceof UnderlayLayer) {
            mType = eElementType.eUnderlay;
            mLayer = layer;
        }
        else {
            mType = eElementType.eLayer;
            mLayer = layer;
            // Only ordinary layers get an opacity listener; an underlay row's label changes only
            // when updateWidgetStatus runs.
            mLayer.setOnOpacityChangedListener(new Layer.OnOpacityChangedListener() {
                @Override
                public void onOpacityChanged(int opacity) {
                    setOpacityText(opacity);
                }
            });
        }

        // Must run after mType and mLayer are set, because initialize branches on the type and the
        // previews read the layer object.
        initialize();

    }

    /**
     * Only swaps the row's background image; no listener is notified.
     */
    public void setCurrent(boolean iscurrent) {
        setBackground(iscurrent);
    }

    /**
     * Copies the layer's current state into this row's widgets for its form. Call it after the
     * layer changes outside the row, since clicks only update the widgets they touch.
     */
    public void updateWidgetStatus() {

        switch (mType) {
        case eLayer: {
            setBackground(mLayer.isCurrent());
            setVisibleIcon(mLayer.isVisible());
            setOpacityText(mLayer.getOpacity());
            // The name is read from the delegate rather than kept in the row. It is written to
            // both the display field and the edit field, so a later edit starts from the stored
            // name.
            String layerName = LayerEditorDelegate.getName(mLayer.getLayerObj());
            mNameView.setText(layerName);
            mNameEdit.setText(layerName);
            break;
        }

        case eUnderlay: {
            setBackground(mLayer.isCurrent());
            setVisibleIcon(mLayer.isVisible());
            setOpacityText(mLayer.getOpacity());
            String underlayName = getContext().getString(R.string.underlay_name);
            mNameView.setText(underlayName);
            // Only underlay rows ask their preview to redraw here.
            mGLPreview.requestRender();
            break;
        }

        case eBackground: {
            // The background row shows the delegate's current color in its fill view.
            int color = LayerEditorDelegate.getBackgroundColor();
            mBkgdColor.setBackgroundColor(color);
            setVisibleIcon(mLayer.isVisible());
            String backgroundName = getContext().getString(R.string.background_name);
            mNameView.setText(backgroundName);
        }
            break;

        }
    }

    /**
     * Shows or hides the full-row overlay whose touch listener consumes each touch that reaches it
     * and closes the keyboard.
     */
    public void lockElement(boolean lock) {
        mLockElement.setVisibility(lock ? VISIBLE : GONE);
    }

    /**
     * Walks view and all of its descendants and gives each one a touch listener. The listener ends
     * name editing and returns false, so the view's normal touch handling still runs. nameeditview
     * itself gets a listener that does nothing, so touching the field keeps the keyboard open. Any
     * touch listener already set on these views is replaced.
     */
    public void setupHideKeyboardListener(View view, final View nameeditview) {

        if (view == nameeditview) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
        else {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboardForName();
                    return false;
                }
            });
        }

        // Recurses into every child, so the whole tree under view is covered.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupHideKeyboardListener(innerView, nameeditview);
            }
        }
    }

    /**
     * Starts a rename on a layer row: hides the display name and its overlay, then makes the edit
     * field visible, enabled and focusable, focuses it and asks for the keyboard. It does nothing
     * unless the layer is current, the row has an edit field, and that field is not already
     * visible, so repeated double taps do not redo this work.
     */
    public void showKeyboardForName() {
        if (mLayer.isCurrent()) {
            if (mNameEdit != null && mNameEdit.getVisibility() != VISIBLE) {
                // Locks the editor while the edit lasts; hideKeyboardForName releases the lock.
                LayerEditor.getLayerEditor().lockLayerEditor(true);
                mNameView.setVisibility(GONE);
                mNameCoverup.setVisibility(GONE);
                mNameEdit.setVisibility(VISIBLE);
                mNameEdit.setFocusable(true);
                mNameEdit.setFocusableInTouchMode(true);
                mNameEdit.setEnabled(true);
                // Focus is requested only after the field is visible and focusable, because a
                // hidden or unfocusable view cannot take focus.
                mNameEdit.requestFocus();

                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Ends a rename that is in progress and returns true. It returns false and changes nothing
     * when the edit field is missing or not visible. It is reached from the editor action, from
     * the focus listener, and from the touch listeners installed by setupHideKeyboardListener.
     */
    public boolean hideKeyboardForName() {
        boolean handled = false;
        if (mNameEdit != null && mNameEdit.getVisibility() == VISIBLE) {
            LayerEditor.getLayerEditor().lockLayerEditor(false);
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);

            // The field is gone before focus is cleared. Clearing focus fires the focus listener,
            // which calls this method again, and the visibility check makes that call do nothing.
            mNameEdit.setVisibility(GONE);
            mNameEdit.clearFocus();
            // Disabling the field and making it unfocusable keeps it from taking focus again until
            // showKeyboardForName re-enables it.
            mNameEdit.setEnabled(false);
            mNameEdit.setFocusable(false);
            mNameView.setVisibility(VISIBLE);
            mNameCoverup.setVisibility(VISIBLE);

            // The name is saved after the views are swapped back, so an empty entry still ends the
            // edit; nameChanged keeps the old name in that case.
            nameChanged();

            // Asks the main activity to invalidate its main view once the edit has ended.
            MainActivity.InkMainActivity().invalidateMainView(true);
            handled = true;
        }
        return handled;
    }

    /**
     * Builds the child views for the row's form and wires up their listeners. The order of the
     * addView calls sets the drawing order, since later children draw over earlier ones. That is
     * why the background image comes first and each transparent overlay comes after the view it
     * covers.
     */
    public void initialize() {
        final LayerElement element = this;
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectClicked();
            }
        });

        mGestureDetector = new GestureDetector(new GestureListener());
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch records this row as the one to select before the detector sees the
                // event, so a later touch on another row takes over any pending selection.
                // Returning true keeps the row receiving the rest of the gesture.
                mRequestSelectLE = element;
                mGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        if (mType == eElementType.eLayer) {

            // background image
            mBkgdImage = new ImageView(getContext());
            mBkgdImage.setScaleType(ScaleType.FIT_XY);
            mBkgdImage.setImageResource(R.drawable.layer_bkgd);
            addView(mBkgdImage);

            // setup preview
            int width = LayerEditorConfig.getPreviewWidgetWidth();
            int height = LayerEditorConfig.getPreviewWidgetHeight();

            mGLPreview = new GLTextureView(getContext(), null);
            // The thumbnail renderer draws this layer's object into the GLTextureView at the
            // preview size.
            mGLPreview.setRenderer(new ThumbnailRenderer(mGLPreview, this.mLayer.getLayerObj(),
                    width, height));
            mGLPreview.initialize(MainActivity.InkApp());
            ViewGroup.LayoutParams layerElementLayout = new ViewGroup.LayoutParams(width, height);
            addView(mGLPreview, layerElementLayout);

            // Visible
            mVisible = new ImageButton(getContext());
            mVisible.setScaleType(ScaleType.CENTER_INSIDE);
            mVisible.setPadding(2, 2, 2, 2);
            mVisible.setBackgroundResource(R.drawable.toolbar_item_bkg);
            mVisible.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    visibilityClicked();
                }
            });
            addView(mVisible);

            // Title
            mNameView = new EditText(getContext());
            mNameView.setSingleLine();
            mNameView.setTextSize(FONT_SIZE);
            mNameView.setGravity(Gravity.CENTER_VERTICAL);
            mNameView.setTypeface(Typeface.DEFAULT);
            mNameView.setBackgroundDrawable(null);
            // Disabled, so the display field only shows text and never opens the keyboard itself.
            mNameView.setEnabled(false);
            addView(mNameView);
            mNameGestureDetector = new GestureDetector(new GestureListener());
            // This transparent overlay sits over the display name and sends its touches to the
            // name detector. A tap there selects the row, and a double tap starts a rename,
            // instead of the display field reacting.
            mNameCoverup = new ImageView(getContext());
            mNameCoverup.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mRequestSelectLE = element;
                    mNameGestureDetector.onTouchEvent(motionEvent);
                    return true;
                }
            });
            mNameCoverup.setBackgroundColor(Color.TRANSPARENT);
            addView(mNameCoverup);

            // Opacity
            mOpacityValue = new TextView(getContext());
            // The format "100%%" produces the text 100%, which stays until the layer's real
            // opacity is written.
            mOpacityValue.setText(String.format("100%%"));
            mOpacityValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mOpacityValue.setTextSize(10);
            mOpacityValue.setPadding(0, 5, 0, 5);
            addView(mOpacityValue);

            // Drag Handle
            mDragHandle = new ImageView(getContext());
            mDragHandle.setScaleType(ScaleType.CENTER_INSIDE);
            mDragHandle.setPadding(2, 2, 2, 2);
            mDragHandle.setImageResource(R.drawable.layer_move_handle);
            mDragHandle.setBackgroundResource(R.drawable.toolbar_item_bkg);
            // On a press, any drag status left over from an earlier drag is reset before this
            // layer's object is recorded. Returning true for ACTION_DOWN makes this view the
            // target of the rest of the touch, so the up event below can clear the drag status.
            mDragHandle.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean b = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (LayerEditor.getLayerEditor().getDragLayerObj() != null) {
                            // cancel drag for last item
                            LayerEditor.getLayerEditor().resetDragDropStatus();
                        }
                        LayerEditor.getLayerEditor().setDragLayerObj(mLayer.getLayerObj());
                        // The layer object is passed as the drag's local state, with no clip data.
                        startDrag(null, mShadowBuilder, mLayer.getLayerObj(), 0);
                        b = true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        LayerEditor.getLayerEditor().resetDragDropStatus();
                    }
                    return b;
                }

            });
            addView(mDragHandle);

            // Lock Element
            mLockElement = new ImageView(getContext());
            // While the row is locked, this overlay consumes each touch and closes the keyboard
            // instead of passing the touch on.
            mLockElement.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LayerEditor.getLayerEditor().closeKeyboard();
                    return true;
                }
            });
            mLockElement.setBackgroundColor(Color.TRANSPARENT);
            mLockElement.setVisibility(GONE);
            addView(mLockElement);

            mNameEdit = new EditText(getContext());
            mNameEdit.setSingleLine();
            mNameEdit.setTextSize(FONT_SIZE);
            mNameEdit.setGravity(Gravity.CENTER_VERTICAL);
            mNameEdit.setTypeface(Typeface.DEFAULT);
            mNameEdit.setBackgroundDrawable(null);
            // Plain single-line text with no suggestions.
            mNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The field starts disabled and unfocusable; only showKeyboardForName turns it on.
            mNameEdit.setEnabled(false);
            mNameEdit.setFocusable(false);
            mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The Done or Search action, or an Enter key-down event, ends the edit. event
                    // is null when the action comes from the input method, hence the null check
                    // before reading it.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                            || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        hideKeyboardForName();
                        handled = true;
                    }
                    return handled;
                }
            });

            mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus also ends the edit, so tapping elsewhere commits the name.
                    if (!hasFocus) {
                        hideKeyboardForName();
                    }
                }
            });

            // INVISIBLE rather than GONE; showKeyboardForName's check treats both as hidden.
            mNameEdit.setVisibility(View.INVISIBLE);
            addView(mNameEdit);
        }
        else if (mType == eElementType.eUnderlay) {
            // back ground image
            mBkgdImage = new ImageView(getContext());
            // Underlay rows build the same background, preview, visibility and name widgets as
            // layer rows, but no drag handle or edit field, and they add an import button.
            mBkgdImage.setScaleType(ScaleType.FIT_XY);
            mBkgdImage.setImageResource(R.drawable.layer_bkgd);
            addView(mBkgdImage);

            // preview
            int width = LayerEditorConfig.getPreviewWidgetWidth();
            int height = LayerEditorConfig.getPreviewWidgetHeight();

            mGLPreview = new GLTextureView(getContext(), null);
            mGLPreview.setRenderer(new ThumbnailRenderer(mGLPreview, this.mLayer.getLayerObj(),
                    width, height));
            mGLPreview.initialize(MainActivity.InkApp());
            ViewGroup.LayoutParams layerElementLayout = new ViewGroup.LayoutParams(width, height);
            addView(mGLPreview, layerElementLayout);

            // Visible
            mVisible = new ImageButton(getContext());
            mVisible.setScaleType(ScaleType.CENTER_INSIDE);
            mVisible.setPadding(2, 2, 2, 2);
            mVisible.setBackgroundResource(R.drawable.toolbar_item_bkg);
            mVisible.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    visibilityClicked();
                }
            });

            // visible icon
            StateListDrawable visibleDraw = new StateListDrawable();
            // The first matching state wins, so the selected state must come before the plain
            // enabled state. Selected means hidden, matching the setSelected call in
            // visibilityClicked.
            visibleDraw.addState(new int[] {
                    android.R.attr.state_selected, android.R.attr.state_enabled
            },
                    getContext().getResources().getDrawable(R.drawable.layer_visible_hide));
            // ENABLED_STATE_SET matches an enabled button that is not selected and shows the
            // visible icon. EMPTY_STATE_SET matches anything left over, including a disabled
            // button.
            visibleDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_visible_show));
            visibleDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_visible_hide));
            mVisible.setImageDrawable(visibleDraw);

            // Selected means hidden, so the button starts out matching the layer's current
            // visibility.
            mVisible.setSelected(!mLayer.isVisible());
            addView(mVisible);

            // Title
            mNameView = new EditText(getContext());
            mNameView.setSingleLine();
            mNameView.setTextSize(FONT_SIZE);
            mNameView.setGravity(Gravity.CENTER_VERTICAL);
            mNameView.setTypeface(Typeface.DEFAULT);
            mNameView.setBackgroundDrawable(null);
            mNameView.setEnabled(false);
            addView(mNameView);

            // this is a image that covers the Edit view of edit text, so that user can click items
            // without popup keyboard
            mNameCoverup = new ImageView(getContext());

            // Unlike on layer rows, a plain click here selects the row, and there is no double tap
            // to rename.
            mNameCoverup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectClicked();
                }
            });

            mNameCoverup.setBackgroundColor(Color.TRANSPARENT);
            addView(mNameCoverup);

            // Import
            mUnderlayImport = new ImageButton(getContext());
            mUnderlayImport.setScaleType(ScaleType.CENTER_INSIDE);
            mUnderlayImport.setPadding(2, 2, 2, 2);
            mUnderlayImport.setImageResource(R.drawable.layer_underlay_import);

            mUnderlayImport.setBackgroundResource(R.drawable.toolbar_item_bkg);
            mUnderlayImport.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The import action is handed to the main activity, with this button as the
                    // argument.
                    MainActivity.InkMainActivity().onUnderlayImportClicked(mUnderlayImport);
                }
            });
            addView(mUnderlayImport);

            // opacity
            mOpacityValue = new TextView(getContext());
            mOpacityValue.setText(String.format("100%%"));
            mOpacityValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mOpacityValue.setTextSize(10);
            mOpacityValue.setPadding(0, 5, 0, 5);
            addView(mOpacityValue);

            mLockElement = new ImageView(getContext());

            // Same locking overlay as on layer rows.
            mLockElement.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LayerEditor.getLayerEditor().closeKeyboard();
                    return true;
                }
            });
            mLockElement.setBackgroundColor(Color.TRANSPARENT);
            mLockElement.setVisibility(GONE);
            addView(mLockElement);
        }
        else if (mType == eElementType.eBackground) {
            // Background color
            mBkgdColor = new ImageView(getContext());
            mBkgdColor.setScaleType(ScaleType.FIT_XY);
            // updateWidgetStatus replaces this color with
            // LayerEditorDelegate.getBackgroundColor().
            mBkgdColor.setBackgroundColor(Color.BLUE);
            addView(mBkgdColor);

            // background
            mBkgdImage = new ImageView(getContext());
            mBkgdImage.setScaleType(ScaleType.FIT_XY);
            mBkgdImage.setImageResource(R.drawable.layer_bkgd_canvas);
            addView(mBkgdImage);

            mVisible = new ImageButton(getContext());
            mVisible.setScaleType(ScaleType.CENTER_INSIDE);
            mVisible.setPadding(2, 2, 2, 2);
            mVisible.setBackgroundResource(R.drawable.toolbar_item_bkg);
            mVisible.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    visibilityClicked();
                }
            });
            addView(mVisible);

            // Title
            mNameView = new EditText(getContext());
            mNameView.setSingleLine();
            mNameView.setTextSize(FONT_SIZE);
            mNameView.setGravity(Gravity.CENTER_VERTICAL);
            mNameView.setTypeface(Typeface.DEFAULT);
            mNameView.setBackgroundDrawable(null);
            mNameView.setEnabled(false);
            addView(mNameView);

            // this is a image that covers the Edit view of edit text, so that user can click on the
            // item name to select the
            // item without popup keyboard
            mNameCoverup = new ImageView(getContext());
            // A plain click on the name selects the background row.
            mNameCoverup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectClicked();
                }
            });
            mNameCoverup.setBackgroundColor(Color.TRANSPARENT);
            addView(mNameCoverup);

            mLockElement = new ImageView(getContext());
            mLockElement.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LayerEditor.getLayerEditor().closeKeyboard();
                    return true;
                }
            });
            mLockElement.setBackgroundColor(Color.TRANSPARENT);
            mLockElement.setVisibility(GONE);
            addView(mLockElement);

        }

    }

    /**
     * Works left to right in the row's own coordinates: the visibility button with the opacity
     * label under it, then the preview, then the name. The drag handle or import button sits at
     * the right edge.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rectW = r - l;
        int rectH = b - t;
        int top;// top
        int[] iconarray;

        int offsetx = DensityAdaptor.getDensityIndependentValue(9);

        int offsetfont = DensityAdaptor.getDensityIndependentValue(6);

        int startx = DensityAdaptor.getDensityIndependentValue(9);

        int offsety = itemwidth;
        int offsetw = itemwidth;

        if (mType == eElementType.eLayer) {

            // Centers the icon slot vertically. With a row height of 100 px and itemwidth of 46
            // px, top is 50 - 23 = 27 and the button spans 27 to 73.
            top = rectH/2 - offsety/2;
            iconarray = new int[] {startx, top, startx + offsetw, top + offsety};

            mVisible.layout(iconarray[0], iconarray[1], iconarray[2], iconarray[3]);
            // The opacity label starts at the visibility button's bottom edge and extends
            // getDensityIndependentValue(40) further down, with the button's left and right edges.
            mOpacityValue.layout(iconarray[0], iconarray[3], iconarray[2], iconarray[3]
                    + DensityAdaptor.getDensityIndependentValue(40));

            // Moves past the button and a gap. If startx and offsetx are 9 and itemwidth is 46,
            // the preview starts at 9 + 46 + 9 = 64.
            startx += offsetw + offsetx;

            // Layer preview
            int thumbnailH = LayerEditorConfig.getPreviewWidgetHeight();
            int thumbnailW = LayerEditorConfig.getPreviewWidgetWidth();

            top = (rectH - thumbnailH) / 2;

            // Both widths come from getPreviewWidgetWidth, so px centers a thumbnail in a slot of
            // the same width and is 0 whenever the two calls agree.
            int px = (LayerEditorConfig.getPreviewWidgetWidth() - thumbnailW) / 2;
            mGLPreview.layout(startx + px, top, startx + px + thumbnailW, top
                    + thumbnailH);

            // layer name
            int nameh = DensityAdaptor.getDensityIndependentValue(46);
            startx += LayerEditorConfig.getPreviewWidgetWidth() + DensityAdaptor.getDensityIndependentValue(5);
            // The name's right edge stops before a right-hand slot of offsetx + offsetw plus a
            // small margin.
            int textr = rectW - offsetx - offsetw - DensityAdaptor.getDensityIndependentValue(5);
            // The display name, its overlay and the edit field share one rectangle, so swapping
            // their visibility does not move the text. offsetfont shifts all three down from the
            // row's vertical center.
            mNameView.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);
            mNameCoverup.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);
            mNameEdit.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);

            // drag handle
            top = (rectH - offsety) / 2;
            // The drag handle reaches the row's right edge and is vertically centered like the
            // visibility button.
            mDragHandle.layout(rectW - offsetx - offsetw - DensityAdaptor.getDensityIndependentValue(18), top, rectW, top + offsety);
        }
        else if (mType == eElementType.eUnderlay) {

            top = rectH/2 - offsety/2;
            iconarray = new int[] {startx, top, startx + offsetw, top + offsety};

            mVisible.layout(iconarray[0], iconarray[1], iconarray[2], iconarray[3]);
            mOpacityValue.layout(iconarray[0], iconarray[3], iconarray[2], iconarray[3]
                    + DensityAdaptor.getDensityIndependentValue(40));

            startx += offsetw + offsetx;

            // Layer preview
            int thumbnailH = LayerEditorConfig.getPreviewWidgetHeight();
            int thumbnailW = LayerEditorConfig.getPreviewWidgetWidth();

            top = (rectH - thumbnailH) / 2;

            int px = (LayerEditorConfig.getPreviewWidgetWidth() - thumbnailW) / 2;
            mGLPreview.layout(startx + px, top, startx + px + thumbnailW, top
                    + thumbnailH);

            // layer name
            int nameh = DensityAdaptor.getDensityIndependentValue(40);
            startx += LayerEditorConfig.getPreviewWidgetWidth() + DensityAdaptor.getDensityIndependentValue(5);
            int textr = rectW - offsetx - offsetw;
            mNameView.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);
            mNameCoverup.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);

            // import button
            top = (rectH - offsety) / 2;
            // The import button takes the same right-hand slot the drag handle uses on layer rows.
            mUnderlayImport.layout(rectW - offsetx - offsetw - DensityAdaptor.getDensityIndependentValue(18), top, rectW, top + offsety);
        }
        else if (mType == eElementType.eBackground) {
            // The color fill covers the whole row before the other children are placed.
            mBkgdColor.layout(0, 0, rectW, rectH);

            top = rectH/2 - offsety/2;
            iconarray = new int[] {startx, top, startx + offsetw, top + offsety};
            mVisible.layout(iconarray[0], iconarray[1], iconarray[2], iconarray[3]);
            startx += offsetw + offsetx;

            // layer name
            int nameh = DensityAdaptor.getDensityIndependentValue(40);
            // Background rows have no preview, but startx still skips a preview-wide slot, so the
            // name starts at the same x as in the other rows.
            startx += LayerEditorConfig.getPreviewWidgetWidth() + DensityAdaptor.getDensityIndependentValue(5);
            int textr = rectW - offsetx - offsetw;
            mNameView.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);
            mNameCoverup.layout(startx, rectH/2-nameh/2 + offsetfont, textr, rectH/2+nameh/2 + offsetfont);

        }
        // These two are laid out last at full size. The lock overlay was added after the other
        // children but a layer row's name field, so it draws above them and gets touches first.
        mBkgdImage.layout(0, 0, rectW, rectH);
        mLockElement.layout(0, 0, rectW, rectH);
    }

    /**
     * Sizes the row from LayerEditorConfig's element size, limited by the parent's spec:
     * UNSPECIFIED takes the desired size, AT_MOST takes the smaller of desired and offered, and
     * EXACTLY takes the offered size. A desired width of 400 measures 300 under AT_MOST 300, and
     * measures 500 under EXACTLY 500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int destW = MeasureSpec.getSize(widthMeasureSpec);
        int destH = MeasureSpec.getSize(heightMeasureSpec);

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);

        int desiredW = LayerEditorConfig.getLayerElementWidth();
        int desiredH = LayerEditorConfig.getLayerElementHeight();

        // Measure Width
        int finalW;
        if (modeW == MeasureSpec.UNSPECIFIED) {
            // Big whoop, we don't care, we're as big as we wanna be!
            finalW = desiredW;
        }
        else if (modeW == MeasureSpec.AT_MOST) {
            // We can be as big as we want up to a point!
            finalW = desiredW > destW ? destW : desiredW;
        }
        else {
            // We must be this size
            finalW = destW;
        }

        // Measure Height
        int finalH;

        if (modeH == MeasureSpec.UNSPECIFIED) {
            // Big whoop, we don't care, we're as big as we wanna be!
            finalH = desiredH;
        }
        else if (modeH == MeasureSpec.AT_MOST) {
            // We can be as big as we want up to a point!
            finalH = desiredH > destH ? destH : desiredH;
        }
        else {
            // We must be this size
            finalH = destH;
        }

        setMeasuredDimension(finalW, finalH);
    }

    ////////////////////////////////////////
    // Drag shadow builder
    ////////////////////////////////////////

    private class ElementShadowBuilder extends DragShadowBuilder {

        ElementShadowBuilder(LayerElement layerElement) {
            super(layerElement);
        }

        /**
         * Keeps the shadow size super computes from the row, then moves the touch point to the
         * drag handle's center, so the shadow stays under the finger that pressed the handle. Rows
         * without a handle keep super's touch point.
         */
        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
            if (mDragHandle != null) {
                int x = mDragHandle.getLeft() + mDragHandle.getWidth() / 2;
                int y = mDragHandle.getTop() + mDragHandle.getHeight() / 2;
                shadowTouchPoint.set(x, y);
            }
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // fill the shadow with a solid color
            int r = 145;
            int g = 160;
            int b = 170;
            // Paints an opaque solid fill first, then lets super draw the row over it.
            canvas.drawARGB(255, r, g, b);
            // do some trick, so that the preview is not drawn in the drag shadow
            mGLPreview.setVisibility(INVISIBLE);
            super.onDrawShadow(canvas);
            mGLPreview.setVisibility(VISIBLE);

        }
    }

    ////////////////////////////////////////////////
    // Events, respond to user's action
    ////////////////////////////////////////////////

    private void sendSelectedSignal() {
        if (mSelectListener != null) {
            mSelectListener.selected(mLayer, this);
        }
    }

    private void sendModifiedSignal() {
        if (mModifiedListener != null) {
            mModifiedListener.modified(mLayer, this);
        }
    }

    /**
     * Toggles the layer's visibility, keeps the button's selected state equal to hidden, and then
     * reports the change.
     */
    private void visibilityClicked() {
        if (mLayer.isVisible()) {
            mLayer.setVisible(false);
        }
        else {
            mLayer.setVisible(true);
        }
        mVisible.setSelected(!mLayer.isVisible());
        sendModifiedSignal();
    }

    /**
     * Copies a non-empty edit into the display name and stores it through the delegate. An empty
     * edit leaves the old name in place but still sends the modified signal.
     */
    private void nameChanged() {
        String str = mNameEdit.getText().toString();

        if (!str.isEmpty()) {
            mNameView.setText(str);
            LayerEditorDelegate.setName(mLayer.getLayerObj(), str);
        }
        sendModifiedSignal();
    }

    /**
     * Tapping the row that is already current sends nothing, so the select listener only sees real
     * changes of the current layer.
     */
    private void selectClicked() {
        if (!mLayer.isCurrent()) {
            sendSelectedSignal();
        }
    }

    ////////////////////////////////////////////////
    // Set LayerElement properties
    ////////////////////////////////////////////////

    private void setBackground(boolean isCurrent) {
        // Only layer rows use the plain layer drawables; every other form gets the underlay pair.
        if (mType == eElementType.eLayer) {
            mBkgdImage.setImageResource(isCurrent ?
                    R.drawable.layer_bkgd_active :
                    R.drawable.layer_bkgd);
        }
        else {
            mBkgdImage.setImageResource(isCurrent ?
                    R.drawable.layer_underlay_bkgd_active :
                    R.drawable.layer_underlay_bkgd);
        }
    }

    private void setVisibleIcon(boolean isVisible) {

        if (mType == eElementType.eLayer) {
            if (isVisible) {
                mVisible.setImageResource(R.drawable.layer_visible_show);
            }
            else {
                mVisible.setImageResource(R.drawable.layer_visible_hide);
            }
        }
        else if (mType == eElementType.eUnderlay) {
            // The underlay button is enabled only while an underlay exists, and without one it
            // shows the disabled icon whatever isVisible says. These setImageResource calls
            // replace the state-list drawable set up in initialize.
            boolean enable = LayerEditorDelegate.hasUnderlay();
            mVisible.setEnabled(enable);
            if (!enable) {
                mVisible.setImageResource(R.drawable.layer_visible_disable);
            }
            else if (isVisible) {
                mVisible.setImageResource(R.drawable.layer_visible_show);
            }
            else {
                mVisible.setImageResource(R.drawable.layer_visible_hide);
            }
        }
        else if (mType == eElementType.eBackground) {
            if (isVisible) {
                mVisible.setImageResource(R.drawable.layer_visible_show);
            }
            else {
                mVisible.setImageResource(R.drawable.layer_visible_hide);
            }
        }
    }

    private void setOpacityText(int opacity) {
        // The label always shows the layer's current opacity: an opacity of 75 is written as 75%.
        int value = mLayer.getOpacity();
        mOpacityValue.setText(String.format("%d%%", value));
    }

    /**
     * Transparent overlay above the display name that takes the touches meant for it; it is hidden
     * while a rename is in progress.
     */
    private ImageView mNameCoverup;
}
