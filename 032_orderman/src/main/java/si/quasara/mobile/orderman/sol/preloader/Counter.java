package si.quasara.mobile.orderman.sol.preloader;

public class Counter
{
    private int i;
    
    /**
     * Returns the value before incrementing: 0 first, then 1, 2 and so on.
     */
    public int next()
    {
        return i++;
    }
}
