/*
 * Decides, per thread, whether order history should be recorded: an override set on the current
 * thread wins, otherwise history is recorded when the global setting asks for it or the points
 * module is enabled.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;

public class OrderHistoryHelper {

	/**
	 * Each thread lazily gets its own instance, so an override affects only the calling thread and
	 * stays until cleared.
	 */
	private static ThreadLocal<OrderHistoryHelper> threadLocalInstances = new ThreadLocal<>();
	private Boolean customOverride;

	public static OrderHistoryHelper getInstance() {
		if (threadLocalInstances.get() == null) {
			threadLocalInstances.set(new OrderHistoryHelper());
		}

		return threadLocalInstances.get();
	}

	public boolean shouldRecordHistory() {
		if (customOverride != null) {
			return customOverride;
		} else {
			final GlobalSettings globalSettings = GlobalSettings.getInstance();
			return globalSettings.isRecordOrderHistory() ||
				globalSettings.isModuleEnabled(AdvantikModule.POINTS_PLUGIN);
		}
	}

	public void setCustomOverride(boolean record) {
		this.customOverride = record;
	}

	/**
	 * Back to the settings-based decision for this thread.
	 */
	public void clearCustomOverride() {
		this.customOverride = null;
	}
}
