// Replacement for ML Kit text recognition (not served by any registry, and it needs a device's native code):
// only the members the app calls; recognition runs through Debian's tesseract (see TextRecognizer).
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
