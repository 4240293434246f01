/*
 * Defines the selectable voice presets, each bundling a view id, an icon, speed, pitch, rate,
 * volume, an audio/video sync factor and name and description strings. getAllVoiceEffects gives
 * the picker's order, and getAllVoiceEffectsText builds labels for the same order, so the two
 * lists align by index. Labels for three effects get a " (PRO)" suffix unless the all-voices
 * purchase is present.
 */
package com.daltetro.heliumcore.model;

import android.content.Context;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SpeedSyncAudioVideo: factor by which the processed audio is accelerated so that it keeps matching the video.
 */
public enum VoiceEffect {
    /**
     * All values are 0 here; hasDifferentSpeedSyncAudioVideo names this constant explicitly,
     * because 0 differs from the 1.0 default and would otherwise count as a change.
     */
    NO_EFFECT(R.id.no_voice, R.drawable.ic_cancel_white_48dp, 0, 0, 0, 0, 0, R.string.voice_no_effect, R.string.voice_no_effect_desc),
    HELIUM(R.id.helium_voice, R.drawable.ic_action_balloon, 1, 1.9f, 1, 1, 1, R.string.voice_helium, R.string.voice_helium_desc),
    FAST(R.id.fast_voice, R.drawable.ic_action_mic, 1.5f, 1.9f, 1, 1, 0.7f, R.string.voice_fast, R.string.voice_fast_desc),
    HELIUM_DRUNK(R.id.helium_drunk_voice, R.drawable.ic_action_mic, 0.6f, 1.9f, 1, 1, 1.7f, R.string.voice_helium_drunk, R.string.voice_helium_drunk_desc),
    ROBOT(R.id.robot_voice, R.drawable.ic_voice_robot, 1, 0.6f, 1, 4, 1, R.string.voice_robot, R.string.voice_robot_desc),
    SMURF(R.id.smurf_voice, R.drawable.ic_voice_smurf, 1, 5, 1, 0.7f, 1, R.string.voice_smurf, R.string.voice_smurf_desc),
    DARTHVADER(R.id.darth_vader_voice, R.drawable.ic_action_mic, 1, 0.8f, 0.8f, 7f, 1, R.string.voice_darth_vader, R.string.voice_darth_vader_desc),
    DRUNK(R.id.drunk_voice, R.drawable.ic_voice_drunk, 0.8f, 1.5f, 0.7f, 1, 1.8f, R.string.voice_drunk, R.string.voice_drunk_desc),
    DRUNK_NORMAL_SPEED(R.id.drunk_normal_speed_voice, R.drawable.ic_action_mic, 1, 1.5f, 1, 1, 1, R.string.voice_drunk_normal_voice,
            R.string.voice_drunk_with_normal_voice_desc),
    NERVOUS(R.id.nervous_voice, R.drawable.ic_voice_nervous, 1.5f, 1, 1, 1, 0.7f, R.string.voice_nervous, R.string.voice_nervous_desc);

    /**
     * Compared with !=, which is exact; literals written as 1 are stored as exactly 1.0f, so they
     * match.
     */
    private static final float DEFAULT_SPEED_SYNC = 1.0f;

    private int id;
    private int iconResId;
    private float speed;
    private float pitch;
    private float rate;
    private float volume;
    private float speedSyncAudioVideo;
    private int nameResId;
    private int descResId;

    private VoiceEffect(int id, int iconResId, float speed, float pitch, float rate, float volume, float speedSyncAudioVideo, int nameResId, int descResId) {
        this.id = id;
        this.iconResId = iconResId;
        this.speed = speed;
        this.pitch = pitch;
        this.rate = rate;
        this.volume = volume;
        this.speedSyncAudioVideo = speedSyncAudioVideo;
        this.nameResId = nameResId;
        this.descResId = descResId;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRate() {
        return rate;
    }

    public float getVolume() {
        return volume;
    }

    public float getSpeedSyncAudioVideo() {
        return speedSyncAudioVideo;
    }

    /**
     * Worked examples: HELIUM has 1, giving false; FAST has 0.7 and DRUNK 1.8, giving true;
     * NO_EFFECT has 0 but is excluded by the second clause, giving false.
     */
    public boolean hasDifferentSpeedSyncAudioVideo() {
        return speedSyncAudioVideo != DEFAULT_SPEED_SYNC && !this.equals(VoiceEffect.NO_EFFECT);
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getDescResId() {
        return descResId;
    }

    /**
     * Builds a new list on each call, so callers may change it. NO_EFFECT and DARTHVADER are
     * absent; the order sets each effect's index, for example HELIUM 0 and HELIUM_DRUNK 7.
     */
    public static List<VoiceEffect> getAllVoiceEffects() {
        List<VoiceEffect> voices = new ArrayList<>();
        voices.add(VoiceEffect.HELIUM);
        voices.add(VoiceEffect.ROBOT);
        voices.add(VoiceEffect.SMURF);
        voices.add(VoiceEffect.FAST);
        voices.add(VoiceEffect.DRUNK_NORMAL_SPEED);
        voices.add(VoiceEffect.DRUNK);
        voices.add(VoiceEffect.NERVOUS);
        voices.add(VoiceEffect.HELIUM_DRUNK);
        return voices;
    }

    public static List<CharSequence> getAllVoiceEffectsText(Context context) {
        List<CharSequence> voicesText = new ArrayList<>();
        // The purchase is checked once, before the loop, so every label in one call reflects the
        // same state.
        boolean purchasedAllVoices = InAppManager.isFeaturePurchased(context, Constants.InApp.ALL_VOICES);
        for (VoiceEffect voice : VoiceEffect.getAllVoiceEffects()) {
            if (purchasedAllVoices) {
                voicesText.add(context.getString(voice.getNameResId()));
            } else {
                // Without the purchase, DRUNK at index 5 becomes "<name> (PRO)", as do NERVOUS at
                // 6 and HELIUM_DRUNK at 7; the other labels are unchanged.
                if (voice.equals(VoiceEffect.DRUNK) || voice.equals(VoiceEffect.NERVOUS) || voice.equals(VoiceEffect.HELIUM_DRUNK)) {
                    voicesText.add(context.getString(voice.getNameResId()) + " (PRO)");
                } else {
                    voicesText.add(context.getString(voice.getNameResId()));
                }
            }
        }
        return voicesText;
    }
}
