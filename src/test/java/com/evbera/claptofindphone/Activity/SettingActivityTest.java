/*
 * Robolectric tests of the settings screen, opened the way a user would, through its own launcher
 * entry. They check that the ringtone dialog lists RingtoneProvider's titles and saves the chosen
 * index. They check that the Audio and Flash check boxes and the volume seek bar write to the
 * package-named preferences and show the saved values again on a fresh open. They also check that
 * the static previewPlayer plays when the seek bar is released and stops on a ringtone choice, a
 * new touch or leaving the screen. setUp clears previewPlayer so each test starts without a
 * player.
 */
package com.evbera.claptofindphone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbera.claptofindphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        RingtoneProvider.register();
        SettingActivity.previewPlayer = null;
    }

    /** Opens the screen from its own launcher entry, "Settings". */
    private SettingActivity open() {
        PackageManager pm = app.getPackageManager();
        // Matches every MAIN/LAUNCHER activity in this package; the loop then picks the one
        // labelled Settings.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : pm.queryIntentActivities(launcher, 0)) {
            if ("Settings".contentEquals(entry.loadLabel(pm))) {
                // Fails if the Settings label belongs to some other activity.
                assertEquals(SettingActivity.class.getName(), entry.activityInfo.name);
                return Robolectric.buildActivity(SettingActivity.class,
                        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
            }
        }
        throw new AssertionError("no Settings entry in the launcher");
    }

    /** Lets go of the seek bar, which plays the preview. */
    private void release(SettingActivity activity) {
        SeekBar seekBar = activity.findViewById(R.id.seekbarVolume);
        // Calls the listener directly, since setProgress alone never fires the touch callbacks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void choosingARingtoneSavesAndShowsIt() {
        SettingActivity activity = open();
        // Releasing first creates previewPlayer, so the later check that choosing a ringtone stops
        // it has a player to look at.
        release(activity);
        activity.findViewById(R.id.textViewRingTone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listViewRingTone);
        assertEquals(RingtoneProvider.TITLES.length, list.getCount());

        // Position 1 and id 1 select the second title, Chimes, which must be saved as index 1.
        list.performItemClick(null, 1, 1);
        assertEquals(1, prefs.getInt(Utill.ringTone, -1));
        assertEquals("Chimes", ((TextView) activity.findViewById(R.id.textViewRingTone)).getText().toString());
        assertFalse(dialog.isShowing());
        assertFalse(SettingActivity.previewPlayer.isPlaying());

        // A newly opened screen must read the saved index back into the label.
        assertEquals("Chimes", ((TextView) open().findViewById(R.id.textViewRingTone)).getText().toString());
    }

    @Test
    public void alertCheckBoxesShowAndSaveTheirSettings() {
        SettingActivity activity = open();
        CheckBox sound = activity.findViewById(R.id.CheckBoxVolume);
        CheckBox flash = activity.findViewById(R.id.CheckBoxFlash);
        // Both boxes start checked when nothing is saved.
        assertTrue(sound.isChecked());
        assertTrue(flash.isChecked());

        sound.performClick();
        // The default of true makes this fail unless the click stored false.
        assertFalse(prefs.getBoolean(Utill.Audio, true));
        flash.performClick();
        assertFalse(prefs.getBoolean(Utill.Flash, true));

        activity = open();
        assertFalse(((CheckBox) activity.findViewById(R.id.CheckBoxVolume)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.CheckBoxFlash)).isChecked());
    }

    @Test
    public void volumeIsSavedAtLeastTwoAndPreviewedOnRelease() {
        SettingActivity activity = open();
        SeekBar seekBar = activity.findViewById(R.id.seekbarVolume);
        assertEquals(100, seekBar.getProgress());

        seekBar.setProgress(1);
        // Progress 1 is stored as 2, the lowest volume the screen saves.
        assertEquals(2, prefs.getInt(Utill.VOLUME, 0));
        release(activity);
        // The saved 2 reaches the music stream on release, when the preview starts.
        assertEquals(2, ((AudioManager) app.getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(SettingActivity.previewPlayer.isPlaying());
        assertTrue(SettingActivity.previewPlayer.isLooping());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), shadowOf(SettingActivity.previewPlayer).getSourceUri());

        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        // Touching the bar again must stop the preview.
        assertFalse(SettingActivity.previewPlayer.isPlaying());
        // A fresh screen shows the saved 2 rather than the starting 100.
        assertEquals(2, open().<SeekBar>findViewById(R.id.seekbarVolume).getProgress());
    }

    @Test
    public void backImageAndBackKeyCloseTheScreenAndStopThePreview() {
        SettingActivity activity = open();
        release(activity);
        activity.findViewById(R.id.ImageViewBack).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(SettingActivity.previewPlayer.isPlaying());

        activity = open();
        release(activity);
        // The back key must stop the preview just as the back image does.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(SettingActivity.previewPlayer.isPlaying());
    }
}
