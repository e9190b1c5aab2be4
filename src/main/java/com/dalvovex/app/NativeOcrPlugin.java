/*
 * Converts a base64 image from JS into a bitmap, runs ML Kit's Chinese text recognizer on it
 * asynchronously, and resolves the call through resolveText with the recognized text or an empty
 * string.
 */
package com.dalvovex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

/**
 * 原生 OCR 插件，使用 ML Kit 中文文本识别（ChineseTextRecognizerOptions）。
 *
 * JS 端调用：
 *   const { text } = await NativeOcr.detectText({ base64: <图片 base64 无前缀> });
 *
 * 任何失败都返回空文本，不会 reject。
 */
@CapacitorPlugin(name = "NativeOcr")
public class NativeOcrPlugin extends Plugin {

  private static final String TAG = "NativeOcrPlugin";

  @PluginMethod
  public void detectText(PluginCall call) {
    // A missing or empty value resolves with "" without decoding.
    String base64 = call.getString("base64", "");
    if (base64 == null || base64.isEmpty()) {
      resolveText(call, "");
      return;
    }
    try {
      // Malformed base64 makes decode throw, which the catch below turns into empty text.
      byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
      Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      // decodeByteArray returns null when the bytes are not a decodable image.
      if (bmp == null) {
        resolveText(call, "");
        return;
      }
      // Rotation 0 means the bitmap is processed as stored, with no orientation correction.
      InputImage image = InputImage.fromBitmap(bmp, 0);
      // A new recognizer is created per call and closed in the complete listener, which runs after
      // success or failure.
      TextRecognizer recognizer = TextRecognition.getClient(
        new ChineseTextRecognizerOptions.Builder().build()
      );
      recognizer.process(image)
        .addOnSuccessListener(visionText -> {
          String text = visionText.getText();
          resolveText(call, text == null ? "" : text);
        })
        .addOnFailureListener(e -> {
          Log.w(TAG, "ML Kit OCR failed", e);
          // 识别失败时返回空文本，不 reject
          resolveText(call, "");
        })
        .addOnCompleteListener(task -> recognizer.close());
    } catch (Exception e) {
      Log.w(TAG, "detectText error", e);
      resolveText(call, "");
    }
  }

  /**
   * Every outcome of detectText ends here, so JS always receives an object with a string text
   * field.
   */
  private void resolveText(PluginCall call, String text) {
    JSObject res = new JSObject();
    res.put("text", text == null ? "" : text);
    call.resolve(res);
  }
}
