/*
 * Holds one shared MbillsTaskExecutor that is created on the first getInstance call; all task
 * behaviour comes from AbstractPaymentPluginTaskExecutor.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;

public class MbillsTaskExecutor extends AbstractPaymentPluginTaskExecutor {
	private static final Logger LOG = Logger.getLogger(MbillsTaskExecutor.class);

	private static MbillsTaskExecutor instance;

	private MbillsTaskExecutor() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MbillsTaskExecutor getInstance() {
		if (instance == null) {
			instance = new MbillsTaskExecutor();
		}
		return instance;
	}
}
