/*
 * A layer-editor control strip built as an Android ViewGroup. Its top row holds an opacity slider
 * between step-down and step-up buttons, and its bottom row holds add, clear and delete buttons. A
 * transparent overlay can be switched on to swallow touches. The constructor builds the children
 * and then calls update, which reads the current layer from the LayerEditor singleton's layer list
 * to set the slider and which buttons are enabled. Button actions run between startCommand and
 * closeCommand, which open and close one shared Momentary com.evrinex.ak.Context, so these calls
 * must be strictly paired. onMeasure, onLayout and setPos place everything by hand.
 */
package com.cyvatro.sketchbookink.layereditor;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.widget.InkSlider;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.Application;
import com.evrinex.ak.Context;

public class LayerControlPanel extends ViewGroup {
    
    /**
     * Step-down and step-up opacity buttons on either side of the slider; their click handlers
     * change the current layer's opacity by 1.
     */
    private ImageButton mOpacityTranspButton;
    private ImageButton mOpacityOpaqueButton;
    /**
     * The slider's progress (max 100) is read as the current layer's opacity.
     */
    private InkSlider mOpacitySlider;
    
    private ImageButton mAddButton;
    private ImageButton mDeleteButton;
    private ImageButton mClearButton;
    
    private boolean mOpacitySliderInited = false;
    
    /**
     * The three row sizes add up to the panel's preferred height in onMeasure and fix where
     * onLayout puts children: 4 + 46 + 48 = 98 dp.
     */
    private int TopPadding = DensityAdaptor.getDensityIndependentValue(4);
    private int TopRowHeight = DensityAdaptor.getDensityIndependentValue(46);  
    private int BottomRowHeight = DensityAdaptor.getDensityIndependentValue(48);
    
    /**
     * A full-size transparent overlay, GONE by default. lockView shows it so it catches touches
     * before the controls do.
     */
    private ImageView mLockControlPanel;
    

    /**
     * The panel's height comes from LayerEditorConfig, the same value setPos uses. update runs
     * here, so the LayerEditor singleton must already have a current layer when the panel is
     * built.
     */
    public LayerControlPanel(android.content.Context context) {
        super(context);
        
        ViewGroup.LayoutParams layoutpara = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayerEditorConfig.getLayerControlHeight());
        setLayoutParams(layoutpara);
        
        initialize();
        
        update();
    }
    
    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE hides the panel but keeps its space in the parent layout, unlike GONE.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Syncs the controls with the model. It moves the slider to the current layer's opacity and
     * sets which of add, clear and delete are enabled.
     */
    public void update() {
        Layer layer = LayerEditor.getLayerEditor().getLayerList().getCurrentLayer();
        mOpacitySlider.setProgress(layer.getOpacity());
        
        // Adding is disabled once the layer count reaches LayerEditor.MaxLayerCount.
        if (LayerEditor.getLayerEditor().getLayerList().getLayerCount() >= LayerEditor.MaxLayerCount) {
            mAddButton.setEnabled(false);
        } else {
            mAddButton.setEnabled(true);
        }
        
        // Because && binds tighter than ||, clear is disabled when the layer is the background, or
        // when it is the underlay and LayerEditorDelegate reports no underlay.
        if (LayerEditorDelegate.isLayerObjAsBackground(layer.getLayerObj())||
            LayerEditorDelegate.isLayerObjAsUnderlay(layer.getLayerObj())&&!LayerEditorDelegate.hasUnderlay()) {
            mClearButton.setEnabled(false);
        } else {
            mClearButton.setEnabled(true);
        }
        
        // Delete is disabled when exactly 3 layers exist, or when the current layer is the
        // background or underlay.
        if (LayerEditor.getLayerEditor().getLayerList().getLayerCount() == 3 
                || LayerEditorDelegate.isLayerObjAsBackground(layer.getLayerObj())
                || LayerEditorDelegate.isLayerObjAsUnderlay(layer.getLayerObj())) {
            mDeleteButton.setEnabled(false);
        } else {
            mDeleteButton.setEnabled(true);
        }
    }
    
    /**
     * The slider listener forwards only changes flagged fromUser, so this only moves the slider
     * and does not write opacity back to the layer.
     */
    public void setOpacity(int opacity) {
        mOpacitySlider.setProgress(opacity);
    }

    /**
     * For each axis: UNSPECIFIED takes the preferred size, AT_MOST takes the smaller of preferred
     * and offered, and EXACTLY takes the offered size. For example, an AT_MOST height of 80 dp
     * against the preferred 98 dp gives 80 dp.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int desiredw = LayerEditorConfig.getLayerElementWidth();
        int desiredh = TopPadding + TopRowHeight + BottomRowHeight;
        
        int destw, desth;
        destw = MeasureSpec.getSize(widthMeasureSpec);
        desth = MeasureSpec.getSize(heightMeasureSpec);
        
        int finalw = destw;
        int finalh = desth;
        
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            finalh = desiredh;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (desiredh > desth) {
                finalh = desth;
            } else {
                finalh = desiredh;
            }
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY){
            finalh = desth;
        }
        
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            finalw = desiredw;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            if (desiredw > destw) {
                finalw = destw;
            } else {
                finalw = desiredw;
            }
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY){
            finalw = destw;
        }
        
        // The slider is measured to at most two thirds of the chosen width and the top row's
        // height.
        mOpacitySlider.measure(
                MeasureSpec.makeMeasureSpec(finalw * 2 / 3, MeasureSpec.AT_MOST), 
                MeasureSpec.makeMeasureSpec(TopRowHeight, MeasureSpec.AT_MOST));
        
        setMeasuredDimension(finalw, finalh);
    }
    
    /**
     * Positions are relative to the panel. r is used as the right edge, which equals the width
     * because setPos always lays the panel out with left 0.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        int border = DensityAdaptor.getDensityIndependentValue(10);

        //top row layout
        //opacity 
        int offset = border;
        // Centres a 44 dp button in the 46 dp top row below the 4 dp padding, plus 1 dp: 4 + 1 + 1
        // = 6 dp from the top.
        int topoffset = TopPadding + (TopRowHeight - DensityAdaptor.getDensityIndependentValue(44)) / 2 
                + DensityAdaptor.getDensityIndependentValue(1);
        int tempw = DensityAdaptor.getDensityIndependentValue(44);
        mOpacityTranspButton.layout(offset, topoffset, offset + tempw, topoffset + tempw);
        
        // The opaque button sits 10 dp in from the right edge, mirroring the transparent button on
        // the left.
        offset = r - border - tempw;
        mOpacityOpaqueButton.layout(offset, topoffset, offset + tempw, topoffset + tempw);
        
        //right side of mOpacityTranspButton
        int slideroffset = border + tempw + border;
        
        //left side of mOpacityOpaqueButton
        int slideroffset2 = r - border - tempw - border;
        
        // The slider is 55 dp tall, taller than the 46 dp row. So (46 - 55) / 2 is negative and
        // the slider starts above TopPadding, spanning the gap between the two opacity buttons.
        int sliderheight = DensityAdaptor.getDensityIndependentValue(55);
        int slidertop = TopPadding + (TopRowHeight - sliderheight) / 2;
        mOpacitySlider.layout(slideroffset, slidertop, slideroffset2, slidertop + sliderheight);
        
        //bottom row layout
        //add/delete layer
        int buttonoffset = b - t - BottomRowHeight + DensityAdaptor.getDensityIndependentValue(2);
        offset = border;
        int tempheight = BottomRowHeight;
        int tempoffset = DensityAdaptor.getDensityIndependentValue(2);
        // The add button is lifted 2 dp by tempoffset, so its top aligns with the row's top rather
        // than the shifted buttonoffset.
        mAddButton.layout(offset, buttonoffset - tempoffset, offset + tempw, buttonoffset + tempheight - tempoffset);

        offset = r - border - tempw;
        mDeleteButton.layout(offset, buttonoffset, offset + tempw, buttonoffset + tempheight);
        
        // Clear is centred horizontally: half the panel width minus half of the 44 dp button.
        offset = (r - l) / 2 - tempw / 2;
        mClearButton.layout(offset, buttonoffset, offset + tempw, buttonoffset + tempheight);
        
        // The overlay covers the whole panel.
        mLockControlPanel.layout(0, 0, r - l, b - t);
        
    }
    
    //consume all touch events so they don't pass through the panel
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
    
    /**
     * Pins the panel to the bottom of the given rectangle, at full width w and the configured
     * height; l is not used. For example, t = 0, h = 800 and a height of 120 give top 680.
     */
    public void setPos(int l, int t, int w, int h) {
        int top = t + h - LayerEditorConfig.getLayerControlHeight();
        int left = 0;
        this.layout(left, top, left + w, top + LayerEditorConfig.getLayerControlHeight());
    }


    /**
     * The single open command context. startCommand sets it and closeCommand destroys and clears
     * it. The asserts only fire with assertions enabled, so the logged errors are the runtime sign
     * of mispaired calls.
     */
    private com.evrinex.ak.Context mCommandContext = null;

    private void startCommand(com.evrinex.ak.Context.Mode mode) {
        assert (mCommandContext == null);
        if (mCommandContext != null) {
            Log.e("LayerControlPanel", "context isnt null");
        }
        mCommandContext = new com.evrinex.ak.Context();
        mCommandContext.create(mode);
    }

    private void closeCommand() {
        assert (mCommandContext != null);
        if (mCommandContext == null) {
            Log.e("LayerControlPanel", "context is null");
        }
        mCommandContext.destroy();
        mCommandContext = null;
    }

    /**
     * Builds and wires the children. Their add order sets drawing and touch order, with the
     * overlay added last so it lies on top.
     */
    private void initialize() {

        this.setBackgroundResource(R.drawable.layer_controlpanel_bkgd);
        mOpacitySlider = new InkSlider(getContext());
        // With max 100, progress maps directly onto the 0 to 100 opacity range that opacityChanged
        // expects.
        mOpacitySlider.setMax(100);
        // This padding is raw pixels, not converted through DensityAdaptor.
        mOpacitySlider.setPadding(10, 0, 10, 0);
        mOpacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    opacityChanged(mOpacitySlider.getProgress());
                }
            }

            // Creating and immediately destroying an InteractionStart context marks the start of a
            // drag, matched by InteractionEnd in onStopTrackingTouch.
            public void onStartTrackingTouch(SeekBar seekBar) {
                com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
                ctx.create(com.evrinex.ak.Context.Mode.InteractionStart);
                ctx.destroy();
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The final slider value is applied once more before InteractionEnd is signalled.
                opacityChanged(mOpacitySlider.getProgress());
                com.evrinex.ak.Context ctx = new com.evrinex.ak.Context();
                ctx.create(com.evrinex.ak.Context.Mode.InteractionEnd);
                ctx.destroy();
            }
        });
        
        int padding = DensityAdaptor.getDensityIndependentValue(0);
        this.mOpacityTranspButton = new ImageButton(getContext());
        mOpacityTranspButton.setPadding(padding, padding, padding, padding);
        mOpacityTranspButton.setBackgroundResource(R.drawable.toolbar_item_bkg);
        StateListDrawable transpDraw = new StateListDrawable();
        // StateListDrawable picks the first state set that matches. EMPTY_STATE_SET matches any
        // state, so it must come after ENABLED_STATE_SET to act as the disabled image. Here both
        // use the same image, so this button looks the same either way.
        transpDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_opacity_transparent));
        transpDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_opacity_transparent));
        mOpacityTranspButton.setImageDrawable(transpDraw);
        mOpacityTranspButton.setScaleType(ImageView.ScaleType.CENTER);
        mOpacityTranspButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                startCommand(com.evrinex.ak.Context.Mode.Momentary);
                Layer layer = LayerEditor.getLayerEditor().getLayerList().getCurrentLayer();
                
                // Steps down by 1 and clamps at 0: opacity 0 gives -1, which becomes 0.
                int opacity = layer.getOpacity() -1; 
                opacity = opacity < 0 ? 0 : opacity; 
                opacityChanged(opacity);
                
                // opacityChanged does not move the slider, so update is needed to show the new
                // value.
                update();
                
                closeCommand();
            }
            
        });
        
        this.mOpacityOpaqueButton = new ImageButton(getContext());
        mOpacityOpaqueButton.setPadding(padding, padding, padding, padding);
        mOpacityOpaqueButton.setBackgroundResource(R.drawable.toolbar_item_bkg);
        StateListDrawable opaqueDraw = new StateListDrawable();
        opaqueDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_opacity_opaque));
        opaqueDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_opacity_opaque));
        mOpacityOpaqueButton.setImageDrawable(opaqueDraw);
        mOpacityOpaqueButton.setScaleType(ImageView.ScaleType.CENTER);
        mOpacityOpaqueButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {
                startCommand(com.evrinex.ak.Context.Mode.Momentary);
                Layer layer = LayerEditor.getLayerEditor().getLayerList().getCurrentLayer();
                
                
                int opacity = layer.getOpacity();
                opacity ++;
                // Steps up by 1 and clamps at 100: 100 becomes 101, which becomes 100.
                opacity = opacity > 100 ? 100 : opacity; 
                opacityChanged(opacity);
                
                update();
                
                closeCommand();
            }
            
        });
        
        this.mAddButton = new ImageButton(getContext());
        mAddButton.setPadding(padding, padding, padding, padding);
        mAddButton.setBackgroundResource(R.drawable.toolbar_item_bkg);
        StateListDrawable addDraw = new StateListDrawable();
        addDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_add));
        addDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_add_disable));
        mAddButton.setImageDrawable(addDraw);
        mAddButton.setScaleType(ImageView.ScaleType.CENTER);
        mAddButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addButtonClicked();
            }
        });

        // Unlike the other buttons, delete and clear keep ImageButton's default padding.
        this.mDeleteButton = new ImageButton(getContext());
        mDeleteButton.setBackgroundResource(R.drawable.toolbar_item_bkg);
        StateListDrawable deleteDraw = new StateListDrawable();
        deleteDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_delete));
        deleteDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_delete_disable));
        mDeleteButton.setImageDrawable(deleteDraw);
        mDeleteButton.setScaleType(ImageView.ScaleType.CENTER);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteButtonClicked();
            }
        });

        this.mClearButton = new ImageButton(getContext());
        mClearButton.setBackgroundResource(R.drawable.toolbar_item_bkg);
        StateListDrawable clearDraw = new StateListDrawable();
        clearDraw.addState(ENABLED_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_clear));
        clearDraw.addState(EMPTY_STATE_SET, getContext().getResources().getDrawable(R.drawable.layer_clear_disable));
        mClearButton.setImageDrawable(clearDraw);
        mClearButton.setScaleType(ImageView.ScaleType.CENTER);
        mClearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearButtonClicked();
            }
        });

        addView(mOpacitySlider);
        addView(mOpacityTranspButton);
        addView(mOpacityOpaqueButton);

        addView(mAddButton);
        addView(mDeleteButton);
        addView(mClearButton);
        
        mLockControlPanel = new ImageView(this.getContext());
        mLockControlPanel.setOnTouchListener(new View.OnTouchListener() {
            
            // While the overlay is visible, every touch on the panel closes the keyboard and is
            // consumed, so the controls beneath get none.
            public boolean onTouch(View view, MotionEvent event) {
                LayerEditor.getLayerEditor().closeKeyboard();
                return true;
            }
        });
        
        mLockControlPanel.setBackgroundColor(Color.TRANSPARENT);
        mLockControlPanel.setVisibility(View.GONE);
        addView(mLockControlPanel);
    }

    /**
     * These fields are written and read only inside deleteButtonClicked.
     */
    private Object mDelete_currLayerObj;
    private Object mDelete_nextCurrLayerObj;

    /*************************************
     * addButtonClicked
     *************************************/
    private void addButtonClicked() {
        // A notification is shown for the length of the operation and dismissed at the end.
        String msg = getContext().getString(R.string.notification_newLayer);
        MainActivity.InkMainActivity().showNotification(msg);

        com.evrinex.ak.Application app = com.evrinex.ak.Application.getInstance();
        // The secondary thread is prepared for GL before the command context opens.
        app.prepareSecondaryThreadForGL();

        startCommand(com.evrinex.ak.Context.Mode.Momentary);
        
        // The new layer becomes current before updateList, so the refreshed list shows it
        // selected.
        Object newLayerObj = LayerEditorDelegate.addLayer();
        LayerEditorDelegate.setCurrentLayer(newLayerObj);
        LayerEditor.getLayerEditor().getLayerList().updateList();

        closeCommand();

        MainActivity.InkMainActivity().dismissNotification();
    }

    /*************************************
     * clearButtonClicked
     *************************************/
    private void clearButtonClicked() {
        startCommand(com.evrinex.ak.Context.Mode.Momentary);
        // After clearing, the layer's opacity is reset to 100, then the whole editor is rebuilt.
        LayerEditorDelegate.clearLayer();
        opacityChanged(100);
        LayerEditor.getLayerEditor().rebuild();

        closeCommand();
    }

    /*************************************
     * deleteButtonClicked
     *************************************/
    private void deleteButtonClicked() {
        String msg = getContext().getString(R.string.notification_deleteLayer);
        MainActivity.InkMainActivity().showNotification(msg);

        mDelete_currLayerObj = LayerEditor.getLayerEditor().getLayerList().getCurrentLayer().getLayerObj();
        int currLayerIndex = LayerEditorDelegate.getLayerIndex(mDelete_currLayerObj);
        // The next current layer is the one just below (index - 1), or index 1 when deleting layer
        // 0. For example, index 3 gives 2 and index 0 gives 1.
        mDelete_nextCurrLayerObj = LayerEditorDelegate.getLayer(currLayerIndex == 0 ? 1 : currLayerIndex - 1);

        com.evrinex.ak.Application app = com.evrinex.ak.Application.getInstance();
        app.prepareSecondaryThreadForGL();

        startCommand(com.evrinex.ak.Context.Mode.Momentary);

        // Current is switched before deleting, so the layer being removed is no longer current
        // when deleteLayer runs.
        LayerEditorDelegate.setCurrentLayer(mDelete_nextCurrLayerObj);
        LayerEditorDelegate.deleteLayer(mDelete_currLayerObj);
        LayerEditor.getLayerEditor().getLayerList().updateList();

        closeCommand();

        MainActivity.InkMainActivity().dismissNotification();
    }

    /*************************************
     * opacityChanged
     * 
     * @param value
     *            [0-100]
     *************************************/
    private void opacityChanged(int value) {
       
        // Writes the value to the current layer and refreshes that layer's element in the editor;
        // the slider is left untouched.
        LayerEditor.getLayerEditor().getLayerList().getCurrentLayer().setOpacity(value);
        LayerEditor.getLayerEditor().updateElement(
                LayerEditor.getLayerEditor().getLayerList().getCurrentLayer().getLayerObj());
    }
    
    public void lockView(boolean lock) {
        // VISIBLE puts the overlay over every control; GONE removes it from touch handling.
        mLockControlPanel.setVisibility(lock ? View.VISIBLE : View.GONE);
    }
};
