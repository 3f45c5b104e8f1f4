/*
 * Base type for decoded replies. It holds the address and data byte that every frame carries, plus
 * hooks that a subclass overrides when extra bytes follow the data byte. createResponse maps a
 * command byte to a subclass by reading each registered class's public static COMMAND_BYTE through
 * reflection, then builds the first match with its no-argument constructor.
 */
package si.quasara.roomster.model.device.casi.response;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import si.quasara.common.util.ByteUtils;

public abstract class Response {
	protected Response() {
	}

	protected Response(byte dataByte) {
		this.dataByte = dataByte;
	}

	private byte dataByte;
	private int address;

	/**
	 * A new reply type is recognised only once it is listed here and has a public static byte
	 * COMMAND_BYTE and an accessible no-argument constructor.
	 */
	private static final List<Class<? extends Response>> SUB_CLASSES = Arrays.<Class<? extends Response>>asList(
			GetCardUidResponse.class,
			RelayOnOffResponse.class,
			LedOnOffResponse.class,
			BroadcastAddressResponse.class);

	public static Response createResponse(byte commandByte) {
		for (Class<? extends Response> subClass : SUB_CLASSES) {
			if (getCommandByte(subClass) == commandByte) {
				return createInstance(subClass);
			}
		}
		throw new IllegalArgumentException("no registered Response subclass for commandByte " +
				ByteUtils.toHex(commandByte));
	}

	static byte getCommandByte(Class<? extends Response> subClass) {
		try {
			Field field = subClass.getField("COMMAND_BYTE");
			return (Byte) field.get(null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Response createInstance(Class<? extends Response> subClass) {
		try {
			return subClass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void setDataByte(byte dataByte) {
		this.dataByte = dataByte;
	}

	public byte getDataByte() {
		return dataByte;
	}

	public int getAdditionalByteCount() {
		return 0;
	}

	public void processAdditionalBytes(byte[] additionalBytes) {
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}
}
