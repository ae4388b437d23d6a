/*
 * Background service that listens for loud sound and, when the level passes a threshold, toggles
 * the camera torch and a looping ringtone according to the saved settings. onStartCommand loads
 * preferences and creates the sound meter, wake lock and camera, then calls start once, which
 * schedules VoiceMonitorTask. That task samples the amplitude every 300 ms and reposts itself
 * until stop removes it. Each loud sample calls callForHelp and posts a notification whose tap
 * broadcast turns the torch and ring off through NotificationCancelReceiver. onDestroy releases
 * the camera and player, ends the loop and unregisters the receiver.
 */
package com.evbera.claptofindphone.Activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.evbera.claptofindphone.R;

import java.util.ArrayList;
import java.util.List;

public class SensorService extends Service {
    /**
     * Static and reloaded on each onStartCommand; callForHelp and turnOnRing read it, so they rely
     * on onStartCommand having run first.
     */
    static SharedPreferences prefs;
    /**
     * Static alarm player; null means nothing is playing, and turnOnRing only creates a player
     * when it is null.
     */
    static MediaPlayer ringPlayer;
    Camera camera;
    Camera.Parameters cameraParams;
    /**
     * Tracks torch state so turnOnFlash and turnOffFlash each act only when the state actually
     * changes.
     */
    boolean flashOn = false;
    boolean hasFlash;
    Handler handler = new Handler();
    int interval = 1;
    Runnable monitorTask = new VoiceMonitorTask();
    private BroadcastReceiver mNotificationClickReceiver = new NotificationCancelReceiver();
    boolean ringing = false;
    Runnable restartTask = new RestartMonitorTask();
    /**
     * Keeps repeated onStartCommand calls from posting a second monitor loop; stop sets it back to
     * false.
     */
    boolean started = false;
    SoundMeter soundMeter;
    int threshold;
    PowerManager.WakeLock wakeLock;
    /**
     * Filled in parallel by getRingtones, so a saved ringtone position selects the URI at the same
     * index.
     */
    List ringtoneNames = new ArrayList();
    List<Uri> ringtoneUris = new ArrayList();

    class NotificationCancelReceiver extends BroadcastReceiver {
        NotificationCancelReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (SensorService.this.flashOn) {
                SensorService.this.turnOffFlash();
            }
            if (SensorService.this.ringing) {
                SensorService.this.turnOffRing();
            }
        }
    }

    class RestartMonitorTask implements Runnable {
        RestartMonitorTask() {
        }

        public void run() {
            SensorService.this.start();
        }
    }

    class VoiceMonitorTask implements Runnable {
        VoiceMonitorTask() {
        }

        public void run() {
            double amplitude = SensorService.this.soundMeter.getAmplitude();
            SensorService.this.updateDisplay("Monitoring Voice...", amplitude);
            // Strict comparison: with threshold 8, an amplitude of 8.0 is ignored and 8.5
            // triggers.
            if (amplitude > SensorService.this.threshold) {
                SensorService.this.callForHelp();
                SensorService.this.showStatusBarIcon();
            }
            // Reposts itself every 300 ms whether or not it triggered; only removeCallbacks in
            // stop ends the loop.
            SensorService.this.handler.postDelayed(SensorService.this.monitorTask, 300);
        }
    }

    public void onCreate() {
        super.onCreate();
        // The action string must match the Intent built in showStatusBarIcon; onDestroy
        // unregisters this receiver.
        registerReceiver(this.mNotificationClickReceiver, new IntentFilter("CANCEL_NOTIFICATION"));
    }

    private void initializeApplicationConstants() {
        // Any amplitude above 8 counts as a trigger.
        this.threshold = 8;
    }

    private void start() {
        this.soundMeter.start();
        // The isHeld check keeps a repeated start from acquiring the lock a second time.
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
        this.handler.postDelayed(this.monitorTask, 300);
    }

    private void stop() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        // Both runnables are removed so that no posted task resumes sampling after the meter
        // stops.
        this.handler.removeCallbacks(this.restartTask);
        this.handler.removeCallbacks(this.monitorTask);
        if (this.soundMeter != null) {
            this.soundMeter.stop();
        }
        updateDisplay("stopped...", 0.0d);
        this.started = false;
    }

    private void callForHelp() {
        // Each trigger flips the torch, on if off and off if on, so two loud samples 300 ms apart
        // light it and then darken it.
        if (prefs.getBoolean(Utill.Flash, Utill.flashFlag)) {
            if (this.flashOn) {
                turnOffFlash();
            } else {
                turnOnFlash();
            }
        }
        // Audio toggles the same way, independently of the flash setting; when audio is disabled
        // the method returns here.
        if (!prefs.getBoolean(Utill.Audio, Utill.audioFlag)) {
            return;
        }
        if (this.ringing) {
            turnOffRing();
        } else {
            turnOnRing();
        }
    }

    @SuppressLint({"WrongConstant", "LongLogTag"})
    private void getCamera() {
        // Opens the camera at most once per service instance; on failure camera stays null and
        // both flash methods then do nothing.
        if (this.camera == null) {
            try {
                this.camera = Camera.open();
                this.cameraParams = this.camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
    }

    private void updateDisplay(String status, double signalEMA) {
    }

    private void turnOnFlash() {
        if (!this.flashOn && this.camera != null && this.cameraParams != null) {
            // Parameters are re-read before the flash mode is changed, so the other current
            // settings are kept when they are written back.
            this.cameraParams = this.camera.getParameters();
            this.cameraParams.setFlashMode("torch");
            this.camera.setParameters(this.cameraParams);
            this.camera.startPreview();
            this.flashOn = true;
        }
    }

    @SuppressLint("WrongConstant")
    private void turnOnRing() {
        getRingtones();
        AudioManager am = (AudioManager) getSystemService("audio");
        // The volume comes from the settings seek bar; if none is saved,
        // the device maximum is used.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(Utill.VOLUME, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        try {
            // -1 means no choice was saved, which selects the default ringtone. Otherwise the value
            // is an index into the list built by getRingtones.
            int ringTonePos = prefs.getInt(Utill.ringTone, -1);
            Uri uri;
            if (ringTonePos == -1) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                uri = this.ringtoneUris.get(ringTonePos);
            }
            // If a player already exists, the call leaves it playing and leaves ringing unchanged.
            if (ringPlayer == null) {
                ringPlayer = MediaPlayer.create(getApplicationContext(), uri);
                ringPlayer.setLooping(true);
                ringPlayer.start();
                this.ringing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnOffFlash() {
        if (this.flashOn && this.camera != null && this.cameraParams != null) {
            this.cameraParams = this.camera.getParameters();
            this.cameraParams.setFlashMode("off");
            this.camera.setParameters(this.cameraParams);
            this.camera.stopPreview();
            this.flashOn = false;
        }
    }

    private void turnOffRing() {
        // Callers reach this only when ringing is true, which turnOnRing sets only after creating
        // the player.
        ringPlayer.stop();
        ringPlayer.release();
        ringPlayer = null;
        this.ringing = false;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        this.hasFlash = getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        this.soundMeter = new SoundMeter();
        // Keeps the CPU and a dim screen on while monitoring.
        this.wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NoiseAlert");
        getCamera();
        initializeApplicationConstants();
        if (!this.started) {
            this.started = true;
            start();
        }
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    public void onDestroy() {
        // Camera and player are released here; stop then clears the wake lock, the scheduled tasks
        // and the meter.
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
        stop();
        unregisterReceiver(this.mNotificationClickReceiver);
        super.onDestroy();
    }

    public void showStatusBarIcon() {
        // Tapping the notification sends the broadcast handled by mNotificationClickReceiver.
        Notification notification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText("Tap to stop").setAutoCancel(true).setContentIntent(PendingIntent.getBroadcast(this, 4, new Intent("CANCEL_NOTIFICATION"), PendingIntent.FLAG_CANCEL_CURRENT)).build();
        // ongoing event, not clearable
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        ((NotificationManager) getSystemService("notification")).notify(3, notification);
    }

    public void getRingtones() {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            this.ringtoneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            // Each URI is the cursor's base URI plus "/" plus the row id, which addresses that
            // single ringtone.
            this.ringtoneUris.add(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
        }
    }
}
