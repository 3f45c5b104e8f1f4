package si.quasara.guirunner.record.scriptline;

/**
 * Base class for representations of gui script commands.
 * 
 * @see KeyScriptLine
 * @see MouseScriptLine
 */
public abstract class ScriptLine {

	/** Elapsed time between previous recorded event and current.  */
	private long sleep;

	/**
	 * sleep is the delay in milliseconds since the previous recorded event.
	 */
	public ScriptLine(long sleep) {
		this.sleep = sleep;
	}

	public long getSleep() {
		return sleep;
	}
}
