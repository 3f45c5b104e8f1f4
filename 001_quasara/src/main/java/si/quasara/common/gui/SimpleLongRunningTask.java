/*
 * Base for LongRunningTask implementations that show no minor text: it is reported as null and
 * hidden.
 */
package si.quasara.common.gui;

public abstract class SimpleLongRunningTask implements LongRunningTask {
	@Override
	public String getMinorText() {
		return null;
	}

	@Override
	public boolean isMinorTextVisible() {
		return false;
	}
}
