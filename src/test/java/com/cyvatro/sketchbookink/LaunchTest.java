/*
 * Tests the first-launch path: the splash shows an agreement, accepting it opens the tutorial, and
 * MainActivity starts only after Done on the tutorial's last page. A second launch in the same
 * test shows no agreement and no tutorial, and rejecting the agreement finishes the splash without
 * starting anything.
 */
package com.cyvatro.sketchbookink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.cyvatro.sketchbookink.sketchbook.HelpActivity;
import com.cyvatro.sketchbookink.sketchbook.SplashActivity;
import com.cyvatro.sketchbookink_gen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunNeedsAcceptAndDoneThenLaterRunsGoStraightThrough() {
        SplashActivity splash = AppHost.startSplash();
        AlertDialog agreement = AppHost.latestDialog();
        assertTrue(agreement.isShowing());
        // Nothing starts while the agreement is still open.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HelpActivity help = AppHost.follow(splash);
        View done = help.findViewById(R.id.help_done);
        assertEquals(View.INVISIBLE, done.getVisibility());
        // Done appears only on the last page, and reaching that page is not enough: nothing starts
        // until Done is pressed.
        AppHost.pageTutorialToEnd(help);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        done.performClick();
        // Main follows only once the splash receives the tutorial's result, and the splash then
        // finishes.
        AppHost.returnResult(splash, help);
        MainActivity main = AppHost.waitForNext(splash);
        assertNotNull(main);
        assertTrue(splash.isFinishing());
        assertNotNull(main.findViewById(R.id.glSurface));

        // Both are stored for this version: no agreement, no tutorial.
        SplashActivity again = AppHost.startSplash();
        // The dialog is not showing on the second launch, which goes straight to MainActivity.
        assertFalse(AppHost.latestDialog().isShowing());
        assertTrue(AppHost.<MainActivity>waitForNext(again) instanceof MainActivity);
    }

    @Test
    public void rejectingTheAgreementQuits() {
        SplashActivity splash = AppHost.startSplash();
        // The negative button declines the agreement.
        AppHost.latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
