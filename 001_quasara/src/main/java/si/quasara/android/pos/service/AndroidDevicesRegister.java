package si.quasara.android.pos.service;

/**
 * The Android devices that the service may serve, by device id.
 */
public interface AndroidDevicesRegister {

    boolean isRegistered(String deviceId);
}
