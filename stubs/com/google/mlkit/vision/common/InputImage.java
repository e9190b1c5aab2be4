// Replacement for ML Kit text recognition (not served by any registry, and it needs a device's native code):
// only the members the app calls; recognition runs through Debian's tesseract (see TextRecognizer).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Unlike ML Kit, which turns the image by rotationDegrees, this stub's recognizer never reads
     * it.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }
}
