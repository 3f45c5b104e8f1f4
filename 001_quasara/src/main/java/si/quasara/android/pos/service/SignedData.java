package si.quasara.android.pos.service;

import java.nio.charset.StandardCharsets;

/**
 * What an Android device signs: the request payload followed by the device's id.
 */
public class SignedData {

    private final String payload;
    private final String deviceUUID;

    public SignedData(String payload, String deviceUUID) {
        this.payload = payload;
        this.deviceUUID = deviceUUID;
    }

    public byte[] getBytes() {
        return (payload + deviceUUID).getBytes(StandardCharsets.UTF_8);
    }
}
