/*
 * Holds one unique id string, null until setUniqueId assigns it; @Keep keeps the constructor and
 * setter through code shrinking.
 */
package app.rtc.internal;

import androidx.annotation.Keep;

public class DeviceIdentity {
    @Keep
    public DeviceIdentity() {
    }

    @Keep
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String uniqueId;
}
