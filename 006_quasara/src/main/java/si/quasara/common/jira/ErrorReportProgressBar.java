package si.quasara.common.jira;

import javax.swing.JProgressBar;

/**
 * Implement this class and locate to text messages to one place (preferable on top of panel)
 */
public abstract class ErrorReportProgressBar extends JProgressBar {
	
    public ErrorReportProgressBar(int min, int max) {
		super(min, max);
	}
    
    public ErrorReportProgressBar(int orient, int min, int max) {
		super(orient, min, max);
	}

	/**
	 * Called on the Swing event thread with the value just set on the bar, which is scaled to 99%
	 * while sending.
	 */
	public abstract String getSendingText(int percentage);

    public abstract String getFinishedText();

    public abstract String getErrorText();
    
}
