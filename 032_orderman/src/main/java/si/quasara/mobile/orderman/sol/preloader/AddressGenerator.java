/*
 * Hands out sequential addresses starting at 1 and throws once more than 0xff00 have been
 * requested.
 */
package si.quasara.mobile.orderman.sol.preloader;

public class AddressGenerator
{
    private static int LIMIT = 0xff00;
    
    private int sequence = 0;
    
    public int nextAddress()
    {
        sequence++;
        
        if (sequence > LIMIT)
        {
            throw new IllegalStateException("No more free addresses!");
        }
        
        return sequence;
    }
}
