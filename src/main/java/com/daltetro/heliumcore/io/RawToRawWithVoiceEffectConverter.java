/*
 * Applies a voice effect to a raw audio file by handing both files to SonicUtil.applyPitch; the
 * class only has static members and cannot be instantiated.
 */
package com.daltetro.heliumcore.io;

import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;

import org.obrotec.sonic.SonicUtil;

public class RawToRawWithVoiceEffectConverter {
    
    private RawToRawWithVoiceEffectConverter() {
        // Not used
    }
    
    public static File rawToRawWithVoiceEffect(VoiceEffect effect, File rawAudioFile, File rawTransformedAudioFile)
            throws IONonFatalException.PitchApplicationException {
        SonicUtil.applyPitch(effect, rawAudioFile, rawTransformedAudioFile);
        
        // Returns the output file it was given, so the caller can pass it to the next step.
        return rawTransformedAudioFile;
    }
}
