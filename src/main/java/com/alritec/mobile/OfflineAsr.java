/*
 * Runs offline speech recognition with a Whisper base int8 model loaded from the app assets
 * through sherpa-onnx. transcribe takes 16 kHz float samples. Input up to 28 s is decoded in one
 * pass. Longer input is cut into chunks of at most 28 s, with each cut moved back to a quiet spot,
 * and the non-empty chunk texts are joined with newlines. transcribe and close are synchronized on
 * the instance, so close cannot release the recognizer during a decode, and every transcribe call
 * after close fails.
 */
package com.alritec.mobile;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

import java.util.Arrays;

/** Chunked offline Whisper base int8 recognition. */
public final class OfflineAsr implements AutoCloseable {
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 28 s at 16 kHz, i.e. 448,000 samples.
     */
    private static final int MAX_SAMPLES = 28 * SAMPLE_RATE;
    private static final String MODEL_DIR = "model/";

    private OfflineRecognizer recognizer;

    public OfflineAsr(Context context) {
        OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
        whisper.setEncoder(MODEL_DIR + "base-encoder.int8.onnx");
        whisper.setDecoder(MODEL_DIR + "base-decoder.int8.onnx");
        whisper.setLanguage("");
        whisper.setTask("transcribe");

        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.setWhisper(whisper);
        modelConfig.setTokens(MODEL_DIR + "base-tokens.txt");
        modelConfig.setModelType("whisper");
        // Up to four decoding threads, fewer on devices with fewer cores.
        modelConfig.setNumThreads(Math.min(4, Runtime.getRuntime().availableProcessors()));

        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setModelConfig(modelConfig);
        try {
            recognizer = new OfflineRecognizer(context.getAssets(), config);
        } catch (LinkageError | RuntimeException e) {
            throw new IllegalStateException("无法启动离线转写。请确认手机支持本安装包并有足够可用内存。", e);
        }
    }

    /** Recognizes 16 kHz samples, splitting long input at quiet points. */
    public synchronized String transcribe(float[] samples) {
        if (recognizer == null) throw new IllegalStateException("离线转写已关闭。");
        if (samples.length <= MAX_SAMPLES) return decode(samples);

        StringBuilder text = new StringBuilder();
        for (int start = 0; start < samples.length;) {
            // The long arithmetic keeps start plus the chunk size from overflowing int for very
            // large arrays.
            int end = (int) Math.min(start + (long) MAX_SAMPLES, samples.length);
            // Example: 60 s (960,000 samples) first gets end 448,000, which quietCut moves into
            // the range 401,600 to 446,400. Each cut lands at least 25 s past start, so every
            // chunk advances and stays within 28 s.
            if (end < samples.length) end = quietCut(samples, end);
            String part = decode(Arrays.copyOfRange(samples, start, end));
            if (!part.isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(part);
            }
            start = end;
        }
        return text.toString();
    }

    private String decode(float[] samples) {
        // Clips under 800 samples (0.05 s), or with a mean squared amplitude below 1e-7, are
        // treated as silence and skip the model; this also keeps empty arrays away from energy.
        if (samples.length < 800 || energy(samples, 0, samples.length) < 1e-7) return "";
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(samples, SAMPLE_RATE);
            recognizer.decode(stream);
            return recognizer.getResult(stream).getText().trim();
        } finally {
            // Each chunk gets its own stream, which is released even when decoding throws.
            stream.release();
        }
    }

    /** Picks the middle of the quietest 0.2 s window within the three seconds before the preferred cut. */
    private static int quietCut(float[] samples, int preferred) {
        // Windows of 3,200 samples slide in steps of 1,600, so neighbouring windows overlap by
        // half; the strict less-than lets the earliest of equally quiet windows win.
        int window = SAMPLE_RATE / 5;
        int step = SAMPLE_RATE / 10;
        int best = preferred;
        double bestEnergy = Double.POSITIVE_INFINITY;
        for (int start = preferred - 3 * SAMPLE_RATE; start + window <= preferred; start += step) {
            double value = energy(samples, start, start + window);
            if (value < bestEnergy) {
                bestEnergy = value;
                best = start + window / 2;
            }
        }
        return best;
    }

    private static double energy(float[] samples, int start, int end) {
        double total = 0;
        // Sums in double over thousands of samples and returns the mean square, which does not
        // depend on length, so decode can use one threshold for any chunk size.
        for (int index = start; index < end; index++) total += (double) samples[index] * samples[index];
        return total / (end - start);
    }

    @Override
    public synchronized void close() {
        // The null check lets close run more than once; clearing the field is what makes later
        // transcribe calls throw.
        if (recognizer != null) {
            recognizer.release();
            recognizer = null;
        }
    }
}
