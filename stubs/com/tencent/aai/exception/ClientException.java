// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.exception;

public class ClientException extends Exception {
    public final ClientExceptionType type;

    public ClientException(ClientExceptionType type) {
        super(type.name());
        this.type = type;
    }
}
