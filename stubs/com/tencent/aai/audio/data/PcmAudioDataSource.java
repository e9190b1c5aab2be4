// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.audio.data;

import com.tencent.aai.exception.ClientException;

/** Where the recognizer reads 16 kHz 16-bit mono PCM from. */
public interface PcmAudioDataSource {
    /** Reads up to length samples into data; -1 when no more will come. */
    int read(short[] data, int length);

    void start() throws ClientException;

    void stop();

    boolean isSetSaveAudioRecordFiles();
}
