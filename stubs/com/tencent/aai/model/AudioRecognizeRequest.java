// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;

public class AudioRecognizeRequest {
    public final PcmAudioDataSource dataSource;
    public final String engineModelType;
    public final int filterDirty;
    public final int filterModal;
    public final int filterPunc;
    public final int convertNumMode;
    public final int needvad;

    private AudioRecognizeRequest(Builder b) {
        dataSource = b.dataSource;
        engineModelType = b.engineModelType;
        filterDirty = b.filterDirty;
        filterModal = b.filterModal;
        filterPunc = b.filterPunc;
        convertNumMode = b.convertNumMode;
        needvad = b.needvad;
    }

    public static class Builder {
        private PcmAudioDataSource dataSource;
        private String engineModelType;
        private int filterDirty;
        private int filterModal;
        private int filterPunc;
        private int convertNumMode;
        private int needvad;

        public Builder pcmAudioDataSource(PcmAudioDataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setEngineModelType(String engineModelType) {
            this.engineModelType = engineModelType;
            return this;
        }

        public Builder setFilterDirty(int value) {
            filterDirty = value;
            return this;
        }

        public Builder setFilterModal(int value) {
            filterModal = value;
            return this;
        }

        public Builder setFilterPunc(int value) {
            filterPunc = value;
            return this;
        }

        public Builder setConvert_num_mode(int value) {
            convertNumMode = value;
            return this;
        }

        public Builder setNeedvad(int value) {
            needvad = value;
            return this;
        }

        public AudioRecognizeRequest build() {
            return new AudioRecognizeRequest(this);
        }
    }
}
