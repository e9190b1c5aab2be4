// Replacement for ML Kit text recognition (not served by any registry, and it needs a device's native code):
// only the members the app calls; recognition runs through Debian's tesseract (see TextRecognizer).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.language);
    }
}
