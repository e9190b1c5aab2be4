// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.model;

public class AudioRecognizeConfiguration {
    public boolean silentDetectTimeOut;
    public int audioFlowSilenceTimeOut;
    public int minVolumeCallbackTime;
    public boolean compress;

    public static class Builder {
        private final AudioRecognizeConfiguration built = new AudioRecognizeConfiguration();

        public Builder setSilentDetectTimeOut(boolean value) {
            built.silentDetectTimeOut = value;
            return this;
        }

        public Builder audioFlowSilenceTimeOut(int value) {
            built.audioFlowSilenceTimeOut = value;
            return this;
        }

        public Builder minVolumeCallbackTime(int value) {
            built.minVolumeCallbackTime = value;
            return this;
        }

        public Builder isCompress(boolean value) {
            built.compress = value;
            return this;
        }

        public AudioRecognizeConfiguration build() {
            return built;
        }
    }
}
