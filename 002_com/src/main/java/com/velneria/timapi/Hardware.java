package com.velneria.timapi;

import com.velneria.timapi.constants.HardwareType;
import com.velneria.timapi.constants.SecurityStatus;
import com.velneria.timapi.protocol.TimeDate;

/**
 * The data class to hold the information to hardware devices.
 */
public class Hardware {

	/** Hardware type of the device. */
	private final HardwareType hardwareType;
	
	/** Serial number of the device. */
	private final String serialNumber;
	/** Production date of the device. Not that it can be <code>null</code> */
	private final TimeDate productionDate;

	/** Product version of the device. */
	private final String productVersion;
	/** Firmware version of the device. Not that it can be <code>null</code> */
	private final String firmwareVersion;

	/** Security status of the device. */
	private final SecurityStatus securityStatus;
	/** Last cleaning date of the device. Not that it can be <code>null</code>. */
	private final TimeDate lastCleaningDate;

	/** IMSI identifier. Not that it can be <code>null</code> */
	private final String imsi;
	/** IMEI identifier. Not that it can be <code>null</code>. */
	private final String imei;
	/** ICCID identifier. Not that it can be <code>null</code>. */
	private final String iccid;

	/** Hardware address of the device. Not that it can be <code>null</code>. */
	private final String hardwareAddress;
	/** Hardware description. Not that it can be <code>null</code>. */
	private final String hardwareDescription;
	
	/**
	 * Constructor.
	 * @param hardwareType {@linkplain HardwareType} of the device
	 * @param serialNumber Serial number of the device
	 * @param productionDate Production date of the device. Not that it can be <code>null</code>.
	 * @param productVersion Product version of the device.
	 * @param firmwareVersion Firmware version of the device. Not that it can be <code>null</code>
	 * @param securityStatus {@linkplain SecurityStatus} of the device
	 * @param lastCleaningDate Last cleaning date of the device. Not that it can be <code>null</code>.
	 * @param imsi IMSI identifier. Not that it can be <code>null</code>.
	 * @param imei IMEI identifier. Not that it can be <code>null</code>.
	 * @param iccid ICCID identifier. Not that it can be <code>null</code>.
	 * @param hardwareAddress Hardware address of the device. Not that it can be <code>null</code>.
	 * @param hardwareDescription The hardware description. Not that it can be <code>null</code>.
	 */
	public Hardware(HardwareType hardwareType, String serialNumber, TimeDate productionDate, String productVersion,
			String firmwareVersion, SecurityStatus securityStatus, TimeDate lastCleaningDate, String imsi, String imei,
			String iccid, String hardwareAddress, String hardwareDescription) {
		// Every value, null included, is stored as given without checks. The fields are final and
		// there are no setters, so a reference cannot change after construction.
		this.hardwareType = hardwareType;
		this.serialNumber = serialNumber;
		this.productionDate = productionDate;
		this.productVersion = productVersion;
		this.firmwareVersion = firmwareVersion;
		this.securityStatus = securityStatus;
		this.lastCleaningDate = lastCleaningDate;
		this.imsi = imsi;
		this.imei = imei;
		this.iccid = iccid;
		this.hardwareAddress = hardwareAddress;
		this.hardwareDescription = hardwareDescription;
	}

	/**
	 * Retrieve the {@link HardwareType}.
	 * @return Returns the hardwareType type.
	 */
	public HardwareType getHardwareType() {
		return hardwareType;
	}

	/**
	 * Retrieve the serial number.
	 * @return Returns the serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Retrieve the production date. Note that it can be <code>null</code>.
	 * @return Returns the production date.
	 */
	public TimeDate getProductionDate() {
		return productionDate;
	}

	/**
	 * Retrieve the product version.
	 * @return Returns the product version.
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Retrieve the firmware version. Note that it can be <code>null</code>.
	 * @return Returns the firmware version.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Retrieve the {@link SecurityStatus}.
	 * @return Returns the {@link SecurityStatus}.
	 */
	public SecurityStatus getSecurityStatus() {
		return securityStatus;
	}

	/**
	 * Retrieve the last cleaning date. Not that it can be <code>null</code>.
	 * @return Returns the last cleaning date.
	 */
	public TimeDate getLastCleaningDate() {
		return lastCleaningDate;
	}

	/**
	 * Retrieve the IMSI. Not that it can be <code>null</code>.
	 * @return Returns the IMSI. 
	 */
	public String getImsi() {
		return imsi;
	}

	/**
	 * Retrieve the IMEI. Not that it can be <code>null</code>.
	 * @return Returns the IMEI.
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * Retrieve the ICCID. Not that it can be <code>null</code>.
	 * @return Returns the ICCID.
	 */
	public String getIccid() {
		return iccid;
	}

	/**
	 * Retrieve the hardware address. Not that it can be <code>null</code>.
	 * @return the hardware address.
	 */
	public String getHardwareAddress() {
		return hardwareAddress;
	}

	/**
	 * Retrieve the hardware description. Not that it can be <code>null</code>.
	 * @return the hardware description.
	 */
	public String getHardwareDescription() {
		return hardwareDescription;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The runtime class's canonical name is used, so a subclass shows its own name. Absent
		// values are printed as "null".
		sb.append(getClass().getCanonicalName());
		sb.append("(hardwareType=").append(hardwareType);
		sb.append(" serialNumber=").append(serialNumber);
		sb.append(" productionDate=").append(productionDate);
		sb.append(" productVersion=").append(productVersion);
		sb.append(" firmwareVersion=").append(firmwareVersion);
		sb.append(" securityStatus=").append(securityStatus);
		sb.append(" lastCleaningDate=").append(lastCleaningDate);
		sb.append(" imsi=").append(imsi);
		sb.append(" imei=").append(imei);
		sb.append(" iccid=").append(iccid);
		sb.append(" hardwareAddress=").append(hardwareAddress);
		sb.append(" hardwareDescription=").append(hardwareDescription);
		sb.append(")");
		return sb.toString();
	}
}
