/*
 * Maps an adapter key to a FiscalPrintAdapter class and returns a new instance on each call. Keys
 * are upper-cased before lookup, so galeb finds GALEB. An unknown key raises a UserException that
 * lists the registered keys.
 */
package si.quasara.blagajna.printer.fiscal;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.printer.fiscal.galeb.GalebFiscalPrintAdapter;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class FiscalPrintAdapterFactory {

    private static final Map<String, Class<? extends FiscalPrintAdapter>> ADAPTERS =
            new HashMap<String, Class<? extends FiscalPrintAdapter>>();
    
    static {
        ADAPTERS.put("GALEB", GalebFiscalPrintAdapter.class);
    }

    public static FiscalPrintAdapter getFiscalPrintAdapter(String adapterKey) {

        try {
            // A null key fails here with NullPointerException before any lookup.
            Class<? extends FiscalPrintAdapter> clazz = ADAPTERS.get(adapterKey.toUpperCase());
            
            if (clazz == null) {
                throw new UserException("Fiscal adapter is not set. Available adapters are: " + 
                        StringUtils.build(ADAPTERS.keySet(), ", "));
            }

            // Requires an accessible no-argument constructor; reflection failures become an
            // unchecked RuntimeException.
            return clazz.newInstance();

        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create fiscal adapters", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create fiscal adapters", e);
        }
    }
}
