/*
 * Declares a copy operation whose clone method returns the type parameter CLAZZ.
 */
package si.quasara.common.data;

public interface Cloneable<CLAZZ> {

    public CLAZZ clone();

}
