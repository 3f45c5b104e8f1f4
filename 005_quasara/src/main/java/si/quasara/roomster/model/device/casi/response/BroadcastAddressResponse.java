package si.quasara.roomster.model.device.casi.response;

/**
 * Contains a bus address of one of the slave devices.
 */
public class BroadcastAddressResponse extends Response {
	/**
	 * Must equal BroadcastAddressCommand's command byte. Response finds this field by reflection.
	 */
	public static final byte COMMAND_BYTE = 0x0F;
}
