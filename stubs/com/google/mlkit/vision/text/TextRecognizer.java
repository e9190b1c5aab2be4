// Replacement for ML Kit text recognition (not served by any registry, and it needs a device's native code):
// only the members the app calls. It compresses the bitmap to PNG and hands it to Debian's tesseract;
// the Task is the real one from play-services-tasks.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> new Text(recognize(image.bitmap)));
    }

    /** Holds nothing to free: each process call runs its own tesseract. */
    public void close() {
    }

    private String recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IllegalStateException("PNG compression failed");
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IllegalStateException("tesseract exit " + process.exitValue());
            return out.trim();
        } finally {
            png.delete();
        }
    }
}
