/*
 * Settings screen for the preferences SensorService reads: sound on or off, flash on or off, alarm
 * volume and ringtone. onCreate fills the ringtone lists and loads each saved value into its
 * widget, then attaches listeners. Each listener writes back with commit as soon as the user
 * changes something. Releasing the volume slider plays the chosen ringtone at the new volume
 * through the static previewPlayer; leaving the screen or picking another ringtone stops it. The
 * ringtone is stored as a position in ringtoneNames, built the same way as the service's list so
 * both resolve it to the same URI.
 */
package com.evbera.claptofindphone.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbera.claptofindphone.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity {
    static MediaPlayer previewPlayer;
    /**
     * Saved ringtone position, or -1 when none has been picked.
     */
    public static int pos = -1;
    /**
     * Last slider value, and the default slider position when no volume is saved; the listener
     * keeps it at 2 or above.
     */
    public static int soundRange = 100;
    private boolean checked;
    CheckBox flashCheckBox;
    AlertDialog ringtoneDialog;
    TextView ringtoneText;
    SharedPreferences prefs;
    /**
     * Titles and URIs are appended together, so index i in one list matches index i in the other.
     */
    private List<String> ringtoneNames = new ArrayList();
    private AdapterView<?> selectedView;
    private List<Uri> ringtoneUris = new ArrayList();
    private int ad_id;
    private int selectedPosition;
    SeekBar volumeSeekBar;
    ImageView backButton;
    CheckBox audioCheckBox;

    /**
     * Adds one title and one URI per row of the ringtone cursor; onCreate calls it once per screen
     * instance.
     */
    public void getRingtones() {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            this.ringtoneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            this.ringtoneUris.add(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        this.ringtoneText = (TextView) findViewById(R.id.textViewRingTone);
        this.volumeSeekBar = (SeekBar) findViewById(R.id.seekbarVolume);
        this.audioCheckBox = (CheckBox) findViewById(R.id.CheckBoxVolume);
        this.flashCheckBox = (CheckBox) findViewById(R.id.CheckBoxFlash);
        this.backButton = (ImageView) findViewById(R.id.ImageViewBack);
        getRingtones();
        // A saved position indexes ringtoneNames directly; -1 leaves the label with its layout
        // text.
        pos = this.prefs.getInt(Utill.ringTone, -1);
        if (pos != -1) {
            this.ringtoneText.setText(this.ringtoneNames.get(pos));
        }
        this.ringtoneText.setOnClickListener(new RingtoneClickListener());
        // Listeners are attached only after setChecked, so loading the saved state does not
        // trigger a write.
        if (this.prefs.getBoolean(Utill.Audio, Utill.audioFlag)) {
            this.audioCheckBox.setChecked(true);
        } else {
            this.audioCheckBox.setChecked(false);
        }
        this.audioCheckBox.setOnCheckedChangeListener(new AudioCheckListener());
        if (this.prefs.getBoolean(Utill.Flash, Utill.flashFlag)) {
            this.flashCheckBox.setChecked(true);
        } else {
            this.flashCheckBox.setChecked(false);
        }
        this.flashCheckBox.setOnCheckedChangeListener(new FlashCheckListener());
        // With no saved volume the slider starts at soundRange, which is 100 unless it was changed
        // earlier in this process.
        this.volumeSeekBar.setProgress(this.prefs.getInt(Utill.VOLUME, soundRange));
        this.volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener());
        this.backButton.setOnClickListener(new BackButtonClickListener());
    }

    class BackButtonClickListener implements View.OnClickListener {
        BackButtonClickListener() {
        }

        public void onClick(View v) {
            SettingActivity.this.onBackPressed();
            if (SettingActivity.previewPlayer != null) {
                SettingActivity.previewPlayer.stop();
            }
            SettingActivity.this.finish();
            SettingActivity.this.onBackPressed();
        }
    }

    class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        VolumeSeekBarListener() {
        }

        /**
         * Values below 2 are saved as 2, so progress 0 or 1 stores 2 and the alarm stream is never
         * set below 2.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            SettingActivity.soundRange = progress;
            if (SettingActivity.soundRange <= 2) {
                SettingActivity.soundRange = 2;
            }
            // Saved on every move of the slider, so the value persists even if the screen closes
            // during a drag.
            SettingActivity.this.prefs.edit().putInt(Utill.VOLUME, SettingActivity.soundRange).commit();
        }

        /**
         * Stops any running preview while the user drags.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (SettingActivity.previewPlayer != null) {
                SettingActivity.previewPlayer.stop();
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            AudioManager am = (AudioManager) SettingActivity.this.getSystemService("audio");
            // The saved value is applied directly as the STREAM_MUSIC volume index, the same way
            // SensorService applies it when ringing.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, SettingActivity.this.prefs.getInt(Utill.VOLUME, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
            try {
                int ringTonePos = SettingActivity.this.prefs.getInt(Utill.ringTone, -1);
                Uri uri;
                if (ringTonePos == -1) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } else {
                    uri = SettingActivity.this.ringtoneUris.get(ringTonePos);
                }
                // The previous player is released before a new one is created, so only one preview
                // exists at a time.
                if (SettingActivity.previewPlayer != null) {
                    SettingActivity.previewPlayer.release();
                }
                SettingActivity.previewPlayer = MediaPlayer.create(SettingActivity.this.getApplicationContext(), uri);
                // MediaPlayer.create returns null when the URI cannot be prepared, so start runs
                // only on a real player.
                if (SettingActivity.previewPlayer != null) {
                    SettingActivity.previewPlayer.setLooping(true);
                    SettingActivity.previewPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class FlashCheckListener implements CompoundButton.OnCheckedChangeListener {
        FlashCheckListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // checked is shared by both check box listeners and only holds the last value written.
            SettingActivity.this.checked = isChecked;
            SettingActivity.this.prefs.edit().putBoolean(Utill.Flash, SettingActivity.this.checked).commit();
        }
    }

    class AudioCheckListener implements CompoundButton.OnCheckedChangeListener {
        AudioCheckListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingActivity.this.checked = isChecked;
            SettingActivity.this.prefs.edit().putBoolean(Utill.Audio, SettingActivity.this.checked).commit();
        }
    }

    class RingtoneClickListener implements View.OnClickListener {
        RingtoneClickListener() {
        }

        @SuppressLint({"ResourceType"})
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            View dialogView = SettingActivity.this.getLayoutInflater().inflate(R.layout.ringtonelistitem, null);
            builder.setView(dialogView);
            SettingActivity.this.ringtoneDialog = builder.create();
            ListView listView = (ListView) dialogView.findViewById(R.id.listViewRingTone);
            listView.setAdapter(new ArrayAdapter(SettingActivity.this, android.R.layout.simple_list_item_1, SettingActivity.this.ringtoneNames));
            SettingActivity.this.ringtoneDialog.show();
            listView.setOnItemClickListener(new RingtoneItemClickListener());
        }

        class RingtoneItemClickListener implements AdapterView.OnItemClickListener {
            RingtoneItemClickListener() {
            }

            /**
             * Saves the tapped position as the ringtone, shows its title, stops any preview and
             * closes the dialog.
             */
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SettingActivity.this.selectedView = adapterView;
                SettingActivity.this.selectedPosition = i;
                SettingActivity.this.ad_id = 3;
                if (SettingActivity.previewPlayer != null) {
                    SettingActivity.previewPlayer.stop();
                }
                // Position i is stored as is, so SensorService must build its URI list in the same
                // order to play the same tone.
                SettingActivity.this.prefs.edit().putInt(Utill.ringTone, i).commit();
                SettingActivity.this.ringtoneText.setText((CharSequence) adapterView.getItemAtPosition(i));
                SettingActivity.pos = i;
                SettingActivity.this.ringtoneDialog.dismiss();
            }
        }
    }
}
