/*
 * Shows a non-circular gallery of tour slides, picking the landscape or portrait set from the
 * current display size. Two intent extras, read by string key, decide whether the back button
 * shows at once and whether the done button appears once the gallery reaches its last slide. Like
 * the other sub-screens, it registers with the main activity when created and clears that on exit.
 */
package com.cyvatro.sketchbookink.sketchbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.preprocess.TourGuidePages;
import com.cyvatro.sketchbookink.util.SlidesGallery;
import com.cyvatro.sketchbookink_gen.R;

public class HelpActivity extends Activity {
    private SlidesGallery mGallery;

    private View mBackBtn;
    private View mDoneBtn;

    /**
     * The launching intent must carry both keys as String extras; the value "true" shows the
     * matching button and any other string hides it.
     */
    public final String BackBtnKey = "showBackButton";
    public final String DoneBtnKey = "showDoneButton";

    /**
     * Added only when the done extra is "true", so when this runs the re-read value shows the done
     * button.
     */
    private SlidesGallery.OnGalleryReachMaxListener mGalleryReachMaxlistener = new SlidesGallery.OnGalleryReachMaxListener() {

        @Override
        public void onGalleryReachMax() {
            String show = getIntent().getExtras().getString(DoneBtnKey);
            if (show.equals("true"))
                mDoneBtn.setVisibility(View.VISIBLE);
            else
                mDoneBtn.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.help);

        mGallery = (SlidesGallery)findViewById(R.id.helpslidesgallery);
        mGallery.setPaddingWidth(10);
        mGallery.setIsGalleryCircular(false);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // A wider-than-tall display, say 1920 by 1080, gets landscape slides; a square or taller
        // one gets portrait.
        if (size.x > size.y) {
            mGallery.setAdapter(new ImageAdapter(getBaseContext(), TourGuidePages.mLandscape));
        } else {
            mGallery.setAdapter(new ImageAdapter(getBaseContext(), TourGuidePages.mPortrait));
        }

        mBackBtn = findViewById(R.id.help_back);
        String show = getIntent().getExtras().getString(BackBtnKey);
        if (show.equals("true"))
            mBackBtn.setVisibility(View.VISIBLE);
        else
            mBackBtn.setVisibility(View.INVISIBLE);

        mDoneBtn = findViewById(R.id.help_done);
        // The done button starts hidden, and only the reach-max listener can reveal it.
        mDoneBtn.setVisibility(View.INVISIBLE);
        String showDone = getIntent().getExtras().getString(DoneBtnKey);
        if (showDone.equals("true")) {

            mGallery.addOnGalleryReachMaxListener(mGalleryReachMaxlistener);
        }

        View v = findViewById(R.id.about_toolbar);
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // The null check lets help open even when no main activity instance is returned.
        if (MainActivity.InkMainActivity() != null)
            MainActivity.InkMainActivity().setSubActivity(this);

    }


    public void onHelpExit(android.view.View v)
    {
        if (MainActivity.InkMainActivity() != null)
            MainActivity.InkMainActivity().setSubActivity(null);

        Intent returnIntent = new Intent();

        if (getParent() == null)
        {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else
        {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
        overridePendingTransition(R.animator.anim_in_righttoleft, R.animator.anim_out_righttoleft);
    }

    /** Adapter for our image files. */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;

        private Integer[] mImageIds = null;

        /**
         * The array reference is stored as given, and its length sets the slide count.
         */
        public ImageAdapter(final Context context, final Integer[] imageIds) {
            mContext = context;
            mImageIds = imageIds;
        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {
            return mImageIds.length;
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem(final int position) {

            // Positions serve as both item and ID, since a slide is known only by its index.
            return position;
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(final int position) {

            return position;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(final int position, final View convertView,
            final ViewGroup parent) {

            ImageView imageView;

            // if we have a view to reuse, do it
            if (convertView != null && convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                // Only new views get FIT_CENTER; recycled ones keep whatever settings they already
                // had.
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // set new image resource for the view
            imageView.setImageResource(mImageIds[position]);

            return imageView;
        }
    }
}
