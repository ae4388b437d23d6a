/*
 * Robolectric tests of the main screen. Tapping the On and Off images swaps their visibility,
 * saves Utill.screen in the package-named preferences, and starts or stops SensorService. A fresh
 * launch restores the images and the toast from that saved flag. Each test builds the activity
 * through setupActivity, which runs it to the resumed state.
 */
package com.evbera.claptofindphone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import com.evbera.claptofindphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchShowsTheServiceOff() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With nothing saved, the flag reads false, so the On image shows and the toast says the
        // service is off.
        assertEquals("Service is off !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageViewOff).getVisibility());
    }

    @Test
    public void onTapStartsTheServiceAndOffTapStopsIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ComponentName service = new ComponentName(activity, SensorService.class);

        activity.findViewById(R.id.ImageViewOn).performClick();
        // The default of false makes this fail unless the tap actually wrote true.
        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean(Utill.screen, false));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageViewOff).getVisibility());
        assertEquals(service, shadowOf(activity).getNextStartedService().getComponent());

        // A second activity reads the same preferences, so this checks that the saved on state
        // survives a relaunch.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Service is on !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ImageViewOn).getVisibility());

        again.findViewById(R.id.ImageViewOff).performClick();
        // The default is true here, so only a written false passes.
        assertFalse(again.getSharedPreferences(again.getPackageName(), Context.MODE_PRIVATE).getBoolean(Utill.screen, true));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ImageViewOn).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ImageViewOff).getVisibility());
        assertEquals(service, shadowOf(again).getNextStoppedService().getComponent());
    }

    @Test
    public void backImageClosesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.ImageViewBack).performClick();
        // isFinishing() is true once finish() has run, with no need to drive the lifecycle
        // further.
        assertTrue(activity.isFinishing());
    }
}
