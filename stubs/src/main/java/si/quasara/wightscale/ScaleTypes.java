/*
 * Stand-in for the weighing library (si.quasara.wightscale, weight-scale-1.0.jar) that drives the
 * scales and their customer display over a serial port. The library is not available and the
 * scale is a device, so it is not rebuilt: the stand-in has the calls the program makes, opens no
 * port and answers no weighing. Its library checksum is the MD5 of the jar it is loaded from, so
 * the program's check against the expected checksum stays in force.
 */
package si.quasara.wightscale;

/**
 * The scale models; the strings are the workstation's weight scale type setting.
 */
public enum ScaleTypes {

    MT_SICS("mt_sics"),
    SARTORIUS("sartorius"),
    MT_VIVA("mt_viva"),
    KERN_GAB_N("kern_gab_n"),
    AXIS_BD_TW("axis_bd_tw");

    public final String type;

    ScaleTypes(String type) {
        this.type = type;
    }

    public Scale createInstance() {
        return this == MT_VIVA ? new ScaleMTViva() : new Scale(this);
    }

    /**
     * Null or unknown input throws IllegalArgumentException.
     */
    public static ScaleTypes fromDeviceType(String deviceType) {
        for (ScaleTypes scaleType : values()) {
            if (scaleType.type.equals(deviceType)) {
                return scaleType;
            }
        }
        throw new IllegalArgumentException("Unsupported device type " + deviceType);
    }
}
