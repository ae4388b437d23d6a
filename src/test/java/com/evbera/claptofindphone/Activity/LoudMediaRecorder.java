/*
 * Robolectric shadow, installed through @Config(shadows = ...), that replaces MediaRecorder's
 * start() and getMaxAmplitude(). Its static fields are shared by every shadowed recorder in a
 * test.
 */
package com.evbera.claptofindphone.Activity;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Gives Robolectric's recorder a microphone level: getMaxAmplitude() returns the loudest level
 * since the last call, then 0 until a test makes a new sound, and counts its calls in reads. While
 * busy, start() fails as a microphone that another app holds.
 */
@Implements(MediaRecorder.class)
public class LoudMediaRecorder extends ShadowMediaRecorder {
    static int level;
    static boolean busy;
    static int reads;
    static LoudMediaRecorder last;

    @Implementation
    @Override
    protected void start() {
        if (busy) {
            throw new IllegalStateException("microphone busy");
        }
        super.start();
        // Set only after a successful start, so a busy start leaves last pointing at the earlier
        // recorder.
        last = this;
    }

    @Implementation
    protected int getMaxAmplitude() {
        reads++;
        int loudest = level;
        level = 0;
        return loudest;
    }
}
