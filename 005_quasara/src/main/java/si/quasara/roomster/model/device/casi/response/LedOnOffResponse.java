/*
 * Reply type selected by command byte 0x06; it holds only the base address and data byte.
 */
package si.quasara.roomster.model.device.casi.response;

public class LedOnOffResponse extends Response {
	public static final byte COMMAND_BYTE = 0x06;
}
