/*
 * Stand-in for the sherpa-onnx offline speech engine (com.k2fsa.sherpa.onnx): its Android library's
 * native code runs only on Android devices and no registry serves the Whisper model files. It holds
 * only the members OfflineAsr calls.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/** Collects the samples handed to the engine. */
public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    String text = "";

    public void acceptWaveform(float[] more, int sampleRate) {
        int start = samples.length;
        samples = Arrays.copyOf(samples, start + more.length);
        System.arraycopy(more, 0, samples, start, more.length);
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = new float[0];
    }
}
