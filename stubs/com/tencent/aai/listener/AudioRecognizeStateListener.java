// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

public interface AudioRecognizeStateListener {
    void onStartRecord(AudioRecognizeRequest request);

    void onStopRecord(AudioRecognizeRequest request);

    void onVoiceVolume(AudioRecognizeRequest request, int volumeDb);

    void onVoiceDb(float db);

    void onNextAudioData(short[] pcmBuffer, int length);

    void onSilentDetectTimeOut();
}
