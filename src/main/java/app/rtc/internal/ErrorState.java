/*
 * Base error state holding a code and a status; status stays STATUS_UNKNOWN (-1) until a subclass
 * constructor or caller changes it.
 */
package app.rtc.internal;

import androidx.annotation.Keep;

public class ErrorState {
    public static final int STATUS_OK = 0;
    public static final int STATUS_UNKNOWN = -1;

    public int errorCode;
    public int status = STATUS_UNKNOWN;

    @Keep
    public void setErrorCode(int code) {
        this.errorCode = code;
    }
}
