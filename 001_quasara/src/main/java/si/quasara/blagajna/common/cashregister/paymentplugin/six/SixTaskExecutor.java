/*
 * Single shared executor for Six payment tasks. Execution, cancellation and removal come from
 * AbstractPaymentPluginTaskExecutor, and SixPlugin and SixPaymentTask both reach it through
 * getInstance.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;

public class SixTaskExecutor extends AbstractPaymentPluginTaskExecutor {

	private static final Logger LOG = Logger.getLogger(SixTaskExecutor.class);
	private static SixTaskExecutor instance;

	private SixTaskExecutor() {
	}

	/**
	 * The instance is created on the first call, and the same one is returned on every later call.
	 */
	public static SixTaskExecutor getInstance() {
		if (instance == null){
			instance = new SixTaskExecutor();
		}
		return instance;
	}

}
