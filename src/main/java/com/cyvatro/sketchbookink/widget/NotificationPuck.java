/*
 * Floating notification view that inflates its content layout once, starts hidden, and places that
 * content at a fixed size, centred horizontally below a top padding. setNotificationString fills
 * in the text and picks the indicator: a pen icon for the two pen-mode strings, a progress spinner
 * for anything else.
 */
package com.cyvatro.sketchbookink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink_gen.R;

public class NotificationPuck extends ViewGroup {
    
    private LinearLayout mLinearLayout;
    
    public NotificationPuck(Context context) {
        super(context);
        initialize();
    }
    
    public NotificationPuck(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    
    public NotificationPuck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the root's layout attributes are not applied; onLayout
        // gives the child its bounds directly.
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.notification_puck, null);
        addView(mLinearLayout);
        // Starts hidden; NotificationController makes it visible when the first message is shown.
        setVisibility(View.INVISIBLE);
    }
    
    @SuppressWarnings("unused")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int destw = (int) getContext().getResources().getDimension(R.dimen.notification_width);
        int desth = (int) getContext().getResources().getDimension(R.dimen.notification_height);
        // The super call below then gives the puck the size its parent offers, which onLayout
        // needs to centre the content below the top padding.
        setMeasuredDimension(destw, desth);
        // The child is measured with the parent's specs, not the notification size it is later
        // laid out at.
        mLinearLayout.measure(widthMeasureSpec, heightMeasureSpec);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @SuppressWarnings("unused")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int destw = (int) getContext().getResources().getDimension(R.dimen.notification_width);
        int desth = (int) getContext().getResources().getDimension(R.dimen.notification_height);
        int top_padding = (int)getContext().getResources().getDimension(R.dimen.notification_top_padding);
        
        // Centres the content in the puck's own coordinates: 600 px wide with a 400 px width gives
        // i = 300 - 200 = 100.
        int i = (r-l)/2 - destw/2;
        mLinearLayout.layout( i, top_padding, i + destw, top_padding + desth );
    }
    
    public void setNotificationString (String s) {
        
        // These ids are looked up in the inflated content, so that layout must contain all three
        // views.
        TextView tv = (TextView)findViewById(R.id.notification_text);
        tv.setText(s);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.notification_progress);
        ImageView icon = (ImageView)findViewById(R.id.notification_icon);
        

        MainActivity activity = MainActivity.InkMainActivity();
        
	  	// Compares against the activity's string resources, so only exact matches of the two
	  	// pen-mode texts get the icon, and both use the same pen drawable.
	  	if(s.equals(activity.getString(R.string.notification_penmode_enable))){
	  		progressBar.setVisibility( View.GONE );
	  		icon.setImageResource(R.drawable.menu_pen_only);
	  		icon.setVisibility(View.VISIBLE);
	  		
	  	} else if(s.equals(activity.getString(R.string.notification_penmode_disable))) {
	  		progressBar.setVisibility( View.GONE );
	  		icon.setImageResource(R.drawable.menu_pen_only);
	  		icon.setVisibility(View.VISIBLE);
	  	} else {
	  		// Any other text, such as a progress message, shows the spinner and hides the icon.
	  		progressBar.setVisibility( View.VISIBLE );
	  		icon.setVisibility( View.GONE );
	  	}    	
    }
}
