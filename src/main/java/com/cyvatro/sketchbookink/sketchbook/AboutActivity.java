/*
 * Shows an about screen whose version line joins a label string with a short commit ID fetched by
 * name through DynamicDispatch. With Samsung features off, it swaps in the generic statement and
 * logo. While open, it registers itself with the main activity as the sub-activity, and onExit
 * clears that before finishing with an OK result.
 */
package com.cyvatro.sketchbookink.sketchbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.preprocess.Preprocess_Pen;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;

import java.util.Map;

/**
 * Displays the version number and the legal statement.
 */
public class AboutActivity extends Activity {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // The result is cast to a Map unchecked, so getVersionInfo must return a map holding a
        // shortCommitID string for the version line to build.
        final Map<?, ?> versionInfo = (Map<?, ?>) DynamicDispatch
            .callFunction("getVersionInfo");

        String commitID = (String) versionInfo.get("shortCommitID");
        ((TextView) findViewById(R.id.about_version_text)).setText(getString(R.string.about_version_label) + " (" + commitID + ")");

        if (Preprocess_Pen.WantSamsungFeature() == false) {
            ((TextView) findViewById(R.id.about_statement)).setText(R.string.about_statement_gen);

            ImageView logo_view = ((ImageView) findViewById(R.id.about_logo));
            logo_view.setImageResource(R.drawable.splash_gen);
            logo_view.setBackgroundColor(0xfff0f0f0);
            logo_view.setPadding(90, 90, 90, 90);
        }

        View v = findViewById(R.id.about_toolbar);
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Pairs with the clear in onExit, so the main activity knows a sub-screen is in front.
        MainActivity.InkMainActivity().setSubActivity(this);

    }
    public void onExit(android.view.View v)
    {
        MainActivity.InkMainActivity().setSubActivity(null);

        Intent returnIntent = new Intent();

        // An activity embedded in a parent hands its result to the parent; a standalone one sets
        // its own.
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
}
