/*
 * Registers the five native plugins before super.onCreate builds the bridge from the registered
 * list, so the web page can reach each plugin by name.
 */
package com.dalvovex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(DouyinAuthPlugin.class);
    registerPlugin(NativeOcrPlugin.class);
    registerPlugin(SpeechRecognitionPlugin.class);
    registerPlugin(TencentAsrPlugin.class);
    registerPlugin(WechatAuthPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
