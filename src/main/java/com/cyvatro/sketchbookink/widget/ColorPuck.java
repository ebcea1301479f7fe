/*
 * Shows the current drawing color as a filled circle under a ring bitmap, lets the user drag it
 * around the screen, and opens a color wheel popup when tapped. init decodes the ring template
 * once and makes a result bitmap and canvas of the same size; update redraws the circle and ring
 * into that bitmap whenever the color changes, whether from ColorManager's active-color callback
 * or from the wheel panel. Touches go to a GestureDetector first; events it does not consume drive
 * dragging, where ACTION_DOWN computes bounds and ACTION_MOVE passes raw-pixel deltas to
 * relocateColorPuck, which clamps the layout margins. mPopup is the shared state telling whether
 * the editor is open, and it is cleared only by the popup's dismiss listener.
 */
package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.color.ColorManager;
import com.cyvatro.sketchbookink.color.SkbColor;
import com.cyvatro.sketchbookink.layereditor.LayerEditorDelegate;
import com.cyvatro.sketchbookink.widget.coloreditor.ColorWheelPanel;
import com.cyvatro.sketchbookink.widget.coloreditor.OnColorChangeListener;
import com.cyvatro.sketchbookink_gen.R;

public class ColorPuck extends ImageView implements ColorManager.OnActiveColorChangedListener {

	public ColorPuck(Context context) {
		super(context);
		init(context);
	}
	
	public ColorPuck(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ColorPuck(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.mOnColorChangeListener = listener;
	}
	
	/**
	 * Moves the puck by an offset by rewriting its margins, clamped horizontally between mMaxLeft
	 * and maxRight and vertically between the menu-derived top and maxBottom. mMaxLeft is only
	 * assigned on ACTION_DOWN, so it stays zero until a touch has started.
	 */
	public void relocateColorPuck(int maxRight, int maxBottom,int offX, int offY){
		mPuckWidth = this.getMeasuredWidth();
		mPuckHeight = this.getMeasuredHeight();
		View view=MainActivity.InkMainActivity().findViewById(R.id.main_menu);
		// Recomputed on every call so the top bound follows the main menu's current bottom,
		// letting half the puck overlap the menu.
		mMaxTop=view.getBottom()-mPuckHeight/2;
		
		int moveableBnd_top=mMaxTop;
		int moveableBnd_left=mMaxLeft;
		int moveableBnd_bottom=maxBottom;
		int moveableBnd_right=maxRight;
		final ViewGroup.MarginLayoutParams params =(ViewGroup.MarginLayoutParams) getLayoutParams();
			int left = params.leftMargin + offX;
			int top = params.topMargin + offY;
		
			if (left < moveableBnd_left) {
				// Prevent left over screen
				params.leftMargin = moveableBnd_left;
			} else if (left + mPuckWidth > moveableBnd_right) {
				// Prevent right over screen
				params.leftMargin = moveableBnd_right - mPuckWidth;
			} else {
				params.leftMargin = left;
			}

			if (top < moveableBnd_top) {
				// Prevent top over screen
				params.topMargin = moveableBnd_top;
			} else if (top + mPuckHeight > moveableBnd_bottom) {
				// Prevent bottom over screen
				params.topMargin = moveableBnd_bottom - mPuckHeight;
			} else {
				params.topMargin = top;
			}
			// Both are reset on every move so that the puck's own width and height are offset in
			// the parent's layout while it sits at or past the right and bottom edges.
			params.rightMargin = -mPuckWidth;
			params.bottomMargin = -mPuckHeight;
			
			// Needed because changing the params fields alone does not trigger a new layout pass.
			this.requestLayout();
		
		
	}
	
	private void init(Context context) {
        Resources res = getResources();

        // Prepare colouring ring bitmap
        mTemplate = BitmapFactory.decodeResource(res, R.drawable.color_puck);
        // Same size and config as the template, so stamping the template at 0,0 covers the whole
        // result.
        mResult = Bitmap.createBitmap(mTemplate.getWidth(), mTemplate.getHeight(), mTemplate.getConfig());
        mCanvas = new Canvas(mResult);

        mColorPaint.setAntiAlias(true);
        // Colors the result before it becomes the image, so the puck never shows an empty ring.
        update(ColorManager.instance().getCurrentColor().getColor());
        setImageBitmap(mResult);

        mGestureDetector = new GestureDetector(context, mGestureListener);
        setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				
				// Returning true for consumed gestures keeps their events out of the drag handling
				// below.
				if (mGestureDetector.onTouchEvent(event)) {
					// The gesture is handled in onSingleTapConfirmed, onLongPress
					// and onDoubleTapEvent
					ret = true;
				} else {

					// Handle others cases
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDragStarted = true;

						// Raw screen coordinates are used because the view itself moves during the
						// drag, which would shift view-relative coordinates.
						mLastX = event.getRawX();
						mLastY = event.getRawY();
						
						mPuckWidth=getMeasuredWidth();
						mPuckHeight=getMeasuredHeight();
						
						Display display = MainActivity.InkMainActivity().getWindow().getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						// Adding half the puck size lets half of it leave the screen. Example:
						// display 1080 wide and puck 80 wide give mMaxRight 1120 and mMaxLeft -40,
						// so leftMargin stays within -40..1040.
						mMaxBottom = size.y+mPuckHeight/2;
						mMaxRight = size.x+mPuckWidth/2;

						View view=MainActivity.InkMainActivity().findViewById(R.id.main_menu);
						mMaxTop=view.getBottom()-mPuckHeight/2;
						mMaxLeft=mPuckWidth/-2;

						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mDragStarted = false;
						break;

					case MotionEvent.ACTION_MOVE: {
						if (mDragStarted) {
							float x = event.getRawX();
							float y = event.getRawY();
							// Offset since the last move event
							float offX = x - mLastX;
							// Offset since the last move event, later truncated to whole pixels
							// for the margins.
							float offY = y - mLastY;

							relocateColorPuck(mMaxRight,mMaxBottom,(int) offX,(int) offY);

							mLastX = x;
							mLastY = y;
						}
					}
						break;

					default:
						// Actions not listed here are reported as unhandled.
						ret = false;
						break;
					}
				}
					
				return ret;
			}
		});
    }
	
	/**
	 * Clears the bitmap, fills the circle, then draws the ring on top so the ring's opaque pixels
	 * cover the circle's edge.
	 */
	public void update(int color) {
		mResult.eraseColor(Color.TRANSPARENT);

		// mRingCenterX, mRingCenterY and mRadius decide the location of
		// center circle
        final float cx = mRingCenterX * mTemplate.getWidth();
        final float cy = mRingCenterY * mTemplate.getHeight();
        // Radius scales with template width only. Example: a 100x120 template gives cx 50, cy
        // 49.2, r 35.
        final float r = mRadius * mTemplate.getWidth();

        // Colour center circle
        mColorPaint.setColor(color);
        mCanvas.drawCircle(cx, cy, r, mColorPaint);

        // Stamp color ring over the circle
        mCanvas.drawBitmap(mTemplate, 0, 0, null);

        // The ImageView keeps the same bitmap object, so it has to be told to redraw after drawing
        // into it.
        invalidate();
	}

	@Override
	public void onActiveColorChanged(SkbColor c) {
		update(c.getColor());
	}
	
	/**
	 * Opens at most one popup at a time, starting the panel at the puck's current paint color. A
	 * paletteIndex of zero or more sends the picker a palette-slot key; a negative one sends the
	 * single-color key.
	 */
	public void openColorEditor(View anchor, int paletteIndex) {
		if (mPopup == null) {
			final int colorPaletteIndex = paletteIndex;
			
			final ColorWheelPanel panel = new ColorWheelPanel(getContext(), mColorPaint.getColor());
            mPopup = new IndicatorPopup(getContext(), IndicatorPopup.INDICATORPOPUP_HORIZONTAL, panel);
            mPopup.setOnDismissListener(new IndicatorPopup.OnPopupDismissListener() {

                @Override
                public void onPopupDismissed(IndicatorPopup view) {
                    // Clearing mPopup here is what lets the next tap open a new editor.
                    mPopup = null;
                    panel.setOnColorChangeListener(null);
                    MainActivity.InkMainActivity().hideSystemBar();
                }
                
            });

            panel.setOnColorChangeListener(new OnColorChangeListener() {

                @Override
                public void onColorChanging(int newColor) {
                    // While the wheel moves, only the puck preview changes; the outside listener
                    // is told only on onColorChanged.
                    update(newColor);
                }

                @Override
                public void onColorChanged(int newColor) {
                    update(newColor);
                    
                    if (mOnColorChangeListener != null) {
                        mOnColorChangeListener.onColorChanged(newColor);
                    }
                }
                
            });
            
            panel.setOnColorPickerListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Dismissing first runs the dismiss listener, so mPopup is null before the
                    // picker shows.
                    mPopup.dismiss();
                    if (colorPaletteIndex >= 0) {                        
                        LayerEditorDelegate.showColorPicker("ak.colorPalette." + colorPaletteIndex, true);
                    } else {
                        LayerEditorDelegate.showColorPicker("ak.color", false);
                    }
                }
                
            });
            
			mPopup.show(anchor, false);
		}
	}
	public void closeColorEditor() {
		// mPopup must be non-null here; the single-tap handler calls this only when the popup is
		// open.
		mPopup.dismiss();
	}

	private int mMaxTop;
	private int mMaxLeft;
	private int mMaxBottom;
	private int mMaxRight;
	private int mPuckHeight;
	private int mPuckWidth;
	private float mLastX;
	private float mLastY;	
	private boolean mDragStarted;

	private Bitmap mTemplate;
    private Canvas mCanvas;
    private Bitmap mResult;

    /**
     * Fractions of the template's size that place the circle's center and radius.
     */
    private final float mRingCenterX = 0.5f;
    private final float mRingCenterY = 0.41F;
    private final float mRadius = 0.35f;
    private Paint mColorPaint = new Paint();
    private GestureDetector mGestureDetector;
    private OnColorChangeListener mOnColorChangeListener;  // Listener for color changed.
    
    private IndicatorPopup mPopup;
    
    /**
     * Each gesture unlinks the active color before opening the editor, and only a single tap
     * closes an open editor.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
            if (mPopup == null) {
            	ColorManager.instance().unlinkActiveColor();
				openColorEditor(ColorPuck.this, -1);
            } else {
				closeColorEditor();
            }
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
            if (mPopup == null) {
            	ColorManager.instance().unlinkActiveColor();
                openColorEditor(ColorPuck.this, -1);
            }	
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
            // Returning false while a popup is open lets the event fall through to the drag
            // handling.
            boolean ret = false;
            if (mPopup == null) {
            	ColorManager.instance().unlinkActiveColor();
                openColorEditor(ColorPuck.this, -1);
                ret = true;
            }
            return ret;
		}
	};

}
