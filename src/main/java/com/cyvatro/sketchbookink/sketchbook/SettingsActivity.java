/*
 * Runs the settings screen: a legal and privacy link that opens AboutActivity, and a data
 * collection option kept as a boolean in the main activity's shared preferences. The option's
 * label and its checkbox both toggle the stored value, after which the checkbox is reset from
 * storage. It registers with the main activity as the sub-activity on creation and clears that in
 * onExit.
 */
package com.cyvatro.sketchbookink.sketchbook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink_gen.R;

/**
 * Sketchbook Settings screen
 */
public class SettingsActivity extends Activity {

    /**
     * Preference key for the data collection flag; when no entry exists the flag reads as enabled.
     */
    private final String mDataCollectionKey = "com.cyvatro.sketchbookink.dataCollection";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        View v = findViewById(R.id.setting_toolbar);
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        MainActivity.InkMainActivity().setSubActivity(this);
        TextView tv_legal = (TextView) findViewById(R.id.setting_legalPrivacy);
        tv_legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClick_legalPrivacy();
            }
        });

        View dataCollectString= findViewById(R.id.setting_dataCollectString);
        CheckBox dataCollectCheckBox= (CheckBox) findViewById(R.id.setting_dataCollectCheckBox);
        dataCollectString.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_dataCollect();
            }
        });
        // A checkbox click has already flipped the widget itself, so the handler resets it from
        // the stored value rather than trusting the widget.
        dataCollectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick_dataCollect();

            }
        });

        dataCollectCheckBox.setChecked(this.isDataCollectionEnabled());


    }
    public void onExit(android.view.View v)
    {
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


    private void onClick_legalPrivacy()
    {
        Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
        this.startActivity(intent);
        // Moving forward uses the left-to-right animations, while onExit uses the right-to-left
        // pair.
        overridePendingTransition(R.animator.anim_in_lefttoright, R.animator.anim_out_lefttoright);
    }

    private boolean isDataCollectionEnabled()
    {
        SharedPreferences sharedPrefs= MainActivity.InkMainActivity().getSharedPrefs();
        boolean enable= sharedPrefs.getBoolean(mDataCollectionKey,true);
        return enable;
    }

    private void  onClick_dataCollect()
    {
        SharedPreferences sharedPrefs= MainActivity.InkMainActivity().getSharedPrefs();
        boolean enable= sharedPrefs.getBoolean(mDataCollectionKey,true);
        // Toggles by writing back the inverse of the read; commit saves before returning, so the
        // re-read below sees the new value. Example: with no entry it reads true, so the first
        // click stores false and unchecks the box.
        sharedPrefs.edit().putBoolean(mDataCollectionKey, !enable).commit();

        CheckBox dataCollectCheckBox= (CheckBox) findViewById(R.id.setting_dataCollectCheckBox);
        dataCollectCheckBox.setChecked(this.isDataCollectionEnabled());
    }
}
