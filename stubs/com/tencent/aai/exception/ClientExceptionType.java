// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.exception;

public enum ClientExceptionType {
    AUDIO_RECORD_INIT_FAILED,
    AUDIO_RECORD_START_FAILED,
    AUDIO_RECORD_MULTIPLE_START
}
