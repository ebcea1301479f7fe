/*
 * Shows a splash image, then gates entry to MainActivity on two version codes kept in the
 * "com.cyvatro.sketchbookink" preferences. setupInk reads the installed versionCode into
 * mCurrVersionCode and shows the software agreement when the stored agreement code is lower;
 * proceedSketchbookInk then shows HelpActivity as a tutorial when the stored tutorial code is
 * lower. Accepting the agreement, or returning from the tutorial, stores mCurrVersionCode under
 * the matching key before moving on, so each step appears once per installed version. LoadViewTask
 * builds the shared ink Application if MainActivity holds none, then starts MainActivity and
 * finishes the splash; rejecting or cancelling the agreement only finishes it.
 */
package com.cyvatro.sketchbookink.sketchbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatro.sketchbookink.MainActivity;
import com.cyvatro.sketchbookink.preprocess.Preprocess_Pen;
import com.cyvatro.sketchbookink_gen.R;
import com.evrinex.ak.DynamicDispatch;

public class SplashActivity extends Activity {
    /**
     * Both keys default to -1 when absent, so a fresh install reads a code below its versionCode
     * and sees both the agreement and the tutorial.
     */
    private final String AgreementVersionKey = "com.cyvatro.sketchbookink.agreementVersionCode";
    private final String TutorialVersionKey = "com.cyvatro.sketchbookink.tutorialVersionCode";
    /**
     * Filled in setupInk; it stays -1 if the package lookup fails, and in that case setupInk
     * returns before any dialog, tutorial or load starts, leaving the splash on screen.
     */
    int mCurrVersionCode = -1;
    
    
    // show Software Agreement when
    // 1. first launch of newly installed SketchbookInk
    // 2. different version of SketchbookInk 
    //show Tutorial when
    // 1. first launch of newly installed SketchbookInk
    // 2. different version of SketchbookInk

    /**
     * Called when an activity launched exits, giving you the reqCode you started it with, the resCode it returned, and any additional data from it. 
     * The resCode will be RESULT_CANCELED if the activity explicitly returned that, didn't return any result, or crashed during its operation.
     * You will receive this call immediately before onResume() when your activity is re-starting. 
     */
    public void onActivityResult(int reqCode, int resCode, Intent data){
        super.onActivityResult(reqCode, resCode, data);
        // resCode is not checked, so any return from the tutorial, a cancel included, marks it as
        // seen for this version and continues loading.
        if(reqCode == MainActivity.RETURN_FROM_TUTORIAL_REQUEST_CODE) {
            SharedPreferences preference = getBaseContext().getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
            preference.edit()
            .putInt(TutorialVersionKey, mCurrVersionCode)
            .commit();
            
            new LoadViewTask().execute();    // async to load layout & ink
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash);
        
        ImageView view = (ImageView)findViewById(R.id.imageView_splash);
        // In the Preprocess_Pen.WantSamsungFeature() case the layout's image is kept unless the
        // display is wider than tall; otherwise the generic image and a matching light background
        // on both the image and the container are used.
        if(Preprocess_Pen.WantSamsungFeature()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            if( outSize.x > outSize.y )
                view.setImageResource(R.drawable.splash_landscape);
        }
        else {
            view.setImageResource(R.drawable.splash_gen);
            view.setBackgroundColor(0xFFF0F0F0);
            View bkgd = findViewById(R.id.splash_bkgd);
            bkgd.setBackgroundColor(0xFFF0F0F0);
        }
        
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);       // hide navigation bar, dim the rest

        // Runs on every onCreate, so the two flag resets and the version checks repeat on each
        // launch of the splash.
        setupInk();
    }

    private void setupInk(){
        SharedPreferences preference = getBaseContext().getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
        preference.edit()           // clean those old values which definitely differs from new user profile
        .putBoolean("com.cyvatro.sketchbookink.showSPenPalette", false)
        .commit();
        preference.edit()           // reset value for isEditingText so MainUI can show other UI upon start_up
        .putBoolean("com.cyvatro.sketchbookink.showAllUI", true)
        .commit();
        
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without package info there is no version to compare, so nothing else runs.
        if( pinfo == null ) return;
        
        mCurrVersionCode = pinfo.versionCode;
        int acceptSoftWareAgreementVersionCode = preference.getInt(AgreementVersionKey, -1);

        // Example: stored 12 with installed versionCode 13 shows the agreement; stored 13 goes
        // straight to the tutorial check, so every upgrade prompts again.
        if (acceptSoftWareAgreementVersionCode < mCurrVersionCode){
            showSoftwareAgreement();
        }else {
            proceedSketchbookInk();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Reached either from setupInk when the agreement is already accepted, or from the agreement's
     * accept button after its code is stored.
     */
    private void proceedSketchbookInk(){
        //check if it's ok to proceed
        SharedPreferences preference = getBaseContext().getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
        int tutorialVersionCode = preference.getInt(TutorialVersionKey, -1);
        if (tutorialVersionCode < mCurrVersionCode){
            showTutorial();
        } else {
            new LoadViewTask().execute();
        }
    }
    
    /**
     * Does the one-time engine setup off the main thread, then hands control to MainActivity in
     * onPostExecute on the main thread.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
        LoadViewTask()
        {}
        
        //Before running code in separate thread
        @Override
        protected void onPreExecute() {}
        
        @Override
        protected Void doInBackground(Void... params)
        {    
            com.evrinex.ak.Application app = MainActivity.InkApp();
            // The Application is built only while MainActivity.InkApp() returns null; on later
            // launches in the same process this step is skipped and the task goes straight to
            // starting MainActivity.
            if (null == app){
                Context context = getBaseContext();
                app = new com.evrinex.ak.Application(context);
                
                //
                // Global Configurations
                //
                
                Point outSize = new Point();
                getWindowManager().getDefaultDisplay().getSize(outSize);
                double width  = outSize.x;
                double height = outSize.y;
                
                // The document is created before the canvas and the tool is invoked after it. A
                // square display gives height/width exactly 1 and takes the 0.625 branch; for
                // example 800x1280 gives 1.6 and takes the 1.6 branch.
                DynamicDispatch.callFunction("newDocument");
                
                //If height is bigger than width then make canvas aspect ratio 1.6
                //Otherwise set canvas aspect ratio 0.625
                if(height/width>1)
                    DynamicDispatch.callFunction("createCanvasWithAspectRatio", Double.valueOf(1.6));
                else
                    DynamicDispatch.callFunction("createCanvasWithAspectRatio", Double.valueOf(0.625));
                
                DynamicDispatch.callFunction("invokeTool", "Velocity");
                
                // Published only after the document, canvas and tool are set up, so a non-null
                // InkApp() is already configured.
                MainActivity.setInkApp(app);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            Intent intent = new Intent();
            // The "origin" extra tells MainActivity it was started from the splash.
            intent.putExtra("origin", "splash");
            intent.setClass(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            // The fade animations are applied right after startActivity and finish so they replace
            // the default transition.
            overridePendingTransition(R.animator.activityfadein, R.animator.splashfadeout);
        }
    }
    
    private void showSoftwareAgreement(){
        AlertDialog.Builder builder; 
        builder  = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder .setIcon(R.drawable.sketchbook_ink_dialog_icon)
                .setTitle(R.string.agreement_title)
                .setPositiveButton(R.string.agreement_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // The accepted version is written before proceeding, so the next launch of
                        // the same version skips the dialog.
                        SharedPreferences preference = getBaseContext().getSharedPreferences("com.cyvatro.sketchbookink", Context.MODE_PRIVATE);
                        preference.edit()
                                .putInt(AgreementVersionKey, mCurrVersionCode)
                                .commit();
                        proceedSketchbookInk();
                    }
                })
                .setNegativeButton(R.string.agreement_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Finishing without starting MainActivity ends the launch when the
                        // agreement is rejected.
                        quit();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // Back-key cancellation is treated the same as rejection.
                        quit();
                    }
                })
                .setMessage(R.string.agreement_statement);
                
        AlertDialog alert = builder.create();
        // Touches outside do not close the dialog, so only the buttons or the back key can end it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        
        // The message view is looked up after show(), when the dialog's content exists;
        // LinkMovementMethod makes links in the agreement text clickable.
        TextView text = (TextView)alert.findViewById(android.R.id.message);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        
    }
    
    private void showTutorial(){
        Intent intent = new Intent(this, HelpActivity.class);
        Bundle localBundle = new Bundle();
        // Both flags are passed as strings, not booleans.
        localBundle.putString("showBackButton","false");
        localBundle.putString("showDoneButton","true");
        intent.putExtras(localBundle);
        // The request code brings the result back to onActivityResult, which records the tutorial
        // and starts loading.
        startActivityForResult(intent, MainActivity.RETURN_FROM_TUTORIAL_REQUEST_CODE);
    }
    
    private void quit(){
        finish();
    }
}
