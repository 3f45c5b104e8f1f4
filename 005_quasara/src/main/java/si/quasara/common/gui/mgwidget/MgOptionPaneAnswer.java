/*
 * The possible answers of an option dialog, each flagged as memorable: YES, NO and OK start
 * memorable, the rest do not.
 */
package si.quasara.common.gui.mgwidget;

public enum MgOptionPaneAnswer {
	YES(true), NO(true), OK(true), CANCEL(false), NO_ANSWER(false), SKIP(false), SKIP_ALWAYS(false);
	
	private boolean memorable;
	
	MgOptionPaneAnswer(boolean memorable) {
		this.memorable = memorable;
	}
	
	public boolean isMemorable() {
		return memorable;
	}
	public void setMemorable(boolean memorable) {
		this.memorable = memorable;
	}
}
