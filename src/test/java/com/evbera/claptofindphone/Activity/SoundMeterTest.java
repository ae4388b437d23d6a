/*
 * Checks SoundMeter against the shadow recorder. A start that fails on a busy microphone leaves
 * getAmplitude() at 0 even with sound present, and a repeated start keeps the one running
 * recorder.
 */
package com.evbera.claptofindphone.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoudMediaRecorder.class)
public class SoundMeterTest {

    @Test
    public void busyMicrophoneLeavesTheMeterSilentAndALaterStartListensOnce() {
        SoundMeter meter = new SoundMeter();
        LoudMediaRecorder.busy = true;
        meter.start();
        LoudMediaRecorder.busy = false;
        LoudMediaRecorder.level = 30000;
        assertEquals(0, meter.getAmplitude(), 0);
        // stop() on a meter that never opened must not throw.
        meter.stop();

        meter.start();
        LoudMediaRecorder recorder = LoudMediaRecorder.last;
        meter.start();
        assertSame(recorder, LoudMediaRecorder.last);
        // The failed meter never called getMaxAmplitude, so level still holds 30000 for this first
        // real read.
        assertEquals(30000 / 2700.0, meter.getAmplitude(), 0);
    }
}
