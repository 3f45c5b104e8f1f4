/*
 * Declares an empty class with no fields, constructors or methods.
 */
package si.quasara.blagajna.order.nabis;

public class Filter {

}
