package com.cyvatro.sketchbookink;

import android.app.AlertDialog;

import com.cyvatro.sketchbookink.sketchbook.HelpActivity;
import com.cyvatro.sketchbookink.sketchbook.SplashActivity;
import com.cyvatro.sketchbookink_gen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app under Robolectric as a first run, accepts the agreement,
 * pages the tutorial and presses Done, reaches the main screen, and saves each screen under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each screen is saved before the click that leaves it, so the images show the agreement,
        // the last tutorial page and the main screen.
        SplashActivity splash = AppHost.startSplash();
        AlertDialog agreement = AppHost.latestDialog();
        System.out.println("Saved " + AppHost.saveScreen(splash, agreement, "1-agreement"));
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        HelpActivity help = AppHost.follow(splash);
        AppHost.pageTutorialToEnd(help);
        System.out.println("Saved " + AppHost.saveScreen(help, null, "2-tutorial"));
        help.findViewById(R.id.help_done).performClick();
        // The tutorial's result goes back to the splash screen, which then opens the main screen.
        AppHost.returnResult(splash, help);

        MainActivity main = AppHost.waitForNext(splash);
        System.out.println("Saved " + AppHost.saveScreen(main, null, "3-main"));
    }
}
