/*
 * Passes progress to the owner's publish, dropping any update equal to the last one sent. A null
 * percent is always forwarded, as null.
 */
package si.quasara.common.gui;

import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;

class ProgressPublisher implements ProgressCallBack {
	private Pair<Integer,String> currentStatus;
	final LongRunningTaskUtils$1 owner;

	ProgressPublisher(LongRunningTaskUtils$1 owner) {
		this.owner = owner;
	}

	public void updateProgress(Integer percent) {
		// Uses empty text, so it matches an earlier update with the same percent and empty text.
		updateProgress(percent, "");
	}

	public void updateProgress(Integer percent, String text) {
		Pair<Integer, String> newStatus = percent == null ? null : new Pair<Integer, String>(percent, text);
		if (currentStatus == null || percent == null || !currentStatus.equals(newStatus)) {
			owner.publish(newStatus);
			currentStatus = newStatus;
		}
	}

}
