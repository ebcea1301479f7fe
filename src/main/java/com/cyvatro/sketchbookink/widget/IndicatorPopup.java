/*
 * Shows a content view inside a PopupWindow as a callout with a pointing arrow, placed beside an
 * anchor view. show() builds a RelativeLayout that holds a bordered FrameLayout for the content
 * and an ImageView for the arrow, measures them, and picks the anchor's side from the half of the
 * screen the anchor sits in. showNewContent() repeats that sizing and placement on the open window
 * with new content, and only works after show() has set the anchor, frame and arrow. On dismiss
 * the content is detached from its frame and each registered OnPopupDismissListener is told,
 * unless mRefresh is set.
 */
package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyvatro.sketchbookink_gen.R;

import java.util.ArrayList;

public class IndicatorPopup {
    private PopupWindow mPopup;
    private boolean mRefresh;
    /**
     * Pixel width of the frame's border. The arrow overlaps the frame by this much through a
     * negative margin, so this width is subtracted when the arrow is added to the popup size.
     */
    private final int mBorderWidth; 
    /**
     * Pixel distance the arrow is kept from either end of the popup edge it sits on, so it never
     * slides into a corner.
     */
    private final int mMinArrowOffset;
    
    
    /**
     * Root view handed to the PopupWindow; show() builds a new one each time it runs.
     */
    private RelativeLayout mCallOut;
    /**
     * Set only by show(); showNewContent() returns early while it is null.
     */
    private View mAnchor;
    private FrameLayout mContentFrame;
    private ImageView mArrow;
    private boolean mBackgroundHasWhiteBorder = true;
    
    /**
     * The view shown in the popup; show() returns early while it is null.
     */
    private View mContent = null;
    public static final int INDICATORPOPUP_VERTICAL = 0;
    public static final int INDICATORPOPUP_HORIZONTAL = 1; 

    /**
     * Horizontal places the popup left or right of the anchor with a sideways arrow; vertical
     * places it above or below with an up or down arrow.
     */
    private int mOrientation = INDICATORPOPUP_HORIZONTAL;
    
    private ArrayList<OnPopupDismissListener> mDismissListeners = null;
    
    /**
     * Reads the border width and the minimum arrow offset from dimension resources as pixel sizes.
     * The PopupWindow is created once here and reused by every show().
     */
    public IndicatorPopup(Context context) {
        mPopup = new PopupWindow(context);
        mDismissListeners = new ArrayList<OnPopupDismissListener>();
        mBorderWidth = context.getResources().getDimensionPixelSize(R.dimen.popup_border_width);
        mMinArrowOffset = context.getResources().getDimensionPixelSize(R.dimen.popup_min_arrow_offset);
    }
    
    public IndicatorPopup(Context context, int orientation, View content){
        this(context);
        setOrientation(orientation);
        setContentView(content);
    }
    
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setContentView(View content) {
        mContent = content;
    }
    
    public boolean isShowing(){
        return mPopup.isShowing();
    }
    
    public void dismiss(){
        mPopup.dismiss();
    }
    
    /**
     * Adds rather than replaces, so listeners pile up in registration order. Adding the same
     * listener twice makes it run twice per dismiss.
     */
    public void setOnDismissListener(OnPopupDismissListener listener){
        mDismissListeners.add(listener);
    }
    
    /**
     * Each call builds a new callout around mContent, so the content must have no parent when this
     * runs. The dismiss listener below detaches it from the previous frame.
     */
    public void show(View anchor, boolean background_has_white_border) {
        if(mContent == null || anchor == null) {
            return;
        }
        
        mBackgroundHasWhiteBorder = background_has_white_border;
        
        mAnchor = anchor;
        Context context = mAnchor.getContext();
        
        final int frameBorderWidth = mBorderWidth;
        mCallOut = new RelativeLayout(context);
        mCallOut.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Passing size 0 with mode UNSPECIFIED asks for an unconstrained measure, so the measured size
        // is the content's natural size.
        mContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
        
        BitmapFactory.Options opts = new BitmapFactory.Options();

        int backgroundResourceID;
        if (mBackgroundHasWhiteBorder) {
            backgroundResourceID = R.drawable.popup_background_grey;
        } else {
            backgroundResourceID = R.drawable.editor_background_grey;
        } 
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight, without
        // allocating pixels. The same opts object is reused below to size the arrow.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), backgroundResourceID, opts);
        
        Log.d("indicator", "  " + opts.outWidth + "  "  + mContent.getMeasuredWidth());
        mContentFrame = new FrameLayout(context);
        mContentFrame.setId(R.id.indicator_popup_content);
        mContentFrame.setBackgroundResource(backgroundResourceID);
        FrameLayout.LayoutParams contentParam = 
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContentFrame.addView(mContent, contentParam);
        RelativeLayout.LayoutParams contentFrameParam =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            
        mCallOut.addView(mContentFrame, contentFrameParam);
        
        mArrow = new ImageView(mAnchor.getContext());
        mArrow.setId(R.id.indicator_popup_arrow);
        RelativeLayout.LayoutParams arrowParam = 
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCallOut.addView(mArrow, arrowParam);
        
        // Only the right- and down-pointing arrow images are measured. Their sizes also stand for
        // the left- and up-pointing images of the same axis.
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_arrow_right_grey, opts);
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_arrow_down_grey, opts);
        }
        int arrowWidth = opts.outWidth;
        int arrowHeight = opts.outHeight;
        
        // Measured without constraints, so the popup starts from the frame's natural size with the
        // content inside it.
        mContentFrame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
        int popupWidth = mContentFrame.getMeasuredWidth();
        int popupHeight = mContentFrame.getMeasuredHeight();
        
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            // Example: a 200x120 frame, a 20x30 arrow and a border of 2 give a horizontal popup of
            // 218x120, because the arrow adds 20 but overlaps the frame by 2.
            popupWidth += arrowWidth - frameBorderWidth;
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            popupHeight += arrowHeight - frameBorderWidth;
        }
        
        int[] anchorPosition = new int[2];
        mAnchor.getLocationOnScreen(anchorPosition);
        int anchorWidth = mAnchor.getWidth();
        int anchorHeight = mAnchor.getHeight();
        
        WindowManager wm = (WindowManager)mAnchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        
        int popupPositionX = 0;
        int popupPositionY = 0;
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            // If the anchor's left edge is in the right half of the screen, the popup goes to the
            // anchor's left with the arrow after the frame pointing right. Otherwise it goes to
            // the anchor's right with the arrow first. Example: on a screen 1280 wide with the
            // anchor at x 800, 1600 > 1280, so popupX = 800 - popupWidth.
            if (anchorPosition[0] * 2 > screenWidth) {
                arrowParam.addRule(RelativeLayout.RIGHT_OF, R.id.indicator_popup_content);
                // The negative margin pulls the arrow back over the frame's border by
                // mBorderWidth, which matches the amount subtracted from the width.
                arrowParam.leftMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_right_grey);
                popupPositionX = anchorPosition[0] - popupWidth;
            } else {
                contentFrameParam.addRule(RelativeLayout.RIGHT_OF, R.id.indicator_popup_arrow);
                contentFrameParam.leftMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_left_grey);
                popupPositionX = anchorPosition[0] + anchorWidth;
            }
            // The popup starts centred on the screen height, then moves so it spans the anchor. If
            // the centred top is at or below the anchor's top, the two tops are aligned; if the
            // centred bottom is at or above the anchor's bottom, the two bottoms are aligned.
            // Example: a screen 800 high, a popup 300 high and an anchor at y 100 give a centred y
            // of 250, which is >= 100, so y becomes 100.
            popupPositionY = (screenHeight - popupHeight) / 2;
            int popupPositionYBot = popupPositionY + popupHeight;
            if (popupPositionY >= anchorPosition[1]) {
                popupPositionY = anchorPosition[1];
                popupPositionYBot = popupPositionY + popupHeight;
            } else if (popupPositionYBot <= anchorPosition[1] + anchorHeight) {
                popupPositionY = anchorPosition[1] + anchorHeight - popupHeight;
            }
            
            // The arrow's top margin centres it on the anchor, measured from the popup's top, and
            // is then clamped to [mMinArrowOffset, popupHeight - mMinArrowOffset - arrowHeight].
            // Example: anchor y 100 and height 50, an arrow 30 high and popup y 100 give 100 + 10
            // - 100 = 10; with a minimum of 16 it becomes 16.
            int arrowOffset = anchorPosition[1] + (anchorHeight - arrowHeight) / 2 - popupPositionY;
            if (arrowOffset <= mMinArrowOffset) {
                arrowOffset = mMinArrowOffset;
            } else if (arrowOffset >= popupHeight - mMinArrowOffset - arrowHeight) {
                arrowOffset = popupHeight - mMinArrowOffset - arrowHeight;
            }
            arrowParam.topMargin = arrowOffset;
            
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            // If the anchor's top is in the lower half of the screen, the popup goes above it with
            // a down arrow below the frame. Otherwise it goes below with an up arrow on top.
            if (anchorPosition[1] * 2 > screenHeight) {
                arrowParam.addRule(RelativeLayout.BELOW, R.id.indicator_popup_content);
                arrowParam.topMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_down_grey);
                popupPositionY = anchorPosition[1] - popupHeight;
            } else {
                contentFrameParam.addRule(RelativeLayout.BELOW, R.id.indicator_popup_arrow);
                contentFrameParam.topMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_up_grey);
                popupPositionY = anchorPosition[1] + anchorHeight;
            }
            // The popup is centred horizontally on the anchor, then kept from starting before 0
            // and from reaching past screenWidth. Example: anchor x 10, width 40 and a popup 200
            // wide give 10 + 20 - 100 = -70, clamped to 0. A popup wider than the screen ends at a
            // negative x after the second clamp.
            popupPositionX = anchorPosition[0] + anchorWidth / 2 - popupWidth / 2;
            popupPositionX = popupPositionX > 0 ? popupPositionX : 0;
            if (popupPositionX + popupWidth >= screenWidth) {
                popupPositionX = screenWidth - popupWidth;
            }
            
            // The arrow's left margin centres it on the anchor, measured from the popup's left
            // edge, and is clamped as in the horizontal case. Continuing the example with a
            // 20-wide arrow: 10 + 20 - 10 - 0 = 20.
            int arrowOffset = anchorPosition[0] + anchorWidth / 2 - arrowWidth / 2 - popupPositionX;
            if (arrowOffset <= mMinArrowOffset) {
                arrowOffset = mMinArrowOffset;
            } else if (arrowOffset >= popupWidth - mMinArrowOffset - arrowWidth) {
                arrowOffset = popupWidth - mMinArrowOffset - arrowWidth;
            }
            arrowParam.leftMargin = arrowOffset;
        }
        
        // Registered again on each show() because it clears itself when it runs. Detaching
        // mContent lets the same view go into a fresh frame on the next show(), since a view can
        // have only one parent.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //remove the view from popup and clean the up
                mContentFrame.removeView(mContent);
                mPopup.setOnDismissListener(null);
                //If the indicatorPopup is set to refresh (reshow), it does not notify the listeners
                if(!mRefresh) {
                    for(int i=0; i<mDismissListeners.size(); i++){
                        mDismissListeners.get(i).onPopupDismissed(IndicatorPopup.this);
                    }
                }
                mRefresh = false;
            }            
        });
        mPopup.setContentView(mCallOut);
        mPopup.setWidth(popupWidth);
        mPopup.setHeight(popupHeight);
        // Focusable, with outside touches enabled, so a touch outside the popup can dismiss it and
        // run the listener above.
        mPopup.setFocusable(true);
        mPopup.setOutsideTouchable(true);
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, popupPositionX, popupPositionY);
    }
    
    /**
     * Swaps the content of a popup that is already shown and re-lays it out in place; a dismissed
     * popup keeps the new content for its next show. Does nothing unless show() has run at least
     * once, because mAnchor and mContentFrame are only set there.
     */
    public void showNewContent(View content, boolean background_has_white_border) {
        if(content== null || mAnchor == null || mContentFrame == null) {
            return;
        }
        mBackgroundHasWhiteBorder = background_has_white_border;
        
        // The old content is detached even when the popup is closed. In that case the new view is
        // only stored, and the next show() puts it into a fresh frame.
        mContentFrame.removeView(mContent);
        mContent = content;
        if (!mPopup.isShowing()) {
            return;
        }
        
        Context context = mAnchor.getContext();
        
        final int frameBorderWidth = mBorderWidth;
                
        mContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
        
        BitmapFactory.Options opts = new BitmapFactory.Options();

        int backgroundResourceID;
        if (mBackgroundHasWhiteBorder) {
            backgroundResourceID = R.drawable.popup_background_grey;
        } else {
            backgroundResourceID = R.drawable.editor_background_grey;
        } 
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), backgroundResourceID, opts);
        
        // The existing frame is reused; only its background and child change.
        mContentFrame.setBackgroundResource(backgroundResourceID);
        mContentFrame.addView(mContent,
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        RelativeLayout.LayoutParams contentFrameParam =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fresh params drop the previous layout's side rule and margins instead of adding to them.
        // The arrow receives them at setLayoutParams below.
        RelativeLayout.LayoutParams arrowParam = 
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            
        // The sizing and placement below repeat show()'s steps exactly, so the two stay in
        // agreement only if they are edited together.
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_arrow_right_grey, opts);
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_arrow_down_grey, opts);
        }
        int arrowWidth = opts.outWidth;
        int arrowHeight = opts.outHeight;
        
        mContentFrame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
        int popupWidth = mContentFrame.getMeasuredWidth();
        int popupHeight = mContentFrame.getMeasuredHeight();
        
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            popupWidth += arrowWidth - frameBorderWidth;
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            popupHeight += arrowHeight - frameBorderWidth;
        }
        
        int[] anchorPosition = new int[2];
        mAnchor.getLocationOnScreen(anchorPosition);
        int anchorWidth = mAnchor.getWidth();
        int anchorHeight = mAnchor.getHeight();
        
        WindowManager wm = (WindowManager)mAnchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        
        int popupPositionX = 0;
        int popupPositionY = 0;
        if(mOrientation == INDICATORPOPUP_HORIZONTAL) {
            if (anchorPosition[0] * 2 > screenWidth) {
                arrowParam.addRule(RelativeLayout.RIGHT_OF, R.id.indicator_popup_content);
                arrowParam.leftMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_right_grey);
                popupPositionX = anchorPosition[0] - popupWidth;
            } else {
                contentFrameParam.addRule(RelativeLayout.RIGHT_OF, R.id.indicator_popup_arrow);
                contentFrameParam.leftMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_left_grey);
                popupPositionX = anchorPosition[0] + anchorWidth;
            }
            popupPositionY = (screenHeight - popupHeight) / 2;
            int popupPositionYBot = popupPositionY + popupHeight;
            if (popupPositionY >= anchorPosition[1]) {
                popupPositionY = anchorPosition[1];
                popupPositionYBot = popupPositionY + popupHeight;
            } else if (popupPositionYBot <= anchorPosition[1] + anchorHeight) {
                popupPositionY = anchorPosition[1] + anchorHeight - popupHeight;
            }
            
            int arrowOffset = anchorPosition[1] + (anchorHeight - arrowHeight) / 2 - popupPositionY;
            if (arrowOffset <= mMinArrowOffset) {
                arrowOffset = mMinArrowOffset;
            } else if (arrowOffset >= popupHeight - mMinArrowOffset - arrowHeight) {
                arrowOffset = popupHeight - mMinArrowOffset - arrowHeight;
            }
            arrowParam.topMargin = arrowOffset;
            
        } else if(mOrientation == INDICATORPOPUP_VERTICAL) {
            if (anchorPosition[1] * 2 > screenHeight) {
                arrowParam.addRule(RelativeLayout.BELOW, R.id.indicator_popup_content);
                arrowParam.topMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_down_grey);
                popupPositionY = anchorPosition[1] - popupHeight;
            } else {
                contentFrameParam.addRule(RelativeLayout.BELOW, R.id.indicator_popup_arrow);
                contentFrameParam.topMargin = -frameBorderWidth;
                mArrow.setImageResource(R.drawable.popup_arrow_up_grey);
                popupPositionY = anchorPosition[1] + anchorHeight;
            }
            popupPositionX = anchorPosition[0] + anchorWidth / 2 - popupWidth / 2;
            popupPositionX = popupPositionX > 0 ? popupPositionX : 0;
            if (popupPositionX + popupWidth >= screenWidth) {
                popupPositionX = screenWidth - popupWidth;
            }
            
            int arrowOffset = anchorPosition[0] + anchorWidth / 2 - arrowWidth / 2 - popupPositionX;
            if (arrowOffset <= mMinArrowOffset) {
                arrowOffset = mMinArrowOffset;
            } else if (arrowOffset >= popupWidth - mMinArrowOffset - arrowWidth) {
                arrowOffset = popupWidth - mMinArrowOffset - arrowWidth;
            }
            arrowParam.leftMargin = arrowOffset;
        }
        
        mArrow.setLayoutParams(arrowParam);
        
        // update() moves and resizes the open window in place, so the dismiss listener does not
        // run and no listener is notified.
        mPopup.update(popupPositionX, popupPositionY, popupWidth, popupHeight);
    }
    
    /**
     * Called from the popup's dismiss handler with the popup that closed.
     */
    public interface OnPopupDismissListener{
        public void onPopupDismissed(IndicatorPopup popup);
    }
}
