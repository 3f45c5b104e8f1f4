/*
 * Generic one-method callback through which a form hands its result back to its caller.
 */
package si.quasara.mobile.orderman.sol.gui;

public interface CallBack<T> {

    public void process(T object);
}
