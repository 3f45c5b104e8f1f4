/*
 * Unchecked, thrown by AbstractProductProvider.get and caught in its initProduct.
 */
package si.quasara.blagajna.common.cashregister;

public class HardcodedProductNotFoundException extends RuntimeException
{
    public HardcodedProductNotFoundException(String code)
    {
        super("Unknown hardcoded product with code " + code + " not found in database.");
    }
}
