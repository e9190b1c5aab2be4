// Replacement for ML Kit text recognition (not served by any registry, and it needs a device's native code):
// only the members the app calls; recognition runs through Debian's tesseract (see TextRecognizer).
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    /** tesseract's language for Chinese (simplified) text. */
    public final String language = "chi_sim";

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
