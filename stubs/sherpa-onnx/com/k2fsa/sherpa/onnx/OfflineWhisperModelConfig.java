/*
 * Stand-in for the sherpa-onnx offline speech engine (com.k2fsa.sherpa.onnx): its Android library's
 * native code runs only on Android devices and no registry serves the Whisper model files. It holds
 * only the members OfflineAsr calls.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    private String encoder = "", decoder = "", language = "", task = "transcribe";

    public void setEncoder(String encoder) { this.encoder = encoder; }

    public void setDecoder(String decoder) { this.decoder = decoder; }

    public void setLanguage(String language) { this.language = language; }

    public void setTask(String task) { this.task = task; }
}
