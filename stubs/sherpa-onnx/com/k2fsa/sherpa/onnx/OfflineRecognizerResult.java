/*
 * Stand-in for the sherpa-onnx offline speech engine (com.k2fsa.sherpa.onnx): its Android library's
 * native code runs only on Android devices and no registry serves the Whisper model files. It holds
 * only the members OfflineAsr calls.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}
