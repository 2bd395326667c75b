/*
 * Stand-in for the sherpa-onnx offline speech engine (com.k2fsa.sherpa.onnx): its Android library's
 * native code runs only on Android devices and no registry serves the Whisper model files. It holds
 * only the members OfflineAsr calls.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    private OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
    private String tokens = "", modelType = "";
    private int numThreads = 1;

    public void setWhisper(OfflineWhisperModelConfig whisper) { this.whisper = whisper; }

    public void setTokens(String tokens) { this.tokens = tokens; }

    public void setModelType(String modelType) { this.modelType = modelType; }

    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
