package com.velneria.timapi;

import com.velneria.timapi.constants.KernelType;
import com.velneria.timapi.constants.SettingType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The data class to hold the information to hardware devices.
 */
public class HardwareInformationResponse {

	/** A list of {@link Hardware} information */
	private final List<Hardware> hardwares;
	/** A map of {@link KernelType} information */
	private final Map<KernelType, String> kernelVersions;
	/** A map of {@link SettingType} information */
	private final Map<SettingType, String> settings;
	/** A map of statistic information. Note that it can be empty, but not <code>null</code>. */
	private final Map<String, String> statistics;

	/** Battery level. */
	final int batteryLevel;
	/** The battery charging status */
	final boolean batteryCharging;

	/**
	 * Constructor.
	 * @param hardwares list of {@link Hardware} information
	 * @param kernelVersions map of {@link KernelType} information
	 * @param settings map of {@link SettingType} information
	 * @param statistics map of statistic information. Note that it can be empty, but not <code>null</code>.
	 * @param batteryLevel Battery level.
	 * @param batteryCharging The battery charging status
	 */
	public HardwareInformationResponse(List<Hardware> hardwares, Map<KernelType, String> kernelVersions,
			Map<SettingType, String> settings, Map<String, String> statistics, int batteryLevel, boolean batteryCharging) {
		// Collections.unmodifiable* returns read-only views that wrap the caller's objects without
		// copying, so later changes by the caller show through. A null argument throws
		// NullPointerException here.
		this.hardwares = Collections.unmodifiableList(hardwares);
		this.kernelVersions = Collections.unmodifiableMap(kernelVersions);
		this.settings = Collections.unmodifiableMap(settings);
		this.statistics = Collections.unmodifiableMap(statistics);
		// These two fields are package-visible as well as exposed through the getters.
		this.batteryLevel = batteryLevel;
		this.batteryCharging = batteryCharging;
	}

	/**
	 * Get a list of {@link Hardware} information entries.
	 * Note that the list is immutable.
	 * @return Returns a the list of {@link Hardware} information entries.
	 */
	public List<Hardware> getHardwares() {
		return hardwares;
	}

	/**
	 * Get a map of {@link KernelType} (key) and
	 * the kernel version (value).
	 * Note that the map is immutable.
	 * @return Returns the map of {@link KernelType} (key) and
	 * the kernel version (value).
	 */
	public Map<KernelType, String> getKernelVersions() {
		return kernelVersions;
	}

	/**
	 * Get a map of {@link SettingType} (key) and
	 * the setting (value).
	 * Note that the map is immutable.
	 * @return Returns the map of {@link SettingType} (key) and
	 * the setting (value).
	 */
	public Map<SettingType, String> getSettings() {
		return settings;
	}

	/**
	 * Get a map of statistic entries (key) and
	 * the statistic entries (value).
	 * Note that the map is immutable. Note that it can be empty, but not <code>null</code>.
	 * @return Returns the map of statistic entries (key) and
	 * the statistic entries (value). Note that it can be empty, but not <code>null</code>.
	 */
	public Map<String, String> getStatistics() {
		return statistics;
	}

	/**
	 * Retrieve the battery level.
	 * @return Returns the battery level.
	 */
	public int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Retrieve the battery charging status.
	 * @return Returns <code>true</code> if battery is charging. <code>false</code> otherwise.
	 */
	public boolean isBatteryCharging() {
		return batteryCharging;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getCanonicalName());
		// The battery level and charging status are not part of this text.
		sb.append("(hardwares=").append(hardwares);
		sb.append(" kernelVersions=").append(kernelVersions);
		sb.append(" settings=").append(settings);
		sb.append(" statistics=").append(statistics);
		sb.append(")");
		return sb.toString();
	}
	
}
