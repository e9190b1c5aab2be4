// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.model;

public class AudioRecognizeConfiguration {
    public final boolean silentDetectTimeOut;
    public final int audioFlowSilenceTimeOut;
    public final int minVolumeCallbackTime;
    public final boolean compress;

    private AudioRecognizeConfiguration(Builder b) {
        silentDetectTimeOut = b.silentDetectTimeOut;
        audioFlowSilenceTimeOut = b.audioFlowSilenceTimeOut;
        minVolumeCallbackTime = b.minVolumeCallbackTime;
        compress = b.compress;
    }

    public static class Builder {
        private boolean silentDetectTimeOut;
        private int audioFlowSilenceTimeOut;
        private int minVolumeCallbackTime;
        private boolean compress;

        public Builder setSilentDetectTimeOut(boolean value) {
            silentDetectTimeOut = value;
            return this;
        }

        public Builder audioFlowSilenceTimeOut(int millis) {
            audioFlowSilenceTimeOut = millis;
            return this;
        }

        public Builder minVolumeCallbackTime(int millis) {
            minVolumeCallbackTime = millis;
            return this;
        }

        public Builder isCompress(boolean value) {
            compress = value;
            return this;
        }

        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration(this);
        }
    }
}
