/*
 * Contract an engine implements to list device ids and names, resolve a device name to an int,
 * apply an RtcOption, set mute, and join with video track ids.
 */
package app.rtc.internal;

import com.ding.rtc.RtcOption;
import java.util.ArrayList;

public interface RtcEngineApi {
    String[] getDeviceIds();

    String[] getDeviceNames();

    int resolveDeviceId(String deviceName);

    int applyOption(RtcOption option);

    int setMuted(boolean muted);

    int joinChannel(ArrayList<String> videoTrackIds);
}
