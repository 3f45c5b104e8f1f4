/*
 * Lets an object make a copy of itself through createCopy.
 */
package si.quasara.common.data;

public interface Copyable {

    public Copyable createCopy();
}
