// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;

/**
 * Holds the audio source and recognition settings in public fields filled by Builder; build
 * returns the one instance written, with unset strings null and ints 0.
 */
public class AudioRecognizeRequest {
    public PcmAudioDataSource dataSource;
    public String engineModelType;
    public int filterDirty;
    public int filterModal;
    public int filterPunc;
    public int convertNumMode;
    public int needvad;

    public static class Builder {
        private final AudioRecognizeRequest built = new AudioRecognizeRequest();

        public Builder pcmAudioDataSource(PcmAudioDataSource value) {
            built.dataSource = value;
            return this;
        }

        public Builder setEngineModelType(String value) {
            built.engineModelType = value;
            return this;
        }

        public Builder setFilterDirty(int value) {
            built.filterDirty = value;
            return this;
        }

        public Builder setFilterModal(int value) {
            built.filterModal = value;
            return this;
        }

        public Builder setFilterPunc(int value) {
            built.filterPunc = value;
            return this;
        }

        public Builder setConvert_num_mode(int value) {
            built.convertNumMode = value;
            return this;
        }

        public Builder setNeedvad(int value) {
            built.needvad = value;
            return this;
        }

        public AudioRecognizeRequest build() {
            return built;
        }
    }
}
