package com.dorvovan.oaf.apiv3.device.beeper;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays key and beeper tones through Android's tone generator, for terminals without a hardware
 * beeper.
 */
public class SoundManager {

    private ToneGenerator toneGenerator;

    public SoundManager() {
    }

    public void beep(int durationMs) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
    }
}
