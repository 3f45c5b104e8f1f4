/*
 * Stand-in for the weighing library (si.quasara.wightscale, weight-scale-1.0.jar) that drives the
 * scales and their customer display over a serial port. The library is not available and the
 * scale is a device, so it is not rebuilt: the stand-in has the calls the program makes, opens no
 * port and answers no weighing. Its library checksum is the MD5 of the jar it is loaded from, so
 * the program's check against the expected checksum stays in force.
 */
package si.quasara.wightscale;

/**
 * The Mettler-Toledo Viva scale, whose statuses the program maps to its own messages.
 */
public class ScaleMTViva extends Scale {

    ScaleMTViva() {
        super(ScaleTypes.MT_VIVA);
    }
}
