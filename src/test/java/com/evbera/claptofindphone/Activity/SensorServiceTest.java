/*
 * Robolectric tests that drive SensorService the way the app does. start() taps On and builds the
 * service from the intent MainActivity launched. sound() sets the shadow recorder's level and
 * advances the main looper by one 300 ms poll. Using LoudMediaRecorder and RingtoneProvider, the
 * tests check that a loud read toggles the torch, ringtone and notification, that saved
 * preferences choose what a clap does, and that stopping releases the microphone, wake lock,
 * camera and player. setUp clears the static ringPlayer so a player from one test does not carry
 * into the next.
 */
package com.evbera.claptofindphone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;

import com.evbera.claptofindphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoudMediaRecorder.class)
public class SensorServiceTest {
    /**
     * Peak level for a clap: 30000 / 2700 is about 11.1, above the service's cutoff of 8, while
     * the 4000 used below gives about 1.48.
     */
    private static final int CLAP = 30000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before
    public void setUp() {
        RingtoneProvider.register();
        SensorService.ringPlayer = null;
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts the service with the intent that the main screen's On tap starts. */
    private SensorService start() {
        activity.findViewById(R.id.ImageViewOn).performClick();
        // startCommand(0, 1) passes no flags and start id 1, calling onStartCommand after
        // onCreate.
        return Robolectric.buildService(SensorService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    private void sound(int level) {
        LoudMediaRecorder.level = level;
        // Idling 300 ms runs exactly one scheduled read, matching the 10 reads in 3 seconds
        // checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String flashMode(SensorService service) {
        return service.camera.getParameters().getFlashMode();
    }

    private Notification notification() {
        // Looks up the notification the service posts under id 3; it is null while nothing has
        // rung.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(3);
    }

    @Test
    public void loudSampleTurnsTorchAndRingtoneOnAndTheNextOneOff() {
        prefs.edit().putInt(Utill.VOLUME, 5).commit();
        SensorService service = start();

        // A level below the cutoff must leave the torch, ringtone and notification all off.
        sound(4000);
        assertNotEquals("torch", flashMode(service));
        assertNull(SensorService.ringPlayer);
        assertNull(notification());

        sound(CLAP);
        assertEquals("torch", flashMode(service));
        assertTrue(shadowOf(service.camera).isPreviewing());
        // The saved VOLUME of 5 is applied to the music stream when the ringtone starts.
        assertEquals(5, ((AudioManager) app.getSystemService("audio")).getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaPlayer player = SensorService.ringPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // With no ringTone saved, the service plays the default ringtone URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), shadowOf(player).getSourceUri());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification()).getContentTitle());
        assertEquals("Tap to stop", shadowOf(notification()).getContentText());

        // A second clap toggles everything back: torch off, preview stopped, player ended and the
        // static field cleared.
        sound(CLAP);
        assertEquals("off", flashMode(service));
        assertFalse(shadowOf(service.camera).isPreviewing());
        assertNull(SensorService.ringPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void microphoneIsReadOnceEvery300Milliseconds() {
        start();
        LoudMediaRecorder.reads = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 3000 ms / 300 ms gives 10 reads; reads is reset after start() so reads made during setup
        // don't count.
        assertEquals(10, LoudMediaRecorder.reads);
    }

    @Test
    public void tappingTheNotificationTurnsTorchAndRingtoneOff() throws Exception {
        SensorService service = start();
        sound(CLAP);
        MediaPlayer player = SensorService.ringPlayer;

        notification().contentIntent.send();
        // Idling the main looper lets the work queued by send() run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", flashMode(service));
        assertNull(SensorService.ringPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void savedSettingsDecideWhatAClapDoes() {
        prefs.edit()
                .putBoolean(Utill.Flash, false).putInt(Utill.ringTone, 1).commit();
        SensorService service = start();
        sound(CLAP);
        assertNotEquals("torch", flashMode(service));
        assertEquals(RingtoneProvider.uri(1), shadowOf(SensorService.ringPlayer).getSourceUri());
        // Ends the first service before a second one is built with the changed settings.
        service.onDestroy();

        prefs.edit()
                .putBoolean(Utill.Flash, true).putBoolean(Utill.Audio, false).commit();
        service = start();
        sound(CLAP);
        assertEquals("torch", flashMode(service));
        assertNull(SensorService.ringPlayer);
    }

    @Test
    public void offTapReleasesMicrophoneWakeLockCameraAndRingtone() {
        SensorService service = start();
        sound(CLAP);
        Camera camera = service.camera;
        MediaPlayer player = SensorService.ringPlayer;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        activity.findViewById(R.id.ImageViewOff).performClick();
        // The tap only records a stop request, so onDestroy is called by hand to run the teardown.
        assertEquals(SensorService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        // last is the recorder that the service's SoundMeter started.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, LoudMediaRecorder.last.getState());
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
