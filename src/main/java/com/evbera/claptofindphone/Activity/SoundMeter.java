/*
 * Wraps one MediaRecorder that listens to the microphone and reports its peak level as a scaled
 * number. The recorder field acts as the listening flag that start(), stop() and getAmplitude()
 * all check, and it is non-null only while recording runs.
 */
package com.evbera.claptofindphone.Activity;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Microphone level for SensorService, read from a MediaRecorder whose output is thrown away.
 */
public class SoundMeter {
    private MediaRecorder recorder;

    public void start() {
        // A repeated start() (RestartMonitorTask) keeps the running recorder.
        if (this.recorder != null) {
            return;
        }
        this.recorder = new MediaRecorder();
        try {
            // MediaRecorder needs the source, format, encoder and output file set in this order
            // before prepare() and start(); any throw jumps to the catch.
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            this.recorder.setOutputFile("/dev/null");
            this.recorder.prepare();
            this.recorder.start();
        } catch (Exception e) {
            Log.e("SoundMeter Error. Failed to Open. Error: ", String.valueOf(e.getMessage()));
            // Releasing and clearing the field leaves the meter silent, so a later start() can try
            // again.
            this.recorder.release();
            this.recorder = null;
        }
    }

    public void stop() {
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
        }
    }

    /**
     * Loudest level since the last call (0 to 32767) over 2700, so only a sharp clap passes
     * SensorService's threshold of 8. 0 while not listening.
     */
    public double getAmplitude() {
        if (this.recorder == null) {
            return 0;
        }
        // A peak of 30000 gives about 11.1, and a peak of 4000 gives about 1.48.
        return this.recorder.getMaxAmplitude() / 2700.0;
    }
}
