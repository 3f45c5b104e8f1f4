/*
 * Picks the bank transfer reference generator named in the global settings, loading it by simple
 * class name from this package on first use and caching the instance in a static field for later
 * calls.
 */
package si.quasara.blagajna.order.invoice;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;

public class BankTransferReferenceGeneratorFactory {
	public static final Logger LOG = Logger.getLogger(BankTransferReferenceGeneratorFactory.class);

	private static BankTransferReferenceGenerator generatorClass = null;

	public static BankTransferReferenceGenerator getGenerator() {
		if ((generatorClass == null)
				&& (GlobalSettings.getInstance().getBankTransferReferenceGeneratorClass() != null)) {
			try {
				Class<?> clazz = Class.forName("si.quasara.blagajna.order.invoice." + GlobalSettings.getInstance().getBankTransferReferenceGeneratorClass()); //$NON-NLS-1$
				generatorClass = (BankTransferReferenceGenerator) clazz.newInstance();
			} catch (Exception e) {
				LOG.warn("Class for refence generation doesn't exist (" + GlobalSettings.getInstance().getBankTransferReferenceGeneratorClass() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
				// A failed load, instantiation or cast is logged and replaced by the default
				// generator, which is then cached.
				generatorClass = new DefaultBankTransferReferenceGenerator();
			}
		}

		// Stays null while the setting is null.
		return generatorClass;
	}

	/**
	 * Simple names accepted by the setting.
	 */
	public static String[] getClassNames() {
		return new String[] { "DefaultBankTransferReferenceGenerator", "LongBankTransferReferenceGenerator",
				"DZBankTransferReferenceGenerator", "SimpleBankTransferReferenceGenerator" };
	}
}
