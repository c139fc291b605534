/*
 * Error record that adds a message and uid to the inherited errorCode and status. Its constructor
 * sets status to 0, overriding ErrorState's initial -1.
 */
package app.rtc.internal;

import androidx.annotation.Keep;

public class ErrorInfo extends ErrorState {
    public String message;
    public String uid;

    @Keep
    public ErrorInfo() {
        status = 0;
    }

    @Keep
    public void setCode(int code) {
        // Writes the inherited errorCode, so it has the same effect as setErrorCode.
        errorCode = code;
    }

    @Keep
    public void setMessage(String message) {
        this.message = message;
    }

    @Keep
    public void setUid(String uid) {
        this.uid = uid;
    }
}
