// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls; recognition runs locally through pocketsphinx_continuous (see AAIClient).
package com.tencent.aai.exception;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
