/*
 * Stand-in for the sherpa-onnx offline speech engine (com.k2fsa.sherpa.onnx): its Android library's
 * native code runs only on Android devices and no registry serves the Whisper model files. It holds
 * only the members OfflineAsr calls, loads no model and recognizes no words: the text it returns
 * describes the samples the stream accepted (their length, level and voiced share).
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.Locale;

public class OfflineRecognizer {
    private boolean released;

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
    }

    public OfflineStream createStream() {
        if (released) throw new IllegalStateException("recognizer released");
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        float[] samples = stream.samples;
        if (samples.length == 0 || stream.sampleRate <= 0) {
            stream.text = "";
            return;
        }
        // 20 ms frames; a frame whose mean square is above 1e-4 (-40 dBFS) counts as voiced.
        int frame = Math.max(1, stream.sampleRate / 50);
        int frames = 0, voiced = 0;
        double total = 0;
        for (int start = 0; start < samples.length; start += frame) {
            double squares = 0;
            int end = Math.min(samples.length, start + frame);
            for (int i = start; i < end; i++) squares += (double) samples[i] * samples[i];
            total += squares;
            frames++;
            if (squares / (end - start) > 1e-4) voiced++;
        }
        double level = 10 * Math.log10(Math.max(total / samples.length, 1e-12));
        stream.text = String.format(Locale.ROOT, "[语音 %.2f 秒，电平 %.1f dBFS，有声 %d%%]",
                samples.length / (double) stream.sampleRate, level, Math.round(100.0 * voiced / frames));
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void release() {
        released = true;
    }
}
