/*
 * Maps an adapter key to a fiscal print adapter class and creates a new instance on each call. An
 * unknown key raises a UserException that lists the available keys.
 */
package si.quasara.blagajna.printer.fiscal;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.printer.fiscal.galeb.GalebFiscalPrintAdapter;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class FiscalPrintAdapterFactory {

	/**
	 * Keys are stored in upper case. Lookup upper-cases the requested key, so "galeb" also finds
	 * the GALEB adapter.
	 */
	private final static Map<String, Class<? extends FiscalPrintAdapter>> ADAPTERS =
			new HashMap<String, Class<? extends FiscalPrintAdapter>>();

	static {
		ADAPTERS.put("GALEB", GalebFiscalPrintAdapter.class);
	}

	public static FiscalPrintAdapter getFiscalPrintAdapter(String adapterKey) {
		try {
			if (ADAPTERS.isEmpty()) {
				return new DummyFiscalPrinter();
			}

			// A null key throws NullPointerException at toUpperCase.
			Class<? extends FiscalPrintAdapter> clazz = ADAPTERS.get(adapterKey.toUpperCase());

			if (clazz == null) {
				throw new UserException("Fiscal adapter is not set. " +
						"Available adapters are: " +
						StringUtils.build(ADAPTERS.keySet(), ", "));
			}

			// This needs an accessible no-argument constructor. Its checked failures are rethrown
			// as RuntimeException.
			return clazz.newInstance();

		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create fiscal adapters", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create fiscal adapters", e);
		}
	}

}
