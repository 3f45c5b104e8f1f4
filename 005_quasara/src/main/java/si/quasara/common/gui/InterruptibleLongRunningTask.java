package si.quasara.common.gui;

import javax.swing.SwingWorker;

/**
 * Interruption is cooperative: the task must notice the request and stop itself.
 */
public interface InterruptibleLongRunningTask extends LongRunningTask {

	/**
	 * Tell this task/worker that it should interrupt its work as soon as possible.
	 *
	 * @param worker the worker running this task
	 */
	void interrupt(SwingWorker worker);

}
